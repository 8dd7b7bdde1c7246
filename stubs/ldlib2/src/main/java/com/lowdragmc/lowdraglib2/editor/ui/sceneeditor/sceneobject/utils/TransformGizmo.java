// Stand-in for LDLib2's TransformGizmo (a mixin target): only the members this mod calls.
package com.lowdragmc.lowdraglib2.editor.ui.sceneeditor.sceneobject.utils;

import com.lowdragmc.lowdraglib2.client.utils.RenderUtils;
import com.lowdragmc.lowdraglib2.editor.ui.sceneeditor.sceneobject.SceneObject;
import com.lowdragmc.lowdraglib2.math.ITransform;
import com.lowdragmc.lowdraglib2.math.Ray;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/** The handles that move, rotate or scale a target transform. */
public class TransformGizmo extends SceneObject {
    public enum Mode { TRANSLATE, ROTATE, SCALE }

    public enum Space { LOCAL, GLOBAL }

    /** Coloured triangles drawn through everything. */
    public static final RenderType POSITION_COLOR_NO_DEPTH = RenderType.create("ldlib2_position_color_no_depth",
            RenderSetup.builder(RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
                    .withVertexShader("core/position_color")
                    .withFragmentShader("core/position_color")
                    .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
                    .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                    .withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, false))
                    .withLocation(Identifier.fromNamespaceAndPath("ldlib2", "pipeline/position_color_no_depth"))
                    .build()).createRenderSetup());

    private Mode mode = Mode.TRANSLATE;
    private Space space = Space.LOCAL;
    @Nullable private ITransform target;
    @Nullable private Runnable onUpdated;
    @Nullable private Ray dragStart;

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public Mode getMode() {
        return mode;
    }

    public void setSpace(Space space) {
        this.space = space;
    }

    public Space getSpace() {
        return space;
    }

    public void setTarget(@Nullable ITransform target, @Nullable Runnable onUpdated) {
        this.target = target;
        this.onUpdated = onUpdated;
        dragStart = null;
    }

    @Nullable
    public ITransform getTarget() {
        return target;
    }

    public void onMousePress(Ray ray) {
        if (target != null) dragStart = ray;
    }

    public boolean isDragging() {
        return dragStart != null;
    }

    /** Ends a translate drag: the target moves by how far the ray's end moved. */
    public void onMouseRelease(Ray ray) {
        if (dragStart == null || target == null) return;
        // In this stub, only a translate drag changes the target; a rotate or scale drag just ends
        // and leaves the target as it was, unlike the library's gizmo, which rotates or scales its
        // target in those modes.
        if (mode == Mode.TRANSLATE) {
            Vector3f moved = ray.endPos().sub(dragStart.endPos());
            target.position(target.position().add(moved));
            if (onUpdated != null) onUpdated.run();
        }
        dragStart = null;
    }

    /** Lays the translate handles into the frame's buffer; nothing reaches a screen. */
    protected void drawTranslate(RenderUtils.ImmediateDraw draw) {
        if (target != null) draw.getBuffer(POSITION_COLOR_NO_DEPTH);
    }
}
