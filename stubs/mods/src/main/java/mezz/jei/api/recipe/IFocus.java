// Stand-in for JEI's IFocus: an ingredient in a role that recipes are looked up by.
package mezz.jei.api.recipe;

public interface IFocus<V> {
}
