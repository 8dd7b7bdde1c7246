// Stand-in for LDLib2's SDFRectTexture: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.texture;

import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import org.joml.Vector4f;

/** A rounded rectangle with an optional border, drawn by its registered renderer. */
public class SDFRectTexture implements IGuiTexture {
    private int color = -1, borderColor;
    private float stroke;
    private Vector4f radius = new Vector4f();

    /** Draws SDF rectangles (a mixin target); nothing is drawn. */
    public static class RegisteredSDFRectTextureRenderer {
        public static final RegisteredSDFRectTextureRenderer INSTANCE = new RegisteredSDFRectTextureRenderer();

        public void drawInternal(SDFRectTexture texture, GUIContext context, float x, float y, float width, float height) {
        }
    }

    public int getColor() { return color; }
    public SDFRectTexture setColor(int color) { this.color = color; return this; }
    public int getBorderColor() { return borderColor; }
    public SDFRectTexture setBorderColor(int color) { borderColor = color; return this; }
    public float getStroke() { return stroke; }
    public SDFRectTexture setStroke(float stroke) { this.stroke = stroke; return this; }
    public Vector4f getRadius() { return radius; }
    public SDFRectTexture setRadius(Vector4f radius) { this.radius = radius; return this; }

    @Override
    public void draw(GUIContext context, float x, float y, float width, float height) {
        RegisteredSDFRectTextureRenderer.INSTANCE.drawInternal(this, context, x, y, width, height);
    }
}
