// Stand-in for Create's SmartBlockEntity: a block entity with behaviours and client sync data.
package com.simibubi.create.foundation.blockEntity;

import java.util.HashMap;
import java.util.Map;

import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class SmartBlockEntity extends BlockEntity {
    private final Map<BehaviourType<?>, Object> behaviours = new HashMap<>();

    public SmartBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    protected <T> T addBehaviour(BehaviourType<T> type, T behaviour) {
        behaviours.put(type, behaviour);
        return behaviour;
    }

    @SuppressWarnings("unchecked")
    public <T> T getBehaviour(BehaviourType<T> type) {
        return (T) behaviours.get(type);
    }

    /** Writes what the client is sent into the tag and returns it. */
    public CompoundTag writeClient(CompoundTag tag, HolderLookup.Provider registries) {
        return tag;
    }

    public void readClient(CompoundTag tag, HolderLookup.Provider registries) {
    }
}
