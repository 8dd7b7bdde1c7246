// Stand-in for Create's GearboxBlockEntity: a gearbox and the side its rotation comes from.
package com.simibubi.create.content.kinetics.gearbox;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class GearboxBlockEntity extends KineticBlockEntity {
    public GearboxBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The side facing the block the rotation comes from; call only with a source. */
    public Direction getSourceFacing() {
        BlockPos diff = source.subtract(getBlockPos());
        return Direction.getNearest(diff.getX(), diff.getY(), diff.getZ());
    }
}
