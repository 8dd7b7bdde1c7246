// Stand-in for Minecraft's ComposterBlock: fills in levels 0 to 8.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class ComposterBlock extends Block {
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL_COMPOSTER;

    public ComposterBlock(Properties properties) { super(properties); }

    /** Client-side fill effects; there are none to show here. */
    public static void handleFill(LevelAccessor level, BlockPos pos, boolean success) {}

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LEVEL);
    }
}
