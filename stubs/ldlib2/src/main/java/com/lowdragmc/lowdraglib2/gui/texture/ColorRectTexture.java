// Stand-in for LDLib2's ColorRectTexture: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.texture;

/** A rectangle filled with one ARGB colour. */
public class ColorRectTexture implements IGuiTexture {
    /**
     * Draws nothing in this stub; LDLib2 fills the rectangle.
     */
    public int color;

    public ColorRectTexture(int color) {
        this.color = color;
    }
}
