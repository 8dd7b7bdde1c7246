// Stand-in for Minecraft's RecipeSerializer: how a kind of recipe is read.
package net.minecraft.world.item.crafting;

public interface RecipeSerializer<T extends Recipe<?>> {}
