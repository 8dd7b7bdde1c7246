// Stand-in for LDLib2's UIEventDispatcher: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.event;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

public final class UIEventDispatcher {
    private UIEventDispatcher() {
    }

    /** Delivers the event to its target, then up through the target's ancestors until one stops it. */
    public static void dispatchEvent(UIEvent event, boolean capture, boolean bubbleOnly, boolean targetOnly) {
        for (UIElement e = event.target; e != null && !event.isPropagationStopped(); e = e.getParent()) {
            e.dispatch(event);
            if (targetOnly) return;
        }
    }
}
