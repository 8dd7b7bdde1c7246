// Stand-in for LDLib2's Button: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;

/** A clickable element with a label and optional icons; a "mouseClick" runs its click action. */
public class Button extends UIElement {
    public enum State { DEFAULT, HOVERED, PRESSED }

    /** The textures a button shows in each state. */
    public static class ButtonStyle {
        private IGuiTexture baseTexture = IGuiTexture.EMPTY, hoverTexture = IGuiTexture.EMPTY, pressedTexture = IGuiTexture.EMPTY;

        public ButtonStyle baseTexture(IGuiTexture t) { baseTexture = t; return this; }
        public IGuiTexture baseTexture() { return baseTexture; }
        public ButtonStyle hoverTexture(IGuiTexture t) { hoverTexture = t; return this; }
        public IGuiTexture hoverTexture() { return hoverTexture; }
        public ButtonStyle pressedTexture(IGuiTexture t) { pressedTexture = t; return this; }
        public IGuiTexture pressedTexture() { return pressedTexture; }
    }

    public final Label text = new Label();
    private final ButtonStyle buttonStyle = new ButtonStyle();
    /**
     * In this stub the state changes only through setButtonState, unlike LDLib2's button, which
     * follows hover and press.
     */
    private State state = State.DEFAULT;
    @Nullable private UIEventListener onClick;

    public Button() {
        addChild(text);
        addEventListener("mouseClick", e -> {
            if (isActive() && onClick != null) onClick.onUIEvent(e);
        });
    }

    public Button setText(Component text) {
        this.text.setText(text);
        return this;
    }

    public Button setText(String text, boolean translate) {
        this.text.setText(text, translate);
        return this;
    }

    /** Drops the label, for icon-only buttons. */
    public Button noText() {
        text.setDisplay(false);
        return this;
    }

    public Button addPreIcon(IGuiTexture icon) {
        addChildAt(new UIElement().style(s -> s.background(icon)), 0);
        return this;
    }

    public Button setOnClick(UIEventListener onClick) {
        this.onClick = onClick;
        return this;
    }

    public ButtonStyle getButtonStyle() {
        return buttonStyle;
    }

    public State getState() {
        return state;
    }

    public Button setButtonState(State state) {
        this.state = state;
        return this;
    }
}
