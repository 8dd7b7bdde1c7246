// Stand-in for LDLib2's Label: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

public class Label extends TextElement {
    @Override
    public Label setText(Component text) {
        super.setText(text);
        return this;
    }

    @Override
    public Label setText(String text) {
        super.setText(text);
        return this;
    }

    @Override
    public Label setText(String text, boolean translate) {
        super.setText(text, translate);
        return this;
    }

    @Override
    public Label textStyle(Consumer<TextStyle> edit) {
        super.textStyle(edit);
        return this;
    }
}
