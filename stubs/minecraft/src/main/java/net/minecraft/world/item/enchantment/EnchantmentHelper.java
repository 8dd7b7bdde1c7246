// Stand-in for Minecraft's EnchantmentHelper; stacks carry no enchantments here.
package net.minecraft.world.item.enchantment;

import net.minecraft.world.item.ItemStack;

public final class EnchantmentHelper {
    private EnchantmentHelper() {}

    public static ItemEnchantments getEnchantmentsForCrafting(ItemStack stack) { return ItemEnchantments.EMPTY; }
}
