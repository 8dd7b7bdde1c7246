// Stand-in for EMI's EmiStack: a single item stack as an EMI ingredient.
package dev.emi.emi.api.stack;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class EmiStack implements EmiIngredient {
    private final ItemStack stack;

    protected EmiStack(ItemStack stack) {
        this.stack = stack;
    }

    /**
     * An empty stack gets a new wrapper here; EMI returns its shared EmiStack.EMPTY.
     */
    public static EmiStack of(ItemStack stack) {
        return new EmiStack(stack);
    }

    public static EmiStack of(ItemLike item) {
        return new EmiStack(new ItemStack(item));
    }

    public ItemStack getItemStack() {
        return stack;
    }

    @Override
    public List<EmiStack> getEmiStacks() {
        return List.of(this);
    }

    @Override
    public boolean isEmpty() {
        return stack.isEmpty();
    }
}
