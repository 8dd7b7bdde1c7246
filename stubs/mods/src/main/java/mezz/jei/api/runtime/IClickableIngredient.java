// Stand-in for JEI's IClickableIngredient: an ingredient and the screen area it covers.
package mezz.jei.api.runtime;

public interface IClickableIngredient<T> {
}
