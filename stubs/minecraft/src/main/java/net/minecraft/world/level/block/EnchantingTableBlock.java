// Stand-in for Minecraft's EnchantingTableBlock: carries the book's block entity.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.EnchantingTableBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Never ticks, unlike Minecraft's table.
 */
public class EnchantingTableBlock extends Block implements EntityBlock {
    public EnchantingTableBlock(Properties properties) { super(properties); }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new EnchantingTableBlockEntity(pos, state); }
}
