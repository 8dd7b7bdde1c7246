// Stand-in for LDLib2's WindowBounds: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.window;

/** An OS window's position and size in screen pixels. */
public record WindowBounds(int x, int y, int width, int height) {
    public static final int MIN_WIDTH = 320, MIN_HEIGHT = 240;

    public WindowBounds atLeastMinimum() {
        return new WindowBounds(x, y, Math.max(width, MIN_WIDTH), Math.max(height, MIN_HEIGHT));
    }
}
