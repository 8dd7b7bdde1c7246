// Stand-in for Minecraft's MouseHandler: the cursor position in window pixels, set by the host.
package net.minecraft.client;

import net.minecraft.client.input.MouseButtonInfo;

public class MouseHandler {
    public double x, y;
    public boolean grabbed;

    public double xpos() { return x; }
    public double ypos() { return y; }
    public void releaseMouse() { grabbed = false; }
    public void grabMouse() { grabbed = true; }

    /** A button pressed (action 1) or released in the window, as the host reports it: a press in the game grabs the mouse. */
    public void onButton(long window, MouseButtonInfo button, int action) {
        // Screens never get this click, unlike Minecraft.
        if (action == 1 && Minecraft.getInstance().gui.screen() == null) grabMouse();
    }
}
