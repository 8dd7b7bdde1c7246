// Stand-in for Create's MechanicalMixerBlockEntity: a mixer and its mixing cycle.
package com.simibubi.create.content.kinetics.mixer;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class MechanicalMixerBlockEntity extends KineticBlockEntity {
    /**
     * Nothing here changes these; Create's mixer updates them each tick.
     */
    public boolean running;
    public int runningTicks;

    public MechanicalMixerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
