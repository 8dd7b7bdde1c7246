// Stand-in for LDLib2's TextField: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;

/** A one-line text input: keeps its text, checks it with its validator and reports changes. */
public class TextField extends UIElement {
    /** Placeholder and text look. */
    public static class TextFieldStyle {
        private Component placeholder = Component.empty();
        private int textColor = -1;
        private float fontSize = 9;

        public TextFieldStyle placeholder(Component text) { placeholder = text; return this; }
        public Component placeholder() { return placeholder; }
        public TextFieldStyle textColor(int color) { textColor = color; return this; }
        public int textColor() { return textColor; }
        public TextFieldStyle fontSize(float size) { fontSize = size; return this; }
        public float fontSize() { return fontSize; }
    }

    private final TextFieldStyle textFieldStyle = new TextFieldStyle();
    private String text = "";
    private Predicate<String> validator = s -> true;
    @Nullable private Consumer<String> responder;

    public TextField() {
        setFocusable(true);
        // Typed characters reach the focused field.
        addEventListener("charTyped", e -> insertText(Character.toString(e.codePoint)));
        // Backspace (GLFW 259) takes back the last character.
        addEventListener("keyDown", e -> {
            if (e.keyCode != 259 || text.isEmpty()) return;
            e.stopPropagation();
            String next = text.substring(0, text.offsetByCodePoints(text.length(), -1));
            if (validator.test(next)) setText(next);
        });
    }

    @Override
    public boolean isTextInput() {
        return true;
    }

    public String getText() {
        return text;
    }

    public String getRawText() {
        return text;
    }

    public String getValue() {
        return text;
    }

    public TextField setText(String text) {
        return setText(text, true);
    }

    /** With notify unset the responder isn't called. */
    public TextField setText(String text, boolean notify) {
        boolean changed = !this.text.equals(text);
        this.text = text;
        if (changed && notify && responder != null) responder.accept(text);
        return this;
    }

    /** Typing: text the validator refuses is dropped. */
    public TextField insertText(String typed) {
        String next = text + typed;
        if (validator.test(next)) setText(next);
        return this;
    }

    /** Whether the current text fails the validator. */
    public boolean isError() {
        return !validator.test(text);
    }

    public TextField setTextValidator(Predicate<String> validator) {
        this.validator = validator;
        return this;
    }

    public TextField setTextRegexValidator(String regex) {
        return setTextValidator(s -> s.matches(regex));
    }

    public TextField setAnyString() {
        return setTextValidator(s -> true);
    }

    public TextField setNumbersOnlyInt(int min, int max) {
        return setTextValidator(s -> {
            try {
                int v = Integer.parseInt(s);
                return v >= min && v <= max;
            } catch (NumberFormatException e) {
                return s.isEmpty() || s.equals("-");
            }
        });
    }

    public TextField setNumbersOnlyFloat(float min, float max) {
        return setTextValidator(s -> {
            try {
                float v = Float.parseFloat(s);
                return v >= min && v <= max;
            } catch (NumberFormatException e) {
                return s.isEmpty() || s.equals("-") || s.equals(".");
            }
        });
    }

    public TextField setTextResponder(Consumer<String> responder) {
        this.responder = responder;
        return this;
    }

    public TextFieldStyle getTextFieldStyle() {
        return textFieldStyle;
    }

    public TextField textFieldStyle(Consumer<TextFieldStyle> edit) {
        edit.accept(textFieldStyle);
        return this;
    }
}
