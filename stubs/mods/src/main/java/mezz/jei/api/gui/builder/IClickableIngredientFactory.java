// Stand-in for JEI's IClickableIngredientFactory: builds a clickable ingredient for an area of the screen.
package mezz.jei.api.gui.builder;

import java.util.Optional;

import mezz.jei.api.runtime.IClickableIngredient;

import net.minecraft.world.item.ItemStack;

public interface IClickableIngredientFactory {
    IBuilder<ItemStack> createBuilder(ItemStack stack);

    interface IBuilder<T> {
        Optional<IClickableIngredient<T>> buildWithArea(int x, int y, int width, int height);
    }
}
