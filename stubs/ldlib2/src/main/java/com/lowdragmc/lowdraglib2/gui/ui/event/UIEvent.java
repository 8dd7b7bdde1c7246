// Stand-in for LDLib2's UIEvent: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.event;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.utils.KeyState;
import org.jetbrains.annotations.Nullable;

/** One event of a named type (e.g. "mouseDown", "tick") with the input state it carries. */
public class UIEvent {
    public final String type;
    @Nullable public UIElement target;
    @Nullable public UIElement currentElement;
    public float x, y, deltaX, deltaY, dragStartX, dragStartY;
    public int button = -1, keyCode, scanCode, modifiers, codePoint;
    public DragHandler dragHandler = new DragHandler();
    @Nullable public HoverTooltips hoverTooltips;
    private boolean stopped, stoppedNow;

    protected UIEvent(String type) {
        this.type = type;
    }

    public static UIEvent create(String type) {
        return new UIEvent(type);
    }

    public void stopPropagation() {
        stopped = true;
    }

    public void stopImmediatePropagation() {
        stopped = stoppedNow = true;
    }

    public boolean isPropagationStopped() {
        return stopped;
    }

    public boolean isImmediatePropagationStopped() {
        return stoppedNow;
    }

    public boolean isShiftDown() {
        return KeyState.isShiftDown();
    }

    public boolean isAltDown() {
        return KeyState.isAltDown();
    }
}
