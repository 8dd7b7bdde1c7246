// Stand-in for EMI's EmiRecipeManager: the recipes EMI holds, with lookups over them.
package dev.emi.emi.api.recipe;

import java.util.ArrayList;
import java.util.List;

import dev.emi.emi.api.stack.EmiStack;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class EmiRecipeManager {
    /**
     * Nothing here fills this list, so lookups give empty results or null; EMI fills its manager
     * on reload.
     */
    private final List<EmiRecipe> recipes = new ArrayList<>();

    public List<EmiRecipeCategory> getCategories() {
        return recipes.stream().map(EmiRecipe::getCategory).distinct().toList();
    }

    public List<EmiRecipe> getRecipes(EmiRecipeCategory category) {
        return recipes.stream().filter(r -> r.getCategory().equals(category)).toList();
    }

    @Nullable
    public EmiRecipe getRecipe(Identifier id) {
        return recipes.stream().filter(r -> id.equals(r.getId())).findFirst().orElse(null);
    }

    public List<EmiRecipe> getRecipesByOutput(EmiStack stack) {
        return recipes.stream().filter(r -> r.getOutputs().stream()
                .anyMatch(out -> ItemStack.isSameItemSameComponents(out.getItemStack(), stack.getItemStack()))).toList();
    }
}
