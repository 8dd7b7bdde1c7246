// Stand-in for LDLib2's ModularUIWindow: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.window;

import com.lowdragmc.lowdraglib2.client.window.OsWindow;
import com.lowdragmc.lowdraglib2.client.window.OsWindowEvent;
import com.lowdragmc.lowdraglib2.client.window.OsWindowManager;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.OffscreenSurface;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import org.jetbrains.annotations.Nullable;

/** A modular UI in its own OS window. Opening fails when OS windows aren't available. */
public class ModularUIWindow {
    protected final ModularUI modularUI;
    protected final String title;
    private boolean resizable = true, maximized;
    @Nullable private OsWindow window;
    @Nullable private OffscreenSurface surface;
    @Nullable private UIElement dragArea;
    @Nullable private WindowBounds bounds;

    public ModularUIWindow(ModularUI modularUI, String title) {
        this.modularUI = modularUI;
        this.title = title;
    }

    public void setResizable(boolean resizable) {
        this.resizable = resizable;
    }

    public void setDragArea(@Nullable UIElement area) {
        dragArea = area;
    }

    /** Opens the window at the bounds; {@code Integer.MIN_VALUE} coordinates centre it. */
    public boolean open(int x, int y, int width, int height, boolean decorated) {
        if (!OsWindowManager.isAvailable()) return false;
        bounds = new WindowBounds(x, y, width, height);
        onAttached(new OsWindow(1, width, height));
        return true;
    }

    /** Maximizes the window, or restores it when maximized. */
    public void toggleMaximized() {
        maximized = !maximized;
    }

    public boolean isMaximized() {
        return maximized;
    }

    public boolean isOpen() {
        return window != null;
    }

    public void close() {
        if (window != null) onDestroyed();
    }

    public OsWindow window() {
        return window;
    }

    @Nullable
    public OffscreenSurface surface() {
        return surface;
    }

    /** The bounds to reopen at, or null when never opened. */
    @Nullable
    public WindowBounds restoredBounds() {
        return bounds;
    }

    public void onAttached(OsWindow window) {
        this.window = window;
        surface = new OffscreenSurface(window.handle(), window.getFramebufferWidth(), window.getFramebufferHeight());
        modularUI.init(surface.guiScaledWidth(), surface.guiScaledHeight());
    }

    public void onDestroyed() {
        window = null;
        surface = null;
    }

    /** Starts a move or resize when the press is on the drag area. */
    protected boolean beginGesture() {
        return dragArea != null && isOverDragArea();
    }

    protected boolean isOverDragArea() {
        return false;
    }

    protected void handleEvent(OsWindowEvent event) {
        if (window != null) window.accept(event);
        if (event instanceof OsWindowEvent.FramebufferSize size && surface != null) surface.resize(size.width(), size.height());
        if (event instanceof OsWindowEvent.MouseButton mouse && mouse.button() == 0 && mouse.action() == 1) beginGesture();
    }

    public void renderFrame(float partialTick) {
    }

    protected void renderContents(GuiGraphicsExtractor graphics, float partialTick) {
    }
}
