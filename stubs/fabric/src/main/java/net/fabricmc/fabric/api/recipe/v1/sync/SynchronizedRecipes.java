// Stand-in for Fabric API's SynchronizedRecipes: the recipes a client received.
package net.fabricmc.fabric.api.recipe.v1.sync;

import java.util.Collection;

import net.minecraft.world.item.crafting.RecipeHolder;

public record SynchronizedRecipes(Collection<RecipeHolder<?>> recipes) {}
