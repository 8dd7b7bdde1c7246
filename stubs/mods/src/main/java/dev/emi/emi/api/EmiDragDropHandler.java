// Stand-in for EMI's EmiDragDropHandler: takes ingredients dropped on a screen.
package dev.emi.emi.api;

import dev.emi.emi.api.stack.EmiIngredient;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public interface EmiDragDropHandler<T extends Screen> {
    boolean dropStack(T screen, EmiIngredient stack, int x, int y);

    default void render(T screen, EmiIngredient dragged, GuiGraphicsExtractor draw, int mouseX, int mouseY,
                        float delta) {
    }
}
