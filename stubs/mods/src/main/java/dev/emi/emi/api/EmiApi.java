// Stand-in for EMI's EmiApi: the recipe manager and the recipe screens; draws nothing.
package dev.emi.emi.api;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipeManager;
import dev.emi.emi.api.stack.EmiIngredient;

public final class EmiApi {
    private static final EmiRecipeManager RECIPES = new EmiRecipeManager();

    private EmiApi() {
    }

    public static EmiRecipeManager getRecipeManager() {
        return RECIPES;
    }

    // Without EMI's screens there is nothing to open, so the current screen stays.
    public static void displayRecipes(EmiIngredient stack) {
    }

    public static void displayUses(EmiIngredient stack) {
    }

    public static void displayRecipe(EmiRecipe recipe) {
    }
}
