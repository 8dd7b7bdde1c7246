// Stand-in for JEI's IRecipeManager: recipe and category lookups and recipe layouts.
package mezz.jei.api.recipe;

import java.util.Collection;
import java.util.Optional;
import java.util.stream.Stream;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.recipe.category.IRecipeCategory;

/**
 * JEI's interface also has members to hide and unhide recipes, which this stub leaves out.
 */
public interface IRecipeManager {
    IRecipeCategoriesLookup createRecipeCategoryLookup();

    <R> IRecipeLookup<R> createRecipeLookup(RecipeType<R> recipeType);

    <T> Optional<IRecipeLayoutDrawable<T>> createRecipeLayoutDrawable(IRecipeCategory<T> category, T recipe,
                                                                      IFocusGroup focusGroup);

    interface IRecipeCategoriesLookup {
        IRecipeCategoriesLookup limitFocus(Collection<? extends IFocus<?>> focuses);

        IRecipeCategoriesLookup includeHidden();

        Stream<IRecipeCategory<?>> get();
    }

    interface IRecipeLookup<R> {
        IRecipeLookup<R> limitFocus(Collection<? extends IFocus<?>> focuses);

        IRecipeLookup<R> includeHidden();

        Stream<R> get();
    }
}
