// Stand-in for Minecraft's SlotDisplay: the stacks a recipe slot shows.
package net.minecraft.world.item.crafting.display;

import net.minecraft.world.item.ItemStack;

import java.util.List;

public interface SlotDisplay {
    List<ItemStack> resolveForStacks(SlotDisplayContext context);

    default ItemStack resolveForFirstStack(SlotDisplayContext context) {
        List<ItemStack> stacks = resolveForStacks(context);
        return stacks.isEmpty() ? ItemStack.EMPTY : stacks.getFirst();
    }
}
