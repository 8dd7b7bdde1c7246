// Stand-in for LDLib2's ItemStackTexture: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.texture;

import net.minecraft.world.item.ItemStack;

/** Item icons, cycling when there are several. */
public class ItemStackTexture implements IGuiTexture {
    /**
     * Draws nothing in this stub; LDLib2 draws the item icons.
     */
    private ItemStack[] items;

    public ItemStackTexture(ItemStack... items) {
        this.items = items;
    }

    public ItemStack[] getItems() {
        return items;
    }

    public ItemStackTexture setItems(ItemStack... items) {
        this.items = items;
        return this;
    }
}
