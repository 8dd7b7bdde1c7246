// Stand-in for Minecraft's client GUI holder (minecraft.gui): the open screen, the HUD, the toasts.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class Gui {
    public final Hud hud = new Hud();
    /** The HUD's layers in drawing order: the game's own draw nothing here, the loader adds the mods'. */
    public final List<BiConsumer<GuiGraphicsExtractor, DeltaTracker>> layers = new ArrayList<>();
    private final Minecraft minecraft;
    private final ToastManager toasts = new ToastManager();
    private Screen screen;

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

    public Screen screen() { return screen; }

    /** Switches the open screen: the old one is told it was removed, the new one is laid out. */
    public void setScreen(Screen next) {
        Screen old = screen;
        screen = next;
        if (old != null && old != next) old.removed();
        if (next != null) next.init(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
    }

    /** Draws the HUD, layer by layer. */
    public void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        for (BiConsumer<GuiGraphicsExtractor, DeltaTracker> layer : layers) layer.accept(graphics, deltaTracker);
    }

    /** The loading overlay over the screen; the stand-in never shows one. */
    public Overlay overlay() { return null; }
    public ToastManager toastManager() { return toasts; }
    public ChatComponent getChat() { return hud.getChat(); }

    /** The in-game HUD: chat, the action-bar message, hidden by F1. */
    public static class Hud {
        private final ChatComponent chat = new ChatComponent();
        public boolean hidden;
        public Component overlayMessage;

        public boolean isHidden() { return hidden; }
        public ChatComponent getChat() { return chat; }
        /**
         * animateColor is ignored and no display time is set, unlike Minecraft.
         */
        public void setOverlayMessage(Component message, boolean animateColor) { overlayMessage = message; }
    }
}
