// Stand-in for LDLib2's Toggle: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import java.util.function.Consumer;
import org.jetbrains.annotations.Nullable;

/** An on/off switch with a label; a "mouseClick" flips it. */
public class Toggle extends UIElement {
    public final Label text = new Label();
    private boolean on;
    @Nullable private Consumer<Boolean> onToggleChanged;

    public Toggle() {
        addChild(text);
        addEventListener("mouseClick", e -> {
            if (isActive()) setOn(!on);
        });
    }

    public Toggle setText(net.minecraft.network.chat.Component text) {
        this.text.setText(text);
        return this;
    }

    public Toggle setText(String text, boolean translate) {
        this.text.setText(text, translate);
        return this;
    }

    public Toggle noText() {
        text.setDisplay(false);
        return this;
    }

    public Toggle setOn(boolean on) {
        return setOn(on, true);
    }

    /** With notify unset the change listener isn't called. */
    public Toggle setOn(boolean on, boolean notify) {
        boolean changed = this.on != on;
        this.on = on;
        if (changed && notify && onToggleChanged != null) onToggleChanged.accept(on);
        return this;
    }

    public boolean isOn() {
        return on;
    }

    public Boolean getValue() {
        return on;
    }

    public Toggle setOnToggleChanged(Consumer<Boolean> listener) {
        onToggleChanged = listener;
        return this;
    }
}
