// Stand-in for LDLib2's OffscreenSurface (a mixin target): only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.rendering;

import org.jetbrains.annotations.Nullable;

/** The surface of an OS window: its pixel size and GUI scale. */
public class OffscreenSurface implements UISurface {
    @Nullable static OffscreenSurface drawing;

    private final long windowHandle;
    private int screenWidth, screenHeight;
    private double scale = 1;

    public OffscreenSurface(long windowHandle, int screenWidth, int screenHeight) {
        this.windowHandle = windowHandle;
        resize(screenWidth, screenHeight);
    }

    public void resize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    public void setGuiScale(double scale) {
        this.scale = scale;
    }

    @Override
    public double guiScale() {
        return scale;
    }

    public int screenWidth() {
        return screenWidth;
    }

    public int screenHeight() {
        return screenHeight;
    }

    @Override
    public int guiScaledWidth() {
        return (int) Math.ceil(screenWidth / guiScale());
    }

    @Override
    public int guiScaledHeight() {
        return (int) Math.ceil(screenHeight / guiScale());
    }
}
