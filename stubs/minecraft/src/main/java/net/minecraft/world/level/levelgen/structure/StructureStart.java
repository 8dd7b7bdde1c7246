// Stand-in for Minecraft's StructureStart: a generated structure instance; here always the invalid one.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.world.level.ChunkPos;

public final class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(new ChunkPos(0, 0));
    private final ChunkPos chunkPos;

    private StructureStart(ChunkPos chunkPos) { this.chunkPos = chunkPos; }

    public boolean isValid() { return false; }
    public ChunkPos getChunkPos() { return chunkPos; }
}
