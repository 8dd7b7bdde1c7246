// Stand-in for LDLib2's UIElementProvider: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.utils;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import java.util.function.Function;
import net.minecraft.network.chat.Component;

/** Makes the element shown for a value. */
@FunctionalInterface
public interface UIElementProvider<T> extends Function<T, UIElement> {
    static <T> UIElementProvider<T> text(Function<T, Component> text) {
        return value -> new Label().setText(text.apply(value));
    }

    static <T> UIElementProvider<T> iconText(Function<T, IGuiTexture> icon, Function<T, Component> text) {
        return value -> new UIElement().addChildren(
                new UIElement().style(s -> s.background(icon.apply(value))), new Label().setText(text.apply(value)));
    }
}
