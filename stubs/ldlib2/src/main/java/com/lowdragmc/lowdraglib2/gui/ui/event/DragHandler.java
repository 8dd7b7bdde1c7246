// Stand-in for LDLib2's drag handler: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.event;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import org.jetbrains.annotations.Nullable;

/** What is being dragged, and from where. */
public class DragHandler {
    @Nullable public Object draggingObject;
    @Nullable public IGuiTexture dragTexture;
    @Nullable public UIElement dragSource;

    public void startDrag(@Nullable Object dragging, @Nullable IGuiTexture texture, UIElement source) {
        draggingObject = dragging;
        dragTexture = texture;
        dragSource = source;
    }

    public void stopDrag() {
        draggingObject = null;
        dragTexture = null;
        dragSource = null;
    }

    @Nullable
    public Object getDraggingObject() {
        return draggingObject;
    }

    public boolean isDragging() {
        return draggingObject != null;
    }
}
