// Stand-in for Minecraft's SmithingRecipe.
package net.minecraft.world.item.crafting;

import java.util.Optional;

public interface SmithingRecipe extends Recipe<RecipeInput> {
    Optional<Ingredient> templateIngredient();
    Ingredient baseIngredient();
    Optional<Ingredient> additionIngredient();
}
