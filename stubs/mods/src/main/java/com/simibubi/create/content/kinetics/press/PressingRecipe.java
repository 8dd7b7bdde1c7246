// Stand-in for Create's PressingRecipe: what a press makes of one item.
package com.simibubi.create.content.kinetics.press;

import com.simibubi.create.content.processing.recipe.ProcessingRecipe;
import com.simibubi.create.content.processing.recipe.ProcessingRecipeParams;

import net.minecraft.world.item.crafting.SingleRecipeInput;

public abstract class PressingRecipe extends ProcessingRecipe<SingleRecipeInput, ProcessingRecipeParams> {
    protected PressingRecipe(ProcessingRecipeParams params) {
        super(params);
    }
}
