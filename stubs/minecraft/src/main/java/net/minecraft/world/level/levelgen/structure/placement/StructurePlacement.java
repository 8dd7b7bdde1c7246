// Stand-in for Minecraft's StructurePlacement: where in a chunk a structure is reported.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

public abstract class StructurePlacement {
    public BlockPos getLocatePos(ChunkPos chunk) { return new BlockPos(chunk.x() * 16, 0, chunk.z() * 16); }
}
