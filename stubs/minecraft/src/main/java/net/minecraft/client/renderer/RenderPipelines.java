// Stand-in for Minecraft's RenderPipelines: the built-in pipelines and snippets the mod builds on.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import net.minecraft.resources.Identifier;

public final class RenderPipelines {
    public static final RenderPipeline.Snippet GLOBALS_SNIPPET = RenderPipeline.builder().buildSnippet();
    public static final RenderPipeline.Snippet ENTITY_SNIPPET = RenderPipeline.builder(GLOBALS_SNIPPET)
            .withVertexShader("core/entity").withFragmentShader("core/entity").buildSnippet();
    public static final RenderPipeline.Snippet DEBUG_FILLED_SNIPPET = RenderPipeline.builder(GLOBALS_SNIPPET)
            .withVertexShader("core/position_color").withFragmentShader("core/position_color")
            .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR).buildSnippet();
    /**
     * Only location, vertex format and quad topology are set here; Minecraft's GUI pipelines also
     * carry blending settings.
     */
    public static final RenderPipeline GUI = RenderPipeline.builder(GLOBALS_SNIPPET)
            .withLocation(Identifier.withDefaultNamespace("pipeline/gui"))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR).withPrimitiveTopology(PrimitiveTopology.QUADS).build();
    public static final RenderPipeline GUI_TEXTURED = RenderPipeline.builder(GLOBALS_SNIPPET)
            .withLocation(Identifier.withDefaultNamespace("pipeline/gui_textured"))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR).withPrimitiveTopology(PrimitiveTopology.QUADS).build();

    private RenderPipelines() {}
}
