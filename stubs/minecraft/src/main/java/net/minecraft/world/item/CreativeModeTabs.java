// Stand-in for Minecraft's CreativeModeTabs: tab keys, and the search tab over every item.
package net.minecraft.world.item;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.flag.FeatureFlagSet;

import java.util.ArrayList;
import java.util.List;

public final class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES =
            ResourceKey.create(Registries.CREATIVE_MODE_TAB, Identifier.withDefaultNamespace("tools_and_utilities"));
    private static final CreativeModeTab SEARCH = new CreativeModeTab();
    private static int builtFor = -1;

    private CreativeModeTabs() {}

    public static CreativeModeTab searchTab() { return SEARCH; }

    /** Fills the search tab with one stack of every item when the item set changed; true when it did. */
    public static boolean tryRebuildTabContents(FeatureFlagSet features, boolean operatorTab, HolderLookup.Provider registries) {
        // This depends only on the item count; the features, operator flag and registries are
        // ignored, unlike Minecraft.
        if (builtFor == BuiltInRegistries.ITEM.size()) return false;
        builtFor = BuiltInRegistries.ITEM.size();
        List<ItemStack> items = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) if (item != Items.AIR) items.add(new ItemStack(item));
        SEARCH.displayItems = items;
        return true;
    }
}
