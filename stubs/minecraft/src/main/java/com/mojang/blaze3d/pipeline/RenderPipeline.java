// Stand-in for blaze3d's RenderPipeline: keeps the settings a pipeline was built with.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class RenderPipeline {
    private final Builder settings;

    /**
     * The pipeline keeps the builder itself, so builder calls after build() still change it; the
     * game's pipeline copies its settings when built.
     */
    private RenderPipeline(Builder settings) { this.settings = settings; }

    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet s : snippets) builder.from(s.settings);
        return builder;
    }

    public VertexFormat getVertexFormat() { return settings.format; }
    public PrimitiveTopology getPrimitiveTopology() { return settings.topology; }

    /** Shared settings other pipelines start from. */
    public record Snippet(Builder settings) {
    }

    public static class Builder {
        Identifier location;
        VertexFormat format;
        PrimitiveTopology topology = PrimitiveTopology.QUADS;
        String vertexShader, fragmentShader;
        boolean cull = true;
        ColorTargetState color;
        DepthStencilState depth;
        final List<BindGroupLayout> layouts = new ArrayList<>();
        final Map<String, Object> defines = new HashMap<>();

        void from(Builder o) {
            if (o.location != null) location = o.location;
            if (o.format != null) format = o.format;
            // Topology and cull are copied even when unset, so a later snippet's defaults override
            // an earlier snippet's values; the game carries over only what a snippet set.
            topology = o.topology;
            if (o.vertexShader != null) vertexShader = o.vertexShader;
            if (o.fragmentShader != null) fragmentShader = o.fragmentShader;
            cull = o.cull;
            if (o.color != null) color = o.color;
            if (o.depth != null) depth = o.depth;
            layouts.addAll(o.layouts);
            defines.putAll(o.defines);
        }

        public Builder withLocation(Identifier location) { this.location = location; return this; }
        public Builder withVertexBinding(int index, VertexFormat format) { this.format = format; return this; }
        public Builder withPrimitiveTopology(PrimitiveTopology topology) { this.topology = topology; return this; }
        public Builder withVertexShader(String shader) { vertexShader = shader; return this; }
        public Builder withFragmentShader(String shader) { fragmentShader = shader; return this; }
        public Builder withCull(boolean cull) { this.cull = cull; return this; }
        public Builder withColorTargetState(ColorTargetState state) { color = state; return this; }
        public Builder withDepthStencilState(DepthStencilState state) { depth = state; return this; }
        public Builder withBindGroupLayout(BindGroupLayout layout) { layouts.add(layout); return this; }
        public Builder withShaderDefine(String name, float value) { defines.put(name, value); return this; }

        public RenderPipeline build() { return new RenderPipeline(this); }
        public Snippet buildSnippet() { return new Snippet(this); }
    }
}
