// Stand-in for Minecraft's RecipeManager: the server's recipes; none are loaded from data here.
package net.minecraft.world.item.crafting;

import java.util.Collection;
import java.util.List;

public class RecipeManager {
    public Collection<RecipeHolder<?>> getRecipes() { return List.of(); }
}
