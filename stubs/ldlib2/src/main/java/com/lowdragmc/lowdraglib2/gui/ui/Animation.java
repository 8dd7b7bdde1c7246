// Stand-in for LDLib2's element animation builder: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui;

import com.lowdragmc.lowdraglib2.gui.ui.style.Property;
import it.unimi.dsi.fastutil.floats.FloatObjectPair;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Keyframes per style property; starting one leaves the element at the last keyframe, as when it ends. */
public class Animation {
    private final UIElement element;
    public float duration;
    public final Map<Property<?>, List<FloatObjectPair<?>>> keyframes = new LinkedHashMap<>();

    public Animation(UIElement element) {
        this.element = element;
    }

    public Animation duration(float seconds) {
        duration = seconds;
        return this;
    }

    @SafeVarargs
    public final <T> Animation style(Property<T> property, FloatObjectPair<T>... frames) {
        keyframes.put(property, List.of(frames));
        return this;
    }

    public Animation start() {
        keyframes.forEach((property, frames) -> {
            // Duration is ignored in this stub; LDLib2 interpolates the keyframes over it.
            if (!frames.isEmpty()) element.getStyle().values.put(property.name(), frames.getLast().right());
        });
        return this;
    }
}
