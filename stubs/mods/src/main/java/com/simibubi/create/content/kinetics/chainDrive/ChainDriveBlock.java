// Stand-in for Create's ChainDriveBlock: encased chain drives pass rotation to each other along a line.
package com.simibubi.create.content.kinetics.chainDrive;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class ChainDriveBlock extends Block {
    public ChainDriveBlock(Properties properties) {
        super(properties);
    }

    /** Two drives on the same axis, side by side across that axis, share a chain. */
    public static boolean areBlocksConnected(BlockState state, BlockState other, Direction facing) {
        Direction.Axis axis = state.getValue(BlockStateProperties.AXIS);
        return other.getBlock() instanceof ChainDriveBlock && other.getValue(BlockStateProperties.AXIS) == axis
                && facing.getAxis() != axis;
    }

    /** A plain chain turns both drives at the same speed. */
    public static float getRotationSpeedModifier(KineticBlockEntity from, KineticBlockEntity to) {
        return 1;
    }
}
