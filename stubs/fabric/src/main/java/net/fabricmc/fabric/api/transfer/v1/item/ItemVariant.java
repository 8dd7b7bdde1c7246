// Stand-in for Fabric API's ItemVariant: an item with its components, without a count.
package net.fabricmc.fabric.api.transfer.v1.item;

import net.fabricmc.fabric.api.transfer.v1.storage.TransferVariant;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ItemVariant implements TransferVariant<Item> {
    // A one-item copy: item and components, count ignored.
    private final ItemStack prototype;

    private ItemVariant(ItemStack prototype) {
        this.prototype = prototype;
    }

    public static ItemVariant of(ItemStack stack) {
        return new ItemVariant(stack.copyWithCount(1));
    }

    public ItemStack toStack(int count) {
        return prototype.copyWithCount(count);
    }

    @Override
    public boolean isBlank() {
        return prototype.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemVariant variant && ItemStack.isSameItemSameComponents(prototype, variant.prototype);
    }

    @Override
    public int hashCode() {
        return prototype.getItem().hashCode();
    }
}
