// Stand-in for Minecraft's MouseHandler: the cursor position in window pixels, set by the host.
package net.minecraft.client;

public class MouseHandler {
    public double x, y;
    public boolean grabbed;

    public double xpos() { return x; }
    public double ypos() { return y; }
    public void releaseMouse() { grabbed = false; }
}
