// Stand-in for LDLib2's SceneEditor: only the members this mod calls.
package com.lowdragmc.lowdraglib2.editor.ui.sceneeditor;

import com.lowdragmc.lowdraglib2.client.scene.SceneRenderContext;
import com.lowdragmc.lowdraglib2.editor.ui.sceneeditor.sceneobject.utils.TransformGizmo;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Scene;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.math.ITransform;
import com.lowdragmc.lowdraglib2.math.Ray;
import java.util.Optional;
import org.jetbrains.annotations.Nullable;

/** A scene with a top bar, a gizmo bar and a transform gizmo on a selected target. */
public class SceneEditor extends UIElement {
    /** The drag object of a gizmo drag. */
    public static final Object SCENE_OBJECT_DRAGGING = new Object();

    public final UIElement topBar = new UIElement();
    public final UIElement gizmoBar = new UIElement();
    public final Scene scene = new Scene();
    private final TransformGizmo transformGizmo = new TransformGizmo();
    @Nullable private Ray mouseRay;

    public SceneEditor() {
        transformGizmo.setScene(this);
        addChildren(topBar, scene, gizmoBar);
        scene.addEventListener("mouseDown", this::onMouseDown);
    }

    public TransformGizmo getTransformGizmo() {
        return transformGizmo;
    }

    public void setTransformGizmoMode(TransformGizmo.Mode mode) {
        transformGizmo.setMode(mode);
    }

    public void setTransformGizmoTarget(@Nullable ITransform target, @Nullable Runnable onUpdated) {
        transformGizmo.setTarget(target, onUpdated);
    }

    /** The ray under the mouse, once the scene has been hovered. */
    public Optional<Ray> getMouseRay() {
        return Optional.ofNullable(mouseRay);
    }

    public void setMouseRay(@Nullable Ray ray) {
        mouseRay = ray;
    }

    /** A press on the scene starts a gizmo drag when there is a target. */
    protected void onMouseDown(UIEvent event) {
        if (transformGizmo.getTarget() != null && mouseRay != null) {
            transformGizmo.onMousePress(mouseRay);
            startDrag(SCENE_OBJECT_DRAGGING, null);
        }
    }

    protected void renderAfterWorld(SceneRenderContext context) {
    }
}
