/*
 * Mixin accessor that reads the recipe book component's xOffset field as an int.
 */
package dev.pellatec.embersquesting.mixin;

import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RecipeBookComponent.class)
public interface RecipeBookComponentAccessor {
    @Accessor("xOffset")
    int eq$xOffset();
}
