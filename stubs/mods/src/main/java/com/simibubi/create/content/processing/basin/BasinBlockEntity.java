// Stand-in for Create's BasinBlockEntity: a basin's input and output slots, and the heat below it.
package com.simibubi.create.content.processing.basin;

import com.simibubi.create.content.processing.burner.BlazeBurnerBlock;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.item.SmartInventory;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class BasinBlockEntity extends SmartBlockEntity {
    private final SmartInventory inputInventory = new SmartInventory(9);
    private final SmartInventory outputInventory = new SmartInventory(9);

    public BasinBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The heat of the block under a basin: a blaze burner's level, otherwise none. */
    public static BlazeBurnerBlock.HeatLevel getHeatLevelOf(BlockState state) {
        return state.hasProperty(BlazeBurnerBlock.HEAT_LEVEL) ? state.getValue(BlazeBurnerBlock.HEAT_LEVEL)
                : BlazeBurnerBlock.HeatLevel.NONE;
    }

    public SmartInventory getInputInventory() {
        return inputInventory;
    }

    public SmartInventory getOutputInventory() {
        return outputInventory;
    }
}
