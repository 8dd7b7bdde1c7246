// Stand-in for LDLib2's ItemSlot: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import net.minecraft.world.item.ItemStack;

/** A slot showing an item stack. */
public class ItemSlot extends UIElement {
    private ItemStack item = ItemStack.EMPTY;

    public ItemStack getItem() {
        return item;
    }

    /** With notify set, listeners get an "itemChanged" event. */
    public ItemSlot setItem(ItemStack item, boolean notify) {
        this.item = item;
        if (notify) fire("itemChanged");
        return this;
    }
}
