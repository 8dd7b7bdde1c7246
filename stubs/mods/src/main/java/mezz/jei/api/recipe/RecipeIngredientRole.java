// Stand-in for JEI's RecipeIngredientRole: the roles this mod looks recipes up by.
package mezz.jei.api.recipe;

public enum RecipeIngredientRole {
    INPUT, OUTPUT
}
