/*
 * Each method calls straight into REI's API. recipes and uses return whatever REI's open reports,
 * owns recognizes REI's display screen, and favorites keeps only favorites that are items.
 */
package dev.pellatec.embersquesting.compat.rei;

import dev.pellatec.embersquesting.client.RecipeLookup;

import java.util.List;

import me.shedaniel.rei.api.client.config.ConfigObject;
import me.shedaniel.rei.api.client.favorites.FavoriteEntry;
import me.shedaniel.rei.api.client.gui.screen.DisplayScreen;
import me.shedaniel.rei.api.client.view.ViewSearchBuilder;
import me.shedaniel.rei.api.common.util.EntryStacks;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;

/**
 * The REI side of {@link RecipeLookup}: opens REI's recipe and usage views and
 * reads the item stacks among REI's favorites.
 */
public final class ReiViewer implements RecipeLookup.Viewer {
    @Override
    public boolean recipes(ItemStack stack) {
        return ViewSearchBuilder.builder().addRecipesFor(EntryStacks.of(stack)).open();
    }

    @Override
    public boolean uses(ItemStack stack) {
        return ViewSearchBuilder.builder().addUsagesFor(EntryStacks.of(stack)).open();
    }

    @Override
    public boolean owns(Screen screen) {
        // Any REI display screen counts as owned, whether or not it was opened through this
        // viewer.
        return screen instanceof DisplayScreen;
    }

    @Override
    public List<ItemStack> favorites() {
        // Favorites that are not items turn into empty stacks through EqReiPlugin.item and are
        // then dropped by the filter.
        return ConfigObject.getInstance().getFavoriteEntries().stream()
                .map(FavoriteEntry::toStack)
                .map(EqReiPlugin::item)
                .filter(s -> !s.isEmpty())
                .toList();
    }
}
