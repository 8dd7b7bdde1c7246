// Stand-in for LDLib2's UIResourceTexture: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.texture;

import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;

/** A texture kept as an editor resource; draws the texture it stands for. */
public class UIResourceTexture implements IGuiTexture {
    private final IGuiTexture internal;

    public UIResourceTexture(IGuiTexture internal) {
        this.internal = internal;
    }

    public IGuiTexture getInternalTexture() {
        return internal;
    }

    @Override
    public void draw(GUIContext context, float x, float y, float width, float height) {
        internal.draw(context, x, y, width, height);
    }
}
