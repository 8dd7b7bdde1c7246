// Stand-in for JEI's IIngredientType: names one kind of ingredient by its class.
package mezz.jei.api.ingredients;

public interface IIngredientType<T> {
    Class<? extends T> getIngredientClass();
}
