// Stand-in for Create's MechanicalBearingBlockEntity: a bearing and the contraption it turns.
package com.simibubi.create.content.contraptions.bearing;

import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.contraptions.IControlContraption;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class MechanicalBearingBlockEntity extends KineticBlockEntity implements IControlContraption {
    protected ControlledContraptionEntity movedContraption;

    public MechanicalBearingBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void attach(ControlledContraptionEntity contraption) {
        // Only stores it; Create's bearing also starts running and syncs to clients.
        movedContraption = contraption;
    }
}
