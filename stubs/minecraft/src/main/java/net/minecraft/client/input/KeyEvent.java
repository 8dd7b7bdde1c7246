// Stand-in for Minecraft's KeyEvent: a key press with its GLFW key, scancode and modifier bits.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
    // GLFW_MOD_SHIFT, GLFW_MOD_CONTROL, GLFW_MOD_ALT
    public boolean hasShiftDown() { return (modifiers & 1) != 0; }
    public boolean hasControlDown() { return (modifiers & 2) != 0; }
    public boolean hasAltDown() { return (modifiers & 4) != 0; }
}
