// Stand-in for Minecraft's RenderType: a named render setup.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexFormat;

public class RenderType {
    private final String name;
    private final RenderSetup state;

    private RenderType(String name, RenderSetup state) {
        this.name = name;
        this.state = state;
    }

    public static RenderType create(String name, RenderSetup setup) { return new RenderType(name, setup); }

    public RenderPipeline pipeline() { return state.pipeline; }
    public VertexFormat format() { return state.pipeline.getVertexFormat(); }
    public PrimitiveTopology primitiveTopology() { return state.pipeline.getPrimitiveTopology(); }
    public boolean sortOnUpload() { return state.sortOnUpload; }

    @Override
    public String toString() { return name; }
}
