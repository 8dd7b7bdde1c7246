// Stand-in for LDLib2's Slider: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import java.util.function.Consumer;
import org.jetbrains.annotations.Nullable;

/** A value dragged between a minimum and a maximum. */
public class Slider extends UIElement {
    /** The horizontal slider. */
    public static class Horizontal extends Slider {
    }

    private float min, max = 1, value;
    @Nullable private Consumer<Float> onValueChanged;

    public Slider setRange(float min, float max) {
        this.min = min;
        this.max = max;
        return this;
    }

    public float getValue() {
        return value;
    }

    /** Sets the value, clamped into the range; with notify unset the listener isn't called. */
    public Slider setValue(float value, boolean notify) {
        this.value = Math.clamp(value, Math.min(min, max), Math.max(min, max));
        if (notify && onValueChanged != null) onValueChanged.accept(this.value);
        return this;
    }

    public Slider setOnValueChanged(Consumer<Float> listener) {
        onValueChanged = listener;
        return this;
    }
}
