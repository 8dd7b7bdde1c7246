// Stand-in for blaze3d's VertexSorting: orders quads back to front by a distance function.
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = byDistance(0f, 0f, 0f);
    VertexSorting ORTHOGRAPHIC_Z = byDistance(v -> -v.z);

    /** Quad indices, farthest first, for the given quad centres. */
    int[] sort(Vector3f[] centers);

    static VertexSorting byDistance(float x, float y, float z) {
        return byDistance(v -> v.distanceSquared(x, y, z));
    }

    static VertexSorting byDistance(DistanceFunction distance) {
        return centers -> {
            Integer[] order = new Integer[centers.length];
            for (int i = 0; i < order.length; i++) order[i] = i;
            java.util.Arrays.sort(order, (a, b) -> Float.compare(distance.apply(centers[b]), distance.apply(centers[a])));
            return java.util.Arrays.stream(order).mapToInt(Integer::intValue).toArray();
        };
    }

    interface DistanceFunction {
        float apply(Vector3f vertex);
    }
}
