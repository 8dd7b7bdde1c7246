// Stand-in for Minecraft's RenderSetup: a render type's pipeline, textures and options.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class RenderSetup {
    final RenderPipeline pipeline;
    final Map<String, TextureBinding> textures;
    final boolean useLightmap, useOverlay, sortOnUpload;
    final LayeringTransform layeringTransform;
    final OutputTarget outputTarget;

    private RenderSetup(Builder b) {
        pipeline = b.pipeline;
        textures = Map.copyOf(b.textures);
        useLightmap = b.useLightmap;
        useOverlay = b.useOverlay;
        sortOnUpload = b.sortOnUpload;
        layeringTransform = b.layeringTransform;
        outputTarget = b.outputTarget;
    }

    public static Builder builder(RenderPipeline pipeline) { return new Builder(pipeline); }

    public record TextureBinding(Identifier location) {
    }

    public static class Builder {
        private final RenderPipeline pipeline;
        private final Map<String, TextureBinding> textures = new HashMap<>();
        private boolean useLightmap, useOverlay, sortOnUpload;
        private LayeringTransform layeringTransform = LayeringTransform.NO_LAYERING;
        private OutputTarget outputTarget = OutputTarget.MAIN_TARGET;

        Builder(RenderPipeline pipeline) { this.pipeline = pipeline; }

        public Builder withTexture(String sampler, Identifier texture) {
            textures.put(sampler, new TextureBinding(texture));
            return this;
        }

        public Builder useLightmap() { useLightmap = true; return this; }
        public Builder useOverlay() { useOverlay = true; return this; }
        public Builder sortOnUpload() { sortOnUpload = true; return this; }
        public Builder setLayeringTransform(LayeringTransform transform) { layeringTransform = transform; return this; }
        public Builder setOutputTarget(OutputTarget target) { outputTarget = target; return this; }
        public RenderSetup createRenderSetup() { return new RenderSetup(this); }
    }
}
