// Stand-in for Minecraft's ChunkStatus: generation stages, in order.
package net.minecraft.world.level.chunk.status;

public final class ChunkStatus {
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus(1);
    public static final ChunkStatus FULL = new ChunkStatus(11);
    private final int index;

    private ChunkStatus(int index) { this.index = index; }

    public int getIndex() { return index; }
}
