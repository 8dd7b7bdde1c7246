// Stand-in for Minecraft's MultiBufferSource: a vertex buffer per render type; the stand-in drops the vertices.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.rendertype.RenderType;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        private final ByteBufferBuilder bytes = new ByteBufferBuilder(1536);
        private final Map<RenderType, BufferBuilder> builders = new HashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return builders.computeIfAbsent(type, t -> new BufferBuilder(bytes, t.primitiveTopology(), t.format()));
        }

        /** Ends every open batch; with no GPU, the built meshes are released at once. */
        public void endBatch() {
            builders.values().forEach(builder -> {
                var mesh = builder.build();
                if (mesh != null) mesh.close();
            });
            builders.clear();
        }
    }
}
