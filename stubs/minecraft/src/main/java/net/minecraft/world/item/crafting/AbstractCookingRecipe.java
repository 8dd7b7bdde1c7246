// Stand-in for Minecraft's AbstractCookingRecipe: one input cooked for a time.
package net.minecraft.world.item.crafting;

public abstract class AbstractCookingRecipe implements Recipe<RecipeInput> {
    private final Ingredient input;
    private final int cookingTime;

    protected AbstractCookingRecipe(Ingredient input, int cookingTime) {
        this.input = input;
        this.cookingTime = cookingTime;
    }

    public Ingredient input() { return input; }
    public int cookingTime() { return cookingTime; }
}
