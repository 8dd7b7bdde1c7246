package dev.pellatec.embersquesting.client;

import com.lowdragmc.lowdraglib2.client.utils.RenderUtils;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * A standalone immediate-mode vertex batch: one {@link BufferBuilder} per render type, whose
 * built mesh is drawn through {@code RenderUtils.drawMesh} when the batch ends.
 */
public final class ImmediateBuffers implements AutoCloseable {

    private final Map<RenderType, BufferBuilder> builders = new LinkedHashMap<>();
    private final Map<RenderType, ByteBufferBuilder> bytes = new HashMap<>();

    /** One-shot batch-and-draw: open a batch, hand its consumer to {@code emit}, then close
     *  (which issues the draw calls). */
    public static void draw(RenderType type, Consumer<VertexConsumer> emit) {
        try (var buffers = new ImmediateBuffers()) {
            emit.accept(buffers.getBuffer(type));
        }
    }

    public VertexConsumer getBuffer(RenderType type) {
        return builders.computeIfAbsent(type, t -> {
            // Each render type gets its own byte buffer, kept by type so it can be passed to the
            // quad sort and closed afterwards.
            ByteBufferBuilder buffer = new ByteBufferBuilder(1536);
            bytes.put(t, buffer);
            return new BufferBuilder(buffer, t.primitiveTopology(), t.format());
        });
    }

    public void endBatch() {
        try {
            // Draws run in first-request order because the builders map is a LinkedHashMap.
            builders.forEach((type, builder) -> {
                MeshData mesh = builder.build();
                // A builder that got no vertices yields no mesh; that type is skipped.
                if (mesh == null) {
                    return;
                }
                // Translucent types sort their quads by the current projection before drawing,
                // which needs the same byte buffer the mesh was built in.
                if (type.sortOnUpload()) {
                    mesh.sortQuads(bytes.get(type), RenderSystem.getProjectionType().vertexSorting());
                }
                RenderUtils.drawMesh(type, mesh);
            });
        } finally {
            builders.clear();
            bytes.values().forEach(ByteBufferBuilder::close);
            bytes.clear();
        }
    }

    @Override
    public void close() {
        endBatch();
    }
}
