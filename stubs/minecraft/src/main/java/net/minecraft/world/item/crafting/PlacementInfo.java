// Stand-in for Minecraft's PlacementInfo: a recipe's ingredients, for placing into a grid.
package net.minecraft.world.item.crafting;

import java.util.List;

public record PlacementInfo(List<Ingredient> ingredients) {}
