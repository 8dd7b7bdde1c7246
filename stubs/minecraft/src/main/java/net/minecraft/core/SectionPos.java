// Stand-in for Minecraft's SectionPos: 16-block section coordinates and their packed form.
package net.minecraft.core;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;

public final class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static SectionPos of(int x, int y, int z) {
        return new SectionPos(x, y, z);
    }

    public static int blockToSectionCoord(int block) {
        return block >> 4;
    }

    public static int sectionToBlockCoord(int section, int offset) {
        return (section << 4) + offset;
    }

    /** The section at the bottom of a chunk. */
    public static SectionPos bottomOf(ChunkAccess chunk) {
        ChunkPos pos = chunk.getPos();
        return of(pos.x(), blockToSectionCoord(chunk.getMinY()), pos.z());
    }

    /** The packed section holding a block: 22 bits of x, 22 of z, 20 of y. */
    public static long asLong(BlockPos pos) {
        return asLong(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ()));
    }

    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | (long) y & 0xFFFFFL | ((long) z & 0x3FFFFFL) << 20;
    }
}
