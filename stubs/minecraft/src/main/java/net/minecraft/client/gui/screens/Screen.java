// Stand-in for Minecraft's Screen: holds its size, children and title; the host's Gui opens and closes it.
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public abstract class Screen implements ContainerEventHandler {
    protected final Component title;
    protected final Minecraft minecraft = Minecraft.getInstance();
    protected final Font font = minecraft.font;
    public int width;
    public int height;
    protected final List<GuiEventListener> children = new ArrayList<>();
    private GuiEventListener focused;

    protected Screen(Component title) { this.title = title; }

    /** Called by the Gui when the screen opens or the window resizes: sizes it, then lays it out. */
    public final void init(int width, int height) {
        this.width = width;
        this.height = height;
        children.clear();
        focused = null;
        init();
    }

    protected void init() {}

    public void tick() {}

    public void removed() {}

    public void onClose() { minecraft.setScreen(null); }

    public boolean shouldCloseOnEsc() { return true; }

    public boolean isPauseScreen() { return true; }

    @Override
    public List<? extends GuiEventListener> children() { return children; }

    public GuiEventListener getFocused() { return focused; }

    public void setFocused(GuiEventListener focused) { this.focused = focused; }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {}

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Only Escape is handled; Minecraft's also moves focus with Tab and the arrow keys.
        if (event.key() == InputConstants.KEY_ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return false;
    }

    /** The item's tooltip lines; the stand-in has only the name line. */
    public static List<Component> getTooltipFromItem(Minecraft minecraft, ItemStack stack) {
        return List.of(stack.getHoverName());
    }
}
