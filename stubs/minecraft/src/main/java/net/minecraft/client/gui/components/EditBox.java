// Stand-in for Minecraft's EditBox: a text field; keeps its value and focus.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private boolean focused;

    public EditBox(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void setFocused(boolean focused) { this.focused = focused; }

    /**
     * Minecraft also requires the box to be editable; this stub has no such flag.
     */
    public boolean canConsumeInput() { return visible && focused; }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {}

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {}
}
