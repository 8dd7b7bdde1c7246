// Stand-in for Minecraft's SessionSearchTrees: the creative search indexes, kept as the item lists given.
package net.minecraft.client.multiplayer;

import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

public class SessionSearchTrees {
    private List<ItemStack> tooltipItems = List.of();
    private List<ItemStack> tagItems = List.of();

    public void updateCreativeTooltips(HolderLookup.Provider registries, List<ItemStack> items) { tooltipItems = List.copyOf(items); }

    public void updateCreativeTags(List<ItemStack> items) { tagItems = List.copyOf(items); }
}
