// Stand-in for LDLib2's Transform2D: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.data;

import java.util.Objects;

/** A 2D transform kept as its parts: translation, scale, rotation in degrees, pivot as fractions of the box. */
public class Transform2D {
    private float x, y, scale = 1, rotation, pivotX = 0.5f, pivotY = 0.5f;

    public Transform2D translate(float dx, float dy) {
        x = dx;
        y = dy;
        return this;
    }

    public Transform2D scale(float s) {
        scale = s;
        return this;
    }

    public Transform2D rotation(float degrees) {
        rotation = degrees;
        return this;
    }

    public Transform2D pivot(float px, float py) {
        pivotX = px;
        pivotY = py;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Transform2D t && t.x == x && t.y == y && t.scale == scale && t.rotation == rotation
                && t.pivotX == pivotX && t.pivotY == pivotY;
    }

    @Override
    public int hashCode() {
        return Objects.hash(x, y, scale, rotation, pivotX, pivotY);
    }
}
