// Stand-in for blaze3d's QuadInstance: the colour, light and overlay applied to a baked quad.
package com.mojang.blaze3d.vertex;

public class QuadInstance {
    private int color = -1;
    private int lightCoords;
    private int overlayCoords;

    public void setColor(int argb) { color = argb; }
    public void setLightCoords(int light) { lightCoords = light; }
    public void setOverlayCoords(int overlay) { overlayCoords = overlay; }
    public int color() { return color; }
    public int lightCoords() { return lightCoords; }
    public int overlayCoords() { return overlayCoords; }
}
