// Stand-in for Minecraft's LevelReader: a BlockGetter that knows loaded areas and biomes.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelReader extends BlockGetter {
    boolean isEmptyBlock(BlockPos pos);
}
