// Stand-in for Create's ProcessingRecipe: a machine recipe, read from its parameters.
package com.simibubi.create.content.processing.recipe;

import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;

public abstract class ProcessingRecipe<I extends RecipeInput, P extends ProcessingRecipeParams> implements Recipe<I> {
    protected final P params;

    protected ProcessingRecipe(P params) {
        this.params = params;
    }

    public List<Ingredient> getIngredients() {
        return params.ingredients();
    }

    public List<?> getFluidIngredients() {
        return params.fluidIngredients();
    }

    public int getProcessingDuration() {
        return params.processingDuration();
    }

    public HeatCondition getRequiredHeat() {
        return params.requiredHeat();
    }

    /** The results, each a fresh copy; these outputs have no chance to roll. */
    public List<ItemStack> rollResults(RandomSource random) {
        return params.results().stream().map(ItemStack::copy).toList();
    }
}
