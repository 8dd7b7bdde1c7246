// Stand-in for Create's MechanicalPressBlockEntity: a press and its pressing behaviour.
package com.simibubi.create.content.kinetics.press;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class MechanicalPressBlockEntity extends KineticBlockEntity {
    private final PressingBehaviour pressingBehaviour = new PressingBehaviour();

    public MechanicalPressBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public PressingBehaviour getPressingBehaviour() {
        return pressingBehaviour;
    }
}
