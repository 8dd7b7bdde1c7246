// Stand-in for blaze3d's VertexFormat: the named elements of a vertex and its size in bytes.
package com.mojang.blaze3d.vertex;

public record VertexFormat(String name, int vertexSize) {
}
