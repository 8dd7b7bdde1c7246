// Stand-in for Create's ProcessingRecipeParams: what a processing recipe takes, makes and needs.
package com.simibubi.create.content.processing.recipe;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

public record ProcessingRecipeParams(List<Ingredient> ingredients, List<?> fluidIngredients, List<ItemStack> results,
                                     int processingDuration, HeatCondition requiredHeat) {
}
