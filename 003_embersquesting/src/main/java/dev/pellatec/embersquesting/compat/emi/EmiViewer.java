/*
 * Routes recipe, usage and favorite requests to EMI, and ties EMI's recipe screens back to the
 * screen that opened them. Every display goes through show, which detects whether a new screen
 * opened and then replaces EMI's history with just the previous screen. EMI's history and
 * favorites are touched in try blocks; the first linkage failure sets a static flag, logs one
 * warning and turns that feature off for the rest of the session.
 */
package dev.pellatec.embersquesting.compat.emi;

import dev.emi.emi.api.EmiApi;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.config.EmiConfig;
import dev.emi.emi.runtime.EmiFavorite;
import dev.emi.emi.runtime.EmiFavorites;
import dev.emi.emi.runtime.EmiHistory;
import dev.emi.emi.screen.BoMScreen;
import dev.emi.emi.screen.RecipeScreen;
import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.client.RecipeLookup;
import dev.pellatec.embersquesting.client.editor.HoverStacks;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;

/** Recipe lookups, screens and favorites through EMI. */
public final class EmiViewer implements RecipeLookup.Viewer {

    private static boolean historyBroken;
    private static boolean favoritesBroken;

    @Override
    public boolean recipes(ItemStack stack) {
        return show(() -> EmiApi.displayRecipes(EmiStack.of(stack)));
    }

    @Override
    public boolean uses(ItemStack stack) {
        return show(() -> EmiApi.displayUses(EmiStack.of(stack)));
    }

    @Override
    public boolean owns(Screen screen) {
        return screen instanceof RecipeScreen || screen instanceof BoMScreen;
    }

    /** Looks up the hovered stack when the key is EMI's recipes or uses key; false otherwise. */
    public static boolean key(int keyCode, int scanCode, double x, double y) {
        // The recipes key is tested first, so a key bound to both actions shows recipes.
        var recipes =
            EmiConfig.viewRecipes.matchesKey(keyCode, scanCode);
        if (recipes || EmiConfig.viewUses.matchesKey(keyCode, scanCode)) {
            var stack = HoverStacks.under(x, y);
            return recipes ? RecipeLookup.recipes(stack) : RecipeLookup.uses(stack);
        }
        return false;
    }

    @Override
    public List<ItemStack> favorites() {
        if (favoritesBroken) return List.of();
        try {
            return EmiFavorites.favorites.stream()
                .map(EmiFavorite::getStack)
                .map(EqEmiPlugin::item)
                .filter(s -> !s.isEmpty())
                .toList();
        } catch (LinkageError e) {
            favoritesBroken = true;
            Constants.LOGGER.warn("EMI favorites changed, the picker's favorites tab is unavailable", e);
            return List.of();
        }
    }

    /** Runs the display; whether it opened a new screen. */
    static boolean show(Runnable display) {
        // The screen in place before the display is compared with the one after, to see whether
        // EMI opened something.
        var mc = Minecraft.getInstance();
        var parent = mc.gui.screen();
        display.run();
        // Nothing changed, so the history is left alone and the caller learns that no screen
        // opened.
        if (mc.gui.screen() == parent) return false;
        if (historyBroken) return true;
        // EMI's history is replaced by the previous screen alone. Linkage errors are caught
        // because these are EMI internals, not its API.
        try {
            EmiHistory.clear();
            EmiHistory.push(parent);
        } catch (LinkageError e) {
            historyBroken = true;
            Constants.LOGGER.warn("EMI history changed, back from recipes will use EMI's default", e);
        }
        return true;
    }
}
