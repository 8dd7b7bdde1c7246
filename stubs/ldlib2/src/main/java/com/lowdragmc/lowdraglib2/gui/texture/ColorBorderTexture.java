// Stand-in for LDLib2's ColorBorderTexture: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.texture;

/** A rectangle outline in one ARGB colour. */
public class ColorBorderTexture implements IGuiTexture {
    /**
     * Draws nothing in this stub; LDLib2 draws the outline.
     */
    public int color;

    public ColorBorderTexture(int color) {
        this.color = color;
    }
}
