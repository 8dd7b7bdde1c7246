// Stand-in for LDLib2's TextElement: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import org.jetbrains.annotations.Nullable;

/** An element showing a text. */
public class TextElement extends UIElement {
    private Component text = Component.empty();
    private final TextStyle textStyle = new TextStyle();

    /** The text's look and sizing rules. */
    public static class TextStyle {
        private TextWrap textWrap = TextWrap.NONE;
        private Horizontal textAlignHorizontal = Horizontal.LEFT;
        private boolean adaptiveHeight, adaptiveWidth, textShadow = true;
        private float fontSize = 9, lineSpacing = 1;
        private int textColor = -1;
        @Nullable private Identifier font;

        public TextStyle textWrap(TextWrap wrap) { textWrap = wrap; return this; }
        public TextWrap textWrap() { return textWrap; }
        public TextStyle textAlignHorizontal(Horizontal align) { textAlignHorizontal = align; return this; }
        public Horizontal textAlignHorizontal() { return textAlignHorizontal; }
        public TextStyle adaptiveHeight(boolean adaptive) { adaptiveHeight = adaptive; return this; }
        public TextStyle adaptiveWidth(boolean adaptive) { adaptiveWidth = adaptive; return this; }
        public TextStyle textShadow(boolean shadow) { textShadow = shadow; return this; }
        public boolean textShadow() { return textShadow; }
        public TextStyle fontSize(float size) { fontSize = size; return this; }
        public float fontSize() { return fontSize; }
        public TextStyle lineSpacing(float spacing) { lineSpacing = spacing; return this; }
        public float lineSpacing() { return lineSpacing; }
        public TextStyle textColor(int color) { textColor = color; return this; }
        public int textColor() { return textColor; }
        public TextStyle font(@Nullable Identifier font) { this.font = font; return this; }
        @Nullable public Identifier font() { return font; }
    }

    public TextElement setText(Component text) {
        this.text = text;
        return this;
    }

    public TextElement setText(String text) {
        return setText(Component.literal(text));
    }

    /** With translate set the string is a translation key. */
    public TextElement setText(String text, boolean translate) {
        return setText(translate ? Component.translatable(text) : Component.literal(text));
    }

    @Override
    protected void copyInto(UIElement copy) {
        super.copyInto(copy);
        ((TextElement) copy).setText(text);
    }

    @Override
    public void serialize(ValueOutput out) {
        super.serialize(out);
        out.putString("text", text.getString());
    }

    @Override
    public void deserialize(ValueInput in) {
        super.deserialize(in);
        setText(in.getStringOr("text", text.getString()));
    }

    public Component getText() {
        return text;
    }

    public TextStyle getTextStyle() {
        return textStyle;
    }

    public TextElement textStyle(Consumer<TextStyle> edit) {
        edit.accept(textStyle);
        return this;
    }
}
