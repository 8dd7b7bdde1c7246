// Stand-in for LDLib2's IGuiTexture: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.texture;

import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import java.util.function.Supplier;

/** Something an element can show as background, overlay or icon. Drawing draws nothing. */
public interface IGuiTexture {
    IGuiTexture EMPTY = new IGuiTexture() {
    };

    /** A texture that shows whatever the supplier gives at draw time. */
    static IGuiTexture dynamic(Supplier<IGuiTexture> texture) {
        return new DynamicTexture(texture);
    }

    default void draw(GUIContext context, float x, float y, float width, float height) {
    }
}
