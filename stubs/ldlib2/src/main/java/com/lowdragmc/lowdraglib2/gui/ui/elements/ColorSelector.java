// Stand-in for LDLib2's ColorSelector: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import java.util.function.IntConsumer;
import org.jetbrains.annotations.Nullable;

/** An ARGB colour picker. */
public class ColorSelector extends UIElement {
    private int color = 0xFFFFFFFF;
    @Nullable private IntConsumer listener;

    public int getColor() {
        return color;
    }

    public ColorSelector setColor(int color) {
        return setColor(color, true);
    }

    /** With notify unset the change listener isn't called. */
    public ColorSelector setColor(int color, boolean notify) {
        boolean changed = this.color != color;
        this.color = color;
        if (changed && notify && listener != null) listener.accept(color);
        return this;
    }

    public ColorSelector setOnColorChangeListener(IntConsumer listener) {
        this.listener = listener;
        return this;
    }
}
