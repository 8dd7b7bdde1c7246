// Stand-in for Minecraft's ChunkLevel: ticket levels per status, lower for further-along chunks.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.status.ChunkStatus;

public final class ChunkLevel {
    private static final int FULL_LEVEL = 33;

    private ChunkLevel() {}

    public static int byStatus(FullChunkStatus status) { return FULL_LEVEL - (status.ordinal() - 1); }
    public static int byStatus(ChunkStatus status) { return FULL_LEVEL + ChunkStatus.FULL.getIndex() - status.getIndex(); }
}
