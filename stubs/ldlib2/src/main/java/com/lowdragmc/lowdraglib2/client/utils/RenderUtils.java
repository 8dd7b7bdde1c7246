// Stand-in for LDLib2's RenderUtils: only the members this mod calls.
package com.lowdragmc.lowdraglib2.client.utils;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.client.renderer.rendertype.RenderType;

public final class RenderUtils {
    /** The render type of every mesh drawn, in order; kept for a look at what a frame drew. */
    public static final List<String> drawn = new ArrayList<>();

    private RenderUtils() {
    }

    /** Vertex buffers per render type, built into meshes on flush; nothing is drawn. */
    public static class ImmediateDraw {
        private final Map<RenderType, BufferBuilder> buffers = new LinkedHashMap<>();

        public VertexConsumer getBuffer(RenderType type) {
            return buffers.computeIfAbsent(type,
                    t -> new BufferBuilder(new ByteBufferBuilder(256), t.primitiveTopology(), t.format()));
        }

        public void flush() {
            buffers.forEach((type, buffer) -> {
                MeshData mesh = buffer.build();
                if (mesh != null) drawMesh(type, mesh);
            });
            buffers.clear();
        }
    }

    /** Draws a built mesh with the render type, then frees it; only its render type is kept. */
    public static void drawMesh(RenderType type, MeshData mesh) {
        drawn.add(type.toString());
        mesh.close();
    }

    /** Fills one buffer of the render type and draws it at once. */
    public static void drawImmediate(RenderType type, Consumer<VertexConsumer> fill) {
        var draw = new ImmediateDraw();
        fill.accept(draw.getBuffer(type));
        draw.flush();
    }
}
