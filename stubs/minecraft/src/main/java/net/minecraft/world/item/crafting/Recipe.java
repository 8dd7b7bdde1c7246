// Stand-in for Minecraft's Recipe.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.crafting.display.RecipeDisplay;

import java.util.List;

public interface Recipe<T extends RecipeInput> {
    RecipeType<? extends Recipe<T>> getType();
    List<RecipeDisplay> display();
    PlacementInfo placementInfo();
    default boolean isSpecial() { return false; }
}
