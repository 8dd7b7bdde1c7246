// Stand-in for EMI's SlotWidget: an 18 by 18 slot showing an ingredient.
package dev.emi.emi.api.widget;

import dev.emi.emi.api.stack.EmiIngredient;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public class SlotWidget extends Widget {
    private final EmiIngredient stack;
    private final int x;
    private final int y;

    public SlotWidget(EmiIngredient stack, int x, int y) {
        this.stack = stack;
        this.x = x;
        this.y = y;
    }

    public EmiIngredient getStack() {
        return stack;
    }

    @Override
    public Bounds getBounds() {
        return new Bounds(x, y, 18, 18);
    }

    /**
     * Draws nothing; EMI draws the slot and its ingredient.
     */
    @Override
    public void render(GuiGraphicsExtractor draw, int mouseX, int mouseY, float delta) {
    }
}
