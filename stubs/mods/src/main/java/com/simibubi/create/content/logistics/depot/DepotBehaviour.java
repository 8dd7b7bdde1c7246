// Stand-in for Create's DepotBehaviour: the item a depot holds.
package com.simibubi.create.content.logistics.depot;

import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class DepotBehaviour {
    public static final BehaviourType<DepotBehaviour> TYPE = new BehaviourType<>();

    @Nullable
    private TransportedItemStack heldItem;

    public ItemStack getHeldItemStack() {
        return heldItem == null ? ItemStack.EMPTY : heldItem.stack;
    }

    /**
     * Only stores it; Create's also moves the item to the depot's centre.
     */
    public void setCenteredHeldItem(TransportedItemStack heldItem) {
        this.heldItem = heldItem;
    }
}
