// Stand-in for LDLib2's scroll bar element: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import java.util.function.Consumer;

/** A scroll position between 0 and a range; the normalized value is its fraction. */
public class Scroller extends UIElement {
    private float value, range = 1, wheelStep = 10;
    private final Consumer<Float> onChanged;

    public Scroller(Consumer<Float> onChanged) {
        this.onChanged = onChanged;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value, boolean notify) {
        this.value = Math.clamp(value, 0, Math.max(range, 0));
        if (notify) onChanged.accept(this.value);
    }

    public float getNormalizedValue() {
        return range <= 0 ? 0 : value / range;
    }

    public void setNormalizedValue(float normalized) {
        setValue(normalized * range, true);
    }

    public void setRange(float range) {
        this.range = range;
        setValue(value, false);
    }

    public void scrollByWheel(float delta) {
        setValue(value - delta * wheelStep, true);
    }
}
