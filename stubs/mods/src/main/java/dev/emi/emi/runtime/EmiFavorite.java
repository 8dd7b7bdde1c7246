// Stand-in for EMI's EmiFavorite: one favorited ingredient.
package dev.emi.emi.runtime;

import dev.emi.emi.api.stack.EmiIngredient;

public class EmiFavorite {
    private final EmiIngredient stack;

    public EmiFavorite(EmiIngredient stack) {
        this.stack = stack;
    }

    public EmiIngredient getStack() {
        return stack;
    }
}
