// Stand-in for Minecraft's RenderTypes: the built-in render types the mod draws with.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class RenderTypes {
    /**
     * The entity pipeline here binds only position, texture and colour; the game's entity render
     * types use the full entity vertex format with overlay, light and normal.
     */
    private static final RenderPipeline ENTITY = RenderPipeline.builder(RenderPipelines.ENTITY_SNIPPET)
            .withLocation(Identifier.withDefaultNamespace("pipeline/entity"))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR).build();
    private static final RenderPipeline COLORED = RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
            .withLocation(Identifier.withDefaultNamespace("pipeline/debug_quads")).build();
    private static final RenderType LINES_TRANSLUCENT = RenderType.create("lines_translucent",
            RenderSetup.builder(RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
                    .withLocation(Identifier.withDefaultNamespace("pipeline/lines_translucent"))
                    .withPrimitiveTopology(PrimitiveTopology.LINES).build()).createRenderSetup());
    private static final RenderType DEBUG_QUADS = RenderType.create("debug_quads",
            RenderSetup.builder(COLORED).sortOnUpload().createRenderSetup());
    /**
     * The game draws text backgrounds with their own pipeline; this stub reuses the debug quad
     * pipeline.
     */
    private static final RenderType TEXT_BACKGROUND = RenderType.create("text_background",
            RenderSetup.builder(COLORED).useLightmap().createRenderSetup());
    private static final Map<String, RenderType> BY_TEXTURE = new HashMap<>();

    private RenderTypes() {}

    public static RenderType linesTranslucent() { return LINES_TRANSLUCENT; }
    public static RenderType debugQuads() { return DEBUG_QUADS; }
    public static RenderType textBackground() { return TEXT_BACKGROUND; }
    public static RenderType entityCutout(Identifier texture) { return entity("entity_cutout", texture, false); }
    public static RenderType entityTranslucentCullItemTarget(Identifier texture) { return entity("entity_translucent_cull_item_target", texture, true); }

    private static RenderType entity(String name, Identifier texture, boolean sort) {
        return BY_TEXTURE.computeIfAbsent(name + "/" + texture, key -> {
            RenderSetup.Builder setup = RenderSetup.builder(ENTITY).withTexture("Sampler0", texture).useLightmap().useOverlay();
            return RenderType.create(name, (sort ? setup.sortOnUpload() : setup).createRenderSetup());
        });
    }
}
