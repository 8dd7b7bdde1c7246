// Stand-in for LDLib2's IGUIContext: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.rendering;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;

/** What element drawing code is given: tint colour, scissor and texture drawing. */
public interface IGUIContext {
    int getElementColor();

    void setElementColor(int color);

    void resetElementColor();

    void enableScissor(float x, float y, float width, float height);

    void disableScissor();

    void drawTexture(IGuiTexture texture, float x, float y, float width, float height);
}
