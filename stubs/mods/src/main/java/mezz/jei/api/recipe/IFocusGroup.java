// Stand-in for JEI's IFocusGroup: a set of foci a recipe layout is drawn with.
package mezz.jei.api.recipe;

public interface IFocusGroup {
}
