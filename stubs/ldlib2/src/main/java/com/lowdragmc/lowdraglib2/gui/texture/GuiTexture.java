// Stand-in for LDLib2's GuiTexture: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.texture;

import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;

/** A texture defined by its draw method. */
public interface GuiTexture extends IGuiTexture {
    @Override
    void draw(GUIContext context, float x, float y, float width, float height);
}
