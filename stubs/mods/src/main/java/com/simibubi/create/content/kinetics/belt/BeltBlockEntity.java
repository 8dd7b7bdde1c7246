// Stand-in for Create's BeltBlockEntity: one block of a belt, with its place in the chain.
package com.simibubi.create.content.kinetics.belt;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class BeltBlockEntity extends KineticBlockEntity {
    public int beltLength;
    public int index;
    private BlockPos controller;

    public BeltBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The first block of the chain, which holds the belt's items. */
    public void setController(BlockPos controller) {
        this.controller = controller.immutable();
    }
}
