// Stand-in for LDLib2's ModularUI: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui;

import com.lowdragmc.lowdraglib2.gui.ui.event.DragHandler;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEventDispatcher;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import com.lowdragmc.lowdraglib2.utils.Scope;
import dev.vfyjxf.taffy.TaffyTree;
import java.util.List;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;

/** A live UI: its tree, focus, hover, drag state and tick count. */
public class ModularUI {
    @Nullable private static ModularUI active;

    public final UI ui;
    public final DragHandler dragHandler = new DragHandler();
    private final TaffyTree taffyTree = new TaffyTree();
    private final StyleEngine styleEngine = new StyleEngine();
    private final Widget widget = new Widget();
    @Nullable private UIElement focused, hovered;
    private float lastMouseX, lastMouseY;
    private int width, height, tickCounter;
    private boolean drawTooltips = true, closeOnEsc = true;

    public ModularUI(UI ui) {
        this.ui = ui;
        ui.rootElement.modularUI = this;
    }

    public static ModularUI of(UI ui) {
        return new ModularUI(ui);
    }

    /** The UI events and queries currently run against, if any. */
    @Nullable
    public static ModularUI active() {
        return active;
    }

    public static Scope scopedActive(@Nullable ModularUI ui) {
        ModularUI before = active;
        active = ui;
        return () -> active = before;
    }

    /**
     * Lays the root out over a screen of this size: the elements take the sizes and grow factors their UI's
     * sheets give them, then each gets a "layoutChanged" event.
     */
    public void init(int width, int height) {
        this.width = width;
        this.height = height;
        ui.rootElement.layout(l -> l.width(width).height(height));
        var laid = ui.rootElement.stream().toList();
        laid.forEach(e -> e.sheetLayout(ui.stylesheets));
        laid.forEach(e -> e.fire("layoutChanged"));
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** One game tick: every element in the tree gets a "tick" event. */
    public void tick() {
        tickCounter++;
        ui.rootElement.stream().toList().forEach(e -> e.fire("tick"));
    }

    public int getTickCounter() {
        return tickCounter;
    }

    @Nullable
    public UIElement getFocusedElement() {
        return focused;
    }

    public void requestFocus(@Nullable UIElement element) {
        if (focused == element) return;
        if (focused != null) focused.fire("blur");
        focused = element;
        if (element != null) element.fire("focus");
    }

    public void clearFocus() {
        requestFocus(null);
    }

    @Nullable
    public UIElement getLastHoveredElement() {
        return hovered;
    }

    public float getLastMouseX() {
        return lastMouseX;
    }

    public float getLastMouseY() {
        return lastMouseY;
    }

    public void refreshHoveredElementAtScreen(float x, float y) {
        lastMouseX = x;
        lastMouseY = y;
        hovered = hitTestAtScreen(x, y);
    }

    /** The deepest shown, hit-testable element whose box holds the point; later siblings are on top. */
    @Nullable
    public UIElement hitTestAtScreen(float x, float y) {
        return hitTest(ui.rootElement, x, y);
    }

    @Nullable
    private static UIElement hitTest(UIElement element, float x, float y) {
        if (!element.isDisplayed()) return null;
        List<UIElement> children = element.getChildren();
        for (int i = children.size() - 1; i >= 0; i--) {
            UIElement hit = hitTest(children.get(i), x, y);
            if (hit != null) return hit;
        }
        return element.hitTest && element.isIntersectWithPoint(x, y) ? element : null;
    }

    /** Sends an input event to the hovered element (or the focused one for keys), bubbling up. */
    public void dispatch(UIEvent event) {
        event.dragHandler = dragHandler;
        if (event.target == null) event.target = event.type.startsWith("key") || event.type.equals("charTyped") ? focused : hovered;
        UIEventDispatcher.dispatchEvent(event, false, false, false);
    }

    public DragHandler getDragHandler() {
        return dragHandler;
    }

    /** The pose the UI was last drawn with; nothing is drawn, so the identity. */
    public Matrix3x2f getLastDrawPose() {
        return new Matrix3x2f();
    }

    /** Whether the screen showing this UI closes on escape. */
    public ModularUI shouldCloseOnEsc(boolean close) {
        closeOnEsc = close;
        return this;
    }

    public boolean shouldCloseOnEsc() {
        return closeOnEsc;
    }

    public void setDrawTooltips(boolean draw) {
        drawTooltips = draw;
    }

    public boolean isDrawTooltips() {
        return drawTooltips;
    }

    public TaffyTree getTaffyTree() {
        return taffyTree;
    }

    public StyleEngine getStyleEngine() {
        return styleEngine;
    }

    Widget widget() {
        return widget;
    }

    /** Re-applies the UI's stylesheets; counts the requests, as nothing computes styles here. */
    public static class StyleEngine {
        public int reloads;

        public void scheduleFullReload() {
            reloads++;
        }
    }

    /** The game-side widget that hosts a UI on a screen. */
    public class Widget {
        private boolean focusedWidget;

        /** Records the mouse position a frame was drawn for, then calls the tree's drawing hooks; nothing is drawn. */
        public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            refreshHoveredElementAtScreen(mouseX, mouseY);
            ui.rootElement.drawInBackground(GUIContext.of(graphics, mouseX, mouseY, partialTick));
        }

        public void setFocused(boolean focused) {
            focusedWidget = focused;
        }

        public boolean isFocused() {
            return focusedWidget;
        }
    }
}
