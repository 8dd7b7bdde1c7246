// Stand-in for Minecraft's ChunkAccess: a chunk at some stage of generation.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public abstract class ChunkAccess {
    protected final ChunkPos chunkPos;
    private final int minY;

    protected ChunkAccess(ChunkPos chunkPos, int minY) {
        this.chunkPos = chunkPos;
        this.minY = minY;
    }

    public int getMinY() { return minY; }

    public ChunkPos getPos() { return chunkPos; }
}
