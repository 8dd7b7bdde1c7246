// Stand-in for LDLib2's DrawerHelperClient: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.util;

import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;

public final class DrawerHelperClient {
    private DrawerHelperClient() {
    }

    /** Fills a rectangle; nothing is drawn. */
    public static void drawSolidRect(GUIContext context, float x, float y, float width, float height, int color) {
    }
}
