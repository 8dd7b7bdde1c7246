// Stand-in for Minecraft's Window: the game window's size and GUI scale, with no GLFW window behind it.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public class Window {
    /** GLFW key codes the host holds down. */
    public final Set<Integer> keysDown = new HashSet<>();
    private int width = 854;
    private int height = 480;
    private int guiScale = calculateScale(0, false);

    // No window is opened; a non-null handle lets the mod's direct GLFW key queries reach GLFW, which,
    // never initialised here, answers that no key is pressed.
    public long handle() { return 1L; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getScreenWidth() { return width; }
    public int getScreenHeight() { return height; }
    public int getGuiScale() { return guiScale; }
    public void setGuiScale(int scale) { guiScale = scale; }
    public int getGuiScaledWidth() { return (int) Math.ceil(width / (double) guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / (double) guiScale); }
    public boolean isKeyDown(int key) { return keysDown.contains(key); }


    /** The largest scale up to the wanted one (0 = any) that leaves at least 320x240 GUI pixels; made even for unicode. */
    public int calculateScale(int wanted, boolean forceEven) {
        int scale = 1;
        while (scale != wanted && scale < width && scale < height
                && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) scale++;
        if (forceEven && scale % 2 != 0) scale++;
        return scale;
    }
}
