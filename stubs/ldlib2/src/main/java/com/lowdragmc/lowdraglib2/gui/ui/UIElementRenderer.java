// Stand-in for LDLib2's UIElementRenderer: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui;

import com.lowdragmc.lowdraglib2.gui.ui.rendering.IGUIContext;

/** Draws one kind of element; the defaults call the element's own hooks. */
public interface UIElementRenderer<T extends UIElement> {
    default void drawContents(T element, IGUIContext context) {
        element.drawInBackground(context);
    }

    default void drawBackgroundAdditional(T element, IGUIContext context) {
        element.drawBackgroundAdditional(context);
    }
}
