// Stand-in for Create's MechanicalPistonBlockEntity: a piston, how far it is out and the contraption it pushes.
package com.simibubi.create.content.contraptions.piston;

import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.contraptions.IControlContraption;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class MechanicalPistonBlockEntity extends KineticBlockEntity implements IControlContraption {
    public float offset;
    protected ControlledContraptionEntity movedContraption;

    public MechanicalPistonBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void attach(ControlledContraptionEntity contraption) {
        movedContraption = contraption;
    }

    /** Blocks per tick the head moves: a piston at speed 256 moves half a block a tick. */
    public float getMovementSpeed() {
        // Unclamped here; Create caps it at 0.49 either way.
        return getSpeed() / 512f;
    }
}
