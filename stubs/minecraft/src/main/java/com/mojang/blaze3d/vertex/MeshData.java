// Stand-in for blaze3d's MeshData: built vertices with their draw state; sorts quads for real.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.PrimitiveTopology;
import java.nio.ByteBuffer;
import org.joml.Vector3f;

public class MeshData implements AutoCloseable {
    private final ByteBufferBuilder.Result vertices;
    private final DrawState drawState;
    private ByteBufferBuilder.Result indices;

    public MeshData(ByteBufferBuilder.Result vertices, DrawState drawState) {
        this.vertices = vertices;
        this.drawState = drawState;
    }

    public ByteBuffer vertexBuffer() { return vertices.byteBuffer(); }
    public ByteBuffer indexBuffer() { return indices == null ? null : indices.byteBuffer(); }
    public DrawState drawState() { return drawState; }

    /** Orders the quads back to front and keeps the order as this mesh's index buffer. */
    public SortState sortQuads(ByteBufferBuilder buffer, VertexSorting sorting) {
        if (drawState.mode() != PrimitiveTopology.QUADS) return null;
        int stride = drawState.format().vertexSize();
        ByteBuffer data = vertexBuffer();
        Vector3f[] centers = new Vector3f[drawState.vertexCount() / 4];
        for (int q = 0; q < centers.length; q++) {
            Vector3f c = new Vector3f();
            for (int v = 0; v < 4; v++) {
                int at = (q * 4 + v) * stride;
                c.add(data.getFloat(at), data.getFloat(at + 4), data.getFloat(at + 8));
            }
            centers[q] = c.div(4f);
        }
        SortState state = new SortState(centers);
        indices = state.buildSortedIndexBuffer(buffer, sorting);
        return state;
    }

    @Override
    public void close() {
        vertices.close();
        if (indices != null) indices.close();
    }

    public record DrawState(VertexFormat format, int vertexCount, int indexCount, PrimitiveTopology mode) {
    }

    public record SortState(Vector3f[] centroids) {
        /** Two triangles (six int indices) per quad, in sorted order. */
        public ByteBufferBuilder.Result buildSortedIndexBuffer(ByteBufferBuilder buffer, VertexSorting sorting) {
            int[] order = sorting.sort(centroids);
            // Indices are always 4-byte ints, 24 bytes per quad, while Minecraft picks the
            // smallest index type that holds the vertex count.
            int at = (int) buffer.reserve(order.length * 24);
            for (int q : order) {
                for (int offset : new int[] {0, 1, 2, 2, 3, 0}) {
                    buffer.buffer().putInt(at, q * 4 + offset);
                    at += 4;
                }
            }
            return buffer.build();
        }
    }
}
