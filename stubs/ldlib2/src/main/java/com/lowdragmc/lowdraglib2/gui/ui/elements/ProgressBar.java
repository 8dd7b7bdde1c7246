// Stand-in for LDLib2's ProgressBar: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import java.util.function.Consumer;

/** A bar filled to a progress value within a range, with a label over it. */
public class ProgressBar extends UIElement {
    public final Label label = new Label();
    private float min, max = 1, progress;

    public ProgressBar() {
        addChild(label);
    }

    public ProgressBar setRange(float min, float max) {
        this.min = min;
        this.max = max;
        return this;
    }

    public ProgressBar setProgress(float progress) {
        this.progress = progress;
        return this;
    }

    /** The filled fraction, 0 to 1. */
    public float getNormalizedProgress() {
        return max <= min ? 0 : Math.clamp((progress - min) / (max - min), 0, 1);
    }

    public ProgressBar label(Consumer<Label> edit) {
        edit.accept(label);
        return this;
    }
}
