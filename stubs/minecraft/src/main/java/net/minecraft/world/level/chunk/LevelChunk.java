// Stand-in for Minecraft's LevelChunk: a 16-wide column view over its level's block map.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import java.util.HashMap;
import java.util.Map;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, int x, int z) {
        super(new ChunkPos(x, z), level.getMinY());
        this.level = level;
    }

    /** The block entities in this column, read from the level. */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        Map<BlockPos, BlockEntity> out = new HashMap<>();
        for (int y = level.getMinY(); y <= level.getMaxY(); y += 16) {
            for (int dx = 0; dx < 16; dx++) for (int dz = 0; dz < 16; dz++) for (int dy = 0; dy < 16; dy++) {
                BlockPos pos = new BlockPos(chunkPos.x() * 16 + dx, y + dy, chunkPos.z() * 16 + dz);
                BlockEntity entity = level.getBlockEntity(pos);
                if (entity != null) out.put(pos, entity);
            }
        }
        return out;
    }

    public LevelChunkSection getSection(int index) {
        int minY = (level.getMinY() >> 4 << 4) + index * 16;
        // A fresh copy is built on each call, so writes to it never reach the level, whereas
        // Minecraft returns the chunk's own live section.
        PalettedContainer<net.minecraft.world.level.block.state.BlockState> states = new PalettedContainer<>();
        for (int dx = 0; dx < 16; dx++) for (int dy = 0; dy < 16; dy++) for (int dz = 0; dz < 16; dz++) {
            states.set(dx, dy, dz, level.getBlockState(new BlockPos(chunkPos.x() * 16 + dx, minY + dy, chunkPos.z() * 16 + dz)));
        }
        return new LevelChunkSection(states);
    }
}
