// Stand-in for REI's EntryStacks: item stacks as REI entries.
package me.shedaniel.rei.api.common.util;

import me.shedaniel.rei.api.common.entry.EntryStack;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class EntryStacks {
    private EntryStacks() {
    }

    public static EntryStack<ItemStack> of(ItemStack stack) {
        return EntryStack.of(stack, stack.isEmpty());
    }

    public static EntryStack<ItemStack> of(ItemLike item) {
        return of(new ItemStack(item));
    }
}
