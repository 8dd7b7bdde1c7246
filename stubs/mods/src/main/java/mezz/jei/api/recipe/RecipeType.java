// Stand-in for JEI's RecipeType: names a recipe category's kind of recipe.
package mezz.jei.api.recipe;

import net.minecraft.resources.Identifier;

public record RecipeType<T>(Identifier uid) {
    public Identifier getUid() {
        return uid;
    }
}
