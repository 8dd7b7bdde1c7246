/*
 * Splits gizmo drawing into two ImmediateDraw batches. getBuffer hands the no-depth line and
 * triangle types to a Tee that writes each vertex into both the front batch and the behind batch,
 * and passes every other type to the front batch alone. endBatch submits both batches; it flushes
 * behind before front, so the faded pass is drawn first and the full-alpha pass lands over it.
 */
package dev.pellatec.embersquesting.client.editor;

import com.lowdragmc.lowdraglib2.client.shader.LDLibRenderPipelines;
import com.lowdragmc.lowdraglib2.client.utils.RenderUtils;
import com.lowdragmc.lowdraglib2.editor.ui.sceneeditor.sceneobject.utils.TransformGizmo;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.LayeringTransform;
import net.minecraft.client.renderer.rendertype.OutputTarget;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/**
 * Draws gizmo lines and faces twice: once depth-tested at full alpha, and once
 * without depth testing at reduced alpha so the hidden parts stay faintly visible.
 */
final class GizmoBuffers {

    /**
     * Matched by identity or by its LDLib no-depth pipeline, so line types from elsewhere that use
     * that pipeline are split the same way.
     */
    static final RenderType NO_DEPTH_LINES = RenderType.create("eq_gizmo_lines_through",
            RenderSetup.builder(LDLibRenderPipelines.NO_DEPTH_LINES)
                    .setLayeringTransform(LayeringTransform.VIEW_OFFSET_Z_LAYERING)
                    .setOutputTarget(OutputTarget.ITEM_ENTITY_TARGET)
                    .createRenderSetup());

    /**
     * Front counterpart of TransformGizmo's no-depth filled type. It uses the POSITION_COLOR
     * format, so the same vertex calls fit both batches.
     */
    private static final RenderType TRIANGLES = RenderType.create("eq_gizmo_triangles",
            RenderSetup.builder(RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
                            .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
                            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                            .withLocation(Identifier.fromNamespaceAndPath("embersquesting", "pipeline/gizmo_triangles"))
                            .build())
                    .createRenderSetup());

    /**
     * Alpha factor for the behind copy: full alpha 255 becomes round(71.4) = 71.
     */
    private static final float BEHIND = 0.28f;

    private final RenderUtils.ImmediateDraw front = new RenderUtils.ImmediateDraw();
    private final RenderUtils.ImmediateDraw behind = new RenderUtils.ImmediateDraw();

    VertexConsumer getBuffer(RenderType type) {
        // Lines go to vanilla translucent lines in front and to the no-depth type behind.
        if (type == NO_DEPTH_LINES || type.pipeline() == LDLibRenderPipelines.NO_DEPTH_LINES) {
            return new Tee(front.getBuffer(RenderTypes.linesTranslucent()), behind.getBuffer(NO_DEPTH_LINES));
        }
        if (type == TransformGizmo.POSITION_COLOR_NO_DEPTH) {
            return new Tee(front.getBuffer(TRIANGLES), behind.getBuffer(TransformGizmo.POSITION_COLOR_NO_DEPTH));
        }
        return front.getBuffer(type);
    }

    void endBatch() {
        behind.flush();
        front.flush();
    }

    /** Delegation per VertexConsumer's contract; only setColor diverges. */
    private record Tee(VertexConsumer front, VertexConsumer behind) implements VertexConsumer {

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // Each forwarding method returns the Tee itself, so chained calls keep feeding both
            // consumers.
            front.addVertex(x, y, z);
            behind.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            front.setColor(r, g, b, a);
            // Only the behind copy is faded; the front copy keeps the caller's alpha.
            behind.setColor(r, g, b, Math.round(a * BEHIND));
            return this;
        }

        @Override
        public VertexConsumer setColor(int color) {
            // Unpacks ARGB, and >>> keeps alpha in 0 to 255. For example, 0x80FF0000 gives red
            // 255, green 0, blue 0, alpha 128, and the behind copy gets round(35.84) = 36.
            return setColor(color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF,
                    color >>> 24);
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            front.setUv(u, v);
            behind.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            front.setUv1(u, v);
            behind.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            front.setUv2(u, v);
            behind.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            front.setNormal(x, y, z);
            behind.setNormal(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            front.setLineWidth(width);
            behind.setLineWidth(width);
            return this;
        }
    }
}
