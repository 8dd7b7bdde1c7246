// Stand-in for LDLib2's ModularHudLayer: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.hud;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUIClientAccess;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.neoforged.neoforge.client.gui.GuiLayer;
import org.jetbrains.annotations.Nullable;

/** A HUD layer showing a modular UI over the game (on NeoForge, a GUI layer). */
public interface ModularHudLayer extends GuiLayer {
    /** The UI to show this frame, or null for none. */
    @Nullable
    ModularUI getModularUI();

    /** Sizes the UI to the game window before it is shown. */
    default void validModularUI(ModularUI ui) {
        var window = net.minecraft.client.Minecraft.getInstance().getWindow();
        if (ui.getWidth() != window.getGuiScaledWidth() || ui.getHeight() != window.getGuiScaledHeight())
            ui.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    @Override
    default void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        ModularUI ui = getModularUI();
        if (ui == null) return;
        validModularUI(ui);
        // The mouse is kept off the HUD so nothing on it is hovered.
        ModularUIClientAccess.getWidget(ui).extractRenderState(graphics, Integer.MAX_VALUE, Integer.MAX_VALUE, 0);
    }
}
