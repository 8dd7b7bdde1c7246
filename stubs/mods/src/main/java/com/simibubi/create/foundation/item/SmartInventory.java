// Stand-in for Create's SmartInventory: a fixed number of item slots.
package com.simibubi.create.foundation.item;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public class SmartInventory {
    private final ItemStack[] stacks;

    public SmartInventory(int slots) {
        stacks = new ItemStack[slots];
        Arrays.fill(stacks, ItemStack.EMPTY);
    }

    public int getSlots() {
        return stacks.length;
    }

    public ItemStack getStackInSlot(int slot) {
        return stacks[slot];
    }

    public void setStackInSlot(int slot, ItemStack stack) {
        stacks[slot] = stack;
    }
}
