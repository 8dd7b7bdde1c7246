// Stand-in for LDLib2's UIElementRenderer: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui;

import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.IGUIContext;
import java.util.List;

/** Draws one kind of element; the defaults call the element's own hooks, then draw its children. */
public interface UIElementRenderer<T extends UIElement> {
    default void drawContents(T element, IGUIContext context) {
        drawBackgroundAdditional(element, context);
        for (UIElement child : List.copyOf(element.getChildren())) child.drawInBackground(context);
    }

    default void drawBackgroundAdditional(T element, IGUIContext context) {
        if (context instanceof GUIContext gui) element.drawBackgroundAdditional(gui);
        else element.drawBackgroundAdditional(context);
    }
}
