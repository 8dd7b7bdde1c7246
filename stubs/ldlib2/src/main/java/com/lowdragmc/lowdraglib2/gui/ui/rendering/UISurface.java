// Stand-in for LDLib2's UISurface: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.rendering;

import net.minecraft.client.Minecraft;

/** Where a UI is drawn: the game window, or an offscreen surface. */
public interface UISurface {
    double guiScale();

    int guiScaledWidth();

    int guiScaledHeight();

    /** The surface being drawn to; outside an offscreen draw, the game window. */
    static UISurface current() {
        return OffscreenSurface.drawing != null ? OffscreenSurface.drawing : GAME;
    }

    UISurface GAME = new UISurface() {
        @Override
        public double guiScale() {
            return Minecraft.getInstance().getWindow().getGuiScale();
        }

        @Override
        public int guiScaledWidth() {
            return Minecraft.getInstance().getWindow().getGuiScaledWidth();
        }

        @Override
        public int guiScaledHeight() {
            return Minecraft.getInstance().getWindow().getGuiScaledHeight();
        }
    };
}
