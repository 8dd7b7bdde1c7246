// Stand-in for JEI's ITypedIngredient: an ingredient with its type.
package mezz.jei.api.ingredients;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;

public interface ITypedIngredient<T> {
    /** The ingredient as an item stack, empty when it is not one. */
    Optional<ItemStack> getItemStack();
}
