// Stand-in for Create's AllRecipeTypes: only the pressing recipe type.
package com.simibubi.create;

import java.util.Locale;

import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;

public enum AllRecipeTypes {
    PRESSING;

    /**
     * This type stays unregistered here; Create registers its pressing type.
     */
    private final RecipeType<?> type = new RecipeType<Recipe<?>>() {
        @Override
        public String toString() {
            return "create:" + name().toLowerCase(Locale.ROOT);
        }
    };

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, R extends Recipe<I>> RecipeType<R> getType() {
        return (RecipeType<R>) type;
    }
}
