// Stand-in for Minecraft's LootTable: a list of stacks handed out whole, as a fixed table rolls.
package net.minecraft.world.level.storage.loot;

import net.minecraft.world.item.ItemStack;

import java.util.List;

public record LootTable(List<ItemStack> items) {
    public List<ItemStack> getRandomItems(LootParams params) { return items.stream().map(ItemStack::copy).toList(); }
}
