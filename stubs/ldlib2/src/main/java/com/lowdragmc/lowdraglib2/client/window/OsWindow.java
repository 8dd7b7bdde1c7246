// Stand-in for LDLib2's OsWindow (a mixin target): only the members this mod calls.
package com.lowdragmc.lowdraglib2.client.window;

import java.util.HashSet;
import java.util.Set;
import org.lwjgl.glfw.GLFW;

/** An OS window's state as last reported; no native window is made. */
public class OsWindow {
    private final long handle;
    private int framebufferWidth, framebufferHeight;
    private double cursorX, cursorY;
    private boolean focused, iconified;
    private final Set<Integer> keys = new HashSet<>(), buttons = new HashSet<>();

    public OsWindow(long handle, int width, int height) {
        this.handle = handle;
        framebufferWidth = width;
        framebufferHeight = height;
    }

    /** Opens a native window sharing the current context; only reached when OsWindowManager.isAvailable(), never in the stand-in. */
    public static OsWindow create(int width, int height, String title) {
        return new OsWindow(GLFW.glfwCreateWindow(width, height, title, 0L, GLFW.glfwGetCurrentContext()), width, height);
    }

    public long handle() {
        return handle;
    }

    public int getFramebufferWidth() {
        return framebufferWidth;
    }

    public int getFramebufferHeight() {
        return framebufferHeight;
    }

    public double getCursorX() {
        return cursorX;
    }

    public double getCursorY() {
        return cursorY;
    }

    public boolean isFocused() {
        return focused;
    }

    public void focus() {
        focused = true;
    }

    public boolean isIconified() {
        return iconified;
    }

    public boolean isKeyDown(int key) {
        return keys.contains(key);
    }

    public boolean isMouseButtonDown(int button) {
        return buttons.contains(button);
    }

    /** Records an event's effect on the window state. */
    public void accept(OsWindowEvent event) {
        switch (event) {
            case OsWindowEvent.FramebufferSize size -> {
                framebufferWidth = size.width();
                framebufferHeight = size.height();
            }
            case OsWindowEvent.CursorPos pos -> {
                cursorX = pos.x();
                cursorY = pos.y();
            }
            case OsWindowEvent.Focus focus -> focused = focus.focused();
            case OsWindowEvent.Key key -> {
                if (key.action() == 0) keys.remove(key.key());
                else keys.add(key.key());
            }
            case OsWindowEvent.MouseButton mouse -> {
                if (mouse.action() == 0) buttons.remove(mouse.button());
                else buttons.add(mouse.button());
            }
            default -> {
            }
        }
    }
}
