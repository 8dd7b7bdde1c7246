// Stand-in for Minecraft's ShapedRecipe: ingredients in a grid, row by row.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.Optional;

public abstract class ShapedRecipe implements CraftingRecipe {
    private final int width;
    private final List<Optional<Ingredient>> ingredients;

    protected ShapedRecipe(int width, List<Optional<Ingredient>> ingredients) {
        this.width = width;
        this.ingredients = ingredients;
    }

    public int getWidth() { return width; }
    public List<Optional<Ingredient>> getIngredients() { return ingredients; }
}
