// Stand-in for blaze3d's ProjectionType: perspective or orthographic, and how each sorts translucent quads.
package com.mojang.blaze3d;

import com.mojang.blaze3d.vertex.VertexSorting;

public enum ProjectionType {
    PERSPECTIVE(VertexSorting.DISTANCE_TO_ORIGIN), ORTHOGRAPHIC(VertexSorting.ORTHOGRAPHIC_Z);

    private final VertexSorting sorting;

    ProjectionType(VertexSorting sorting) { this.sorting = sorting; }

    public VertexSorting vertexSorting() { return sorting; }
}
