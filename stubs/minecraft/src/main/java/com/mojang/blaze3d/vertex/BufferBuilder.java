// Stand-in for blaze3d's BufferBuilder: records vertex positions (other attributes are dropped) into a byte buffer.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.PrimitiveTopology;

public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder buffer;
    private final PrimitiveTopology mode;
    private final VertexFormat format;
    private int vertices;

    public BufferBuilder(ByteBufferBuilder buffer, PrimitiveTopology mode, VertexFormat format) {
        this.buffer = buffer;
        this.mode = mode;
        this.format = format;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        // Each vertex takes a whole format-sized slot, but only its first 12 bytes hold x, y, z;
        // Minecraft also fills colour, UV and normal and checks that none were left unset.
        int at = (int) buffer.reserve(format.vertexSize());
        buffer.buffer().putFloat(at, x).putFloat(at + 4, y).putFloat(at + 8, z);
        vertices++;
        return this;
    }

    /** The mesh of the vertices added, or null when none were. */
    public MeshData build() {
        ByteBufferBuilder.Result data = buffer.build();
        if (data == null) return null;
        int indices = mode == PrimitiveTopology.QUADS ? vertices / 4 * 6 : vertices;
        return new MeshData(data, new MeshData.DrawState(format, vertices, indices, mode));
    }

    @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) { return this; }
    @Override public VertexConsumer setColor(int argb) { return this; }
    @Override public VertexConsumer setUv(float u, float v) { return this; }
    @Override public VertexConsumer setUv1(int u, int v) { return this; }
    @Override public VertexConsumer setUv2(int u, int v) { return this; }
    @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
    @Override public VertexConsumer setLineWidth(float width) { return this; }
}
