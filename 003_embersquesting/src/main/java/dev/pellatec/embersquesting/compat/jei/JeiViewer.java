package dev.pellatec.embersquesting.compat.jei;

import dev.pellatec.embersquesting.client.RecipeLookup;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.api.runtime.IRecipesGui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;

/** The JEI {@link RecipeLookup.Viewer}: "recipes" shows the recipes producing the stack, "uses" the ones
 * consuming it, through the {@link EqJeiPlugin#runtime} JEI stores. */
public final class JeiViewer implements RecipeLookup.Viewer {

    @Override public boolean recipes(ItemStack stack) { return show(stack, RecipeIngredientRole.OUTPUT); }

    @Override public boolean uses(ItemStack stack) { return show(stack, RecipeIngredientRole.INPUT); }

    @Override public boolean owns(Screen screen) {
        // Reports JEI's recipe screen as belonging to this viewer.
        return screen instanceof IRecipesGui;
    }

    private static boolean show(ItemStack stack, RecipeIngredientRole role) {
        IJeiRuntime runtime = EqJeiPlugin.runtime;
        if (runtime == null) return false;
        // The current screen is captured before show() so the method can tell whether JEI actually
        // opened something.
        var parent = Minecraft.getInstance().gui.screen();
        runtime.getRecipesGui().show(runtime.getJeiHelpers().getFocusFactory()
                .createFocus(role, VanillaTypes.ITEM_STACK, stack));
        // true only if showing the focus actually changed the screen
        return Minecraft.getInstance().gui.screen() != parent;
    }
}
