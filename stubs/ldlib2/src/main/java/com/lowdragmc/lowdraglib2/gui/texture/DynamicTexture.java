// Stand-in for LDLib2's DynamicTexture: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.texture;

import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import java.util.function.Supplier;

/** Draws whatever texture its supplier gives at draw time. */
public class DynamicTexture implements IGuiTexture {
    private final Supplier<IGuiTexture> texture;

    public DynamicTexture(Supplier<IGuiTexture> texture) {
        this.texture = texture;
    }

    public static DynamicTexture of(Supplier<IGuiTexture> texture) {
        return new DynamicTexture(texture);
    }

    public IGuiTexture current() {
        return texture.get();
    }

    @Override
    public void draw(GUIContext context, float x, float y, float width, float height) {
        current().draw(context, x, y, width, height);
    }
}
