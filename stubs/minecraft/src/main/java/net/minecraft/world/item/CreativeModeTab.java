// Stand-in for Minecraft's CreativeModeTab: the stacks a tab shows.
package net.minecraft.world.item;

import java.util.Collection;
import java.util.List;

public class CreativeModeTab {
    Collection<ItemStack> displayItems = List.of();

    public Collection<ItemStack> getDisplayItems() { return displayItems; }
}
