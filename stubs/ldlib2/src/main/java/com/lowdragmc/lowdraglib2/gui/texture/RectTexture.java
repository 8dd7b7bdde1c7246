// Stand-in for LDLib2's RectTexture: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.texture;

/** A filled rectangle with an optional border. */
public class RectTexture implements IGuiTexture {
    /**
     * Draws nothing in this stub, unlike LDLib2.
     */
    private int color, borderColor;
    private float stroke;

    public int getColor() { return color; }
    public RectTexture setColor(int color) { this.color = color; return this; }
    public int getBorderColor() { return borderColor; }
    public RectTexture setBorderColor(int color) { borderColor = color; return this; }
    public float getStroke() { return stroke; }
    public RectTexture setStroke(float stroke) { this.stroke = stroke; return this; }
}
