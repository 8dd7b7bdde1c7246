package dev.pellatec.embersquesting.client.editor;

import com.lowdragmc.lowdraglib2.client.scene.SceneRenderContext;
import com.lowdragmc.lowdraglib2.editor.ui.sceneeditor.SceneEditor;
import com.lowdragmc.lowdraglib2.editor.ui.sceneeditor.sceneobject.utils.TransformGizmo;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.math.ITransform;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.pellatec.embersquesting.client.ui.QuestWindow;

import java.util.function.IntConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;

import org.jetbrains.annotations.Nullable;

/**
 * {@link SceneEditor} specialized as the cinematic editor's stage: the top bar and gizmo bar are
 * hidden, the transform gizmo translates in global space, and scene clicks are reported with
 * their button.
 */
public final class SceneStage extends SceneEditor {

    @Nullable
    private SceneGizmos gizmos;
    @Nullable
    private GizmoBuffers buffers;
    private int pressed = -1;
    private double downX;
    private double downY;

    public SceneStage() {
        topBar.setDisplay(false);
        gizmoBar.setDisplay(false);
        setTransformGizmoMode(TransformGizmo.Mode.TRANSLATE);
        getTransformGizmo().setSpace(TransformGizmo.Space.GLOBAL);
        // When a gizmo drag ends, release the gizmo with the live mouse ray.
        addEventListener("dragEnd", e -> {
            if (e.dragHandler.getDraggingObject() == SCENE_OBJECT_DRAGGING
                    && getTransformGizmo().isDragging()) {
                getMouseRay().ifPresent(getTransformGizmo()::onMouseRelease);
            }
        });
    }

    @Override
    protected void renderAfterWorld(final SceneRenderContext ctx) {
        // The buffers are made lazily on the first render, so gizmoBuffer() returns null until
        // then. endBatch runs every frame, after the base render and the gizmo render.
        if (this.buffers == null) {
            this.buffers = new GizmoBuffers();
        }
        super.renderAfterWorld(ctx);
        if (this.gizmos != null) {
            this.gizmos.render(this.buffers);
        }
        this.buffers.endBatch();
    }

    /** The gizmo vertex sink, or null before the first render. */
    @Nullable
    public VertexConsumer gizmoBuffer(final RenderType type) {
        return this.buffers == null ? null : this.buffers.getBuffer(type);
    }

    /** Fires with the button (0 or 1) when a press and release on the scene stay within four
     *  pixels of each other. */
    public void onClick(final IntConsumer clicked) {
        this.scene.addEventListener("mouseDown", e -> {
            final double[] at = QuestWindow.cursor();
            this.downX = at[0];
            this.downY = at[1];
            this.pressed = e.button;
        });
        this.scene.addEventListener("mouseUp", e -> {
            final double[] at = QuestWindow.cursor();
            // A click needs the same button on press and release, only left or right (buttons 0 or
            // 1), and movement within 4 pixels on each axis; pressed is reset afterwards so a
            // stray release does not fire.
            if (e.button == this.pressed && e.button < 2
                    && Math.abs(at[0] - this.downX) <= 4 && Math.abs(at[1] - this.downY) <= 4) {
                clicked.accept(e.button);
            }
            this.pressed = -1;
        });
    }

    void attach(final SceneGizmos gizmos) {
        this.gizmos = gizmos;
    }

    /** A fresh bind starts in translate mode. */
    @Override
    public void setTransformGizmoTarget(@Nullable final ITransform target, @Nullable final Runnable onUpdated) {
        super.setTransformGizmoTarget(target, onUpdated);
        if (target != null) {
            this.setTransformGizmoMode(TransformGizmo.Mode.TRANSLATE);
        }
    }

    /** Only the left button reaches the editor; a press on the scene itself may also pick a
     *  gizmo handle. */
    @Override
    protected void onMouseDown(final UIEvent event) {
        // Presses other than the left button never reach the base editor or the gizmo picking.
        if (event.button != 0) {
            return;
        }
        super.onMouseDown(event);
        if (this.gizmos != null && event.target == this.scene) {
            this.gizmos.pick(event);
        }
    }
}
