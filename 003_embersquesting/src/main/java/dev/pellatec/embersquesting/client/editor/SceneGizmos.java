package dev.pellatec.embersquesting.client.editor;

import com.lowdragmc.lowdraglib2.client.utils.RenderBufferUtils;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.math.Ray;
import com.lowdragmc.lowdraglib2.math.Transform;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.pellatec.embersquesting.client.content.SceneView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Viewport-drawn overlays for the scene editor. The stage's transform gizmo does the
 * dragging; this class feeds it a target for the selected handle, draws the other handles
 * and the paths, and reports picks, moves and drops through its callbacks.
 */
public final class SceneGizmos {

    /** A drawn marker for one component occurrence. */
    public record Handle(String id, Vec3 at, boolean block, int color) {}

    private record Path(List<Vec3> points, int color) {}

    private static final double MARK = 0.15;
    private static final int PATH_STEP = 2;

    private final SceneStage stage;
    private final SceneView view;

    private List<Handle> handles = List.of();
    private final List<Path> paths = new ArrayList<>();
    private final List<Path> sampled = new ArrayList<>();
    private boolean resample = true;

    @Nullable private String selected;
    @Nullable private GizmoTarget target;
    @Nullable private Vec3 grabbed; // position captured when a drag starts

    private boolean paused;

    private Consumer<String> picked = id -> {};
    private BiConsumer<String, Vec3> moved = (id, at) -> {};
    private BiConsumer<String, Vec3> dropped = (id, at) -> {};

    public SceneGizmos(SceneStage stage, SceneView view) {
        this.stage = stage;
        this.view = view;
        stage.attach(this);
    }

    /**
     * Replace the drawn components. Moves the gizmo to the selected handle's new position
     * and drops the selection if its handle has gone.
     */
    public void handles(List<Handle> parsed) {
        // The list is copied so later changes by the caller cannot alter what is drawn or picked;
        // paths are cleared because callers re-register them after each parse.
        handles = List.copyOf(parsed);
        paths.clear();
        resample = true;
        if (selected == null) return;
        var handle = handle(selected);
        if (handle == null) {
            select(null);
        } else if (target != null && !stage.getTransformGizmo().isDragging()) {
            // never yank the gizmo out from under a live drag
            target.set(handle.at());
        }
    }

    /** Select a handle by id, or null to clear. No-op when unchanged. */
    public void select(@Nullable String id) {
        // Re-selecting the current handle would rebuild the target and drop any captured drag
        // start, so it returns early only while a target exists.
        if (id != null && id.equals(selected) && target != null) return;
        var handle = id == null ? null : handle(id);
        // Any selection change forgets the drag start, so a drop is never reported for a handle
        // that is no longer selected.
        grabbed = null;
        if (handle == null) {
            selected = null;
            target = null;
            stage.setTransformGizmoTarget((Transform) null, (Runnable) null);
            return;
        }
        selected = handle.id();
        // The callback captures this handle's id, so live moves report the id selected at this
        // point even if the selection later changes.
        target = new GizmoTarget(handle.at(), handle.block(), at -> moved.accept(handle.id(), at));
        stage.setTransformGizmoTarget(target, null);
    }

    /** Register an extra path to draw. */
    public void path(List<Vec3> parsed, int color) {
        paths.add(new Path(List.copyOf(parsed), color));
    }

    /** While paused, clicks don't pick handles. */
    public void paused(boolean isPaused) {
        paused = isPaused;
    }

    public void onPick(Consumer<String> onPick) {
        this.picked = onPick;
    }

    /** Fires live while the selected handle is dragged. */
    public void onMove(BiConsumer<String, Vec3> onMove) {
        this.moved = onMove;
    }

    /** Fires once when a drag ends with the handle moved. */
    public void onDrop(BiConsumer<String, Vec3> onDrop) {
        this.dropped = onDrop;
    }

    @Nullable
    private Handle handle(String id) {
        for (var handle : handles) if (handle.id().equals(id)) return handle;
        return null;
    }

    /** Block handles sit at the centre of their cell, others at their own position. */
    private static Vec3 center(Handle h) {
        return h.block() ? h.at().add(0.5, 0.5, 0.5) : h.at();
    }

    // ─── interaction ───────────────────────────────────────────────────────────

    /** Clicking a handle selects it; otherwise the event is left alone. */
    void pick(UIEvent event) {
        if (stage.getTransformGizmo().isDragging()) {
            // A press while the gizmo is already dragging records where the drag began; render
            // compares against it once the drag ends. This holds while paused too, since the
            // gizmo still drags then.
            grabbed = target == null ? null : target.at();
            return;
        }
        if (paused) return;
        var mouse = stage.getMouseRay();
        if (mouse.isEmpty()) return;
        var start = mouse.get().startPos();
        var dir = mouse.get().getDirection();
        Handle best = null;
        double bestDist = Double.MAX_VALUE;
        for (var handle : handles) {
            // Skipping the selected handle lets clicks on the gizmo reach the gizmo instead of
            // reselecting.
            if (handle.id().equals(selected)) continue; // the gizmo owns the selected one
            var c = center(handle);
            // +1: reach a little past the marker's centre
            var ray = Ray.create(start, new Vector3f(dir),
                    start.distance((float) c.x, (float) c.y, (float) c.z) + 1);
            // Each marker is a cube reaching MARK past its centre on every side, 0.3 blocks wide
            // in all, matching what render draws.
            var result = ray.clip(Shapes.create(new AABB(c, c).inflate(MARK)));
            if (result == null) continue;
            // Squared distance is enough for picking the nearest hit, since only the order
            // matters.
            double dist = result.getLocation().distanceToSqr(start.x, start.y, start.z);
            if (dist < bestDist) {
                bestDist = dist;
                best = handle;
            }
        }
        if (best == null) return;
        // Propagation is stopped only on a hit, so misses still reach the stage.
        event.stopPropagation();
        select(best.id());
        picked.accept(best.id());
    }

    /** Per frame: commit a finished drag, then draw paths and handles. */
    void render(GizmoBuffers buffers) {
        var dragging = stage.getTransformGizmo().isDragging();
        // The drop is committed here, on the first frame after dragging stops, because pick only
        // sees the press; a drag that ends where it began fires nothing.
        if (!dragging && grabbed != null && target != null && selected != null) {
            if (!grabbed.equals(target.at())) dropped.accept(selected, target.at());
            grabbed = null;
        }
        // Sampling is deferred to render so several handle updates in one frame sample only once.
        if (resample) {
            sample();
            resample = false;
        }

        var lines = buffers.getBuffer(GizmoBuffers.NO_DEPTH_LINES);
        var pose = new PoseStack();
        for (var path : sampled) polyline(pose, lines, path);
        for (var path : paths) polyline(pose, lines, path);
        for (var handle : handles) {
            if (handle.id().equals(selected)) continue; // the transform gizmo draws it
            var c = center(handle);
            box(pose, lines, new AABB(c, c).inflate(MARK), handle.color(), 1f);
        }

        // outline the dragged block cell
        if (dragging && target != null && target.block()) {
            var at = target.at();
            // The slight inflate keeps the outline from lying flush with the block faces.
            box(pose, lines, new AABB(at, at.add(1, 1, 1)).inflate(0.002), 0xFFFFFF, 0.8f);
        }
    }

    /** Samples the camera and puppet paths over {@link SceneView#duration()}. */
    private void sample() {
        sampled.clear();
        int duration = view.duration();
        var camera = first("camera:");
        if (camera != null && duration > 0) {
            var points = new ArrayList<Vec3>();
            // Sampling every PATH_STEP ticks from 0 up to duration inclusive; with duration 5 the
            // ticks are 0, 2, 4.
            for (int t = 0; t <= duration; t += PATH_STEP) points.add(view.sampledCamera(t).center());
            sampled.add(new Path(points, camera.color()));
        }
        var puppet = first("puppet:");
        if (puppet != null && duration > 0) {
            // gaps split the path instead of being bridged
            var points = new ArrayList<Vec3>();
            for (int t = 0; t <= duration; t += PATH_STEP) {
                var p = view.sampledPuppet(t);
                if (p.isPresent()) points.add(p.get());
                else if (!points.isEmpty()) {
                    sampled.add(new Path(points, puppet.color()));
                    points = new ArrayList<>();
                }
            }
            // The final segment is added even when empty; polyline draws nothing for fewer than
            // two points.
            sampled.add(new Path(points, puppet.color()));
        }
    }

    @Nullable
    private Handle first(String prefix) {
        for (var handle : handles) if (handle.id().startsWith(prefix)) return handle;
        return null;
    }

    /** Draws the path's segments, skipping zero-length ones. */
    private static void polyline(PoseStack pose, VertexConsumer lines, Path path) {
        // Only the RGB bits are read; alpha is fixed at 0.7 for every path.
        float r = (path.color() >> 16 & 0xFF) / 255f;
        float g = (path.color() >> 8 & 0xFF) / 255f;
        float b = (path.color() & 0xFF) / 255f;
        for (int i = 1; i < path.points().size(); i++) {
            var from = path.points().get(i - 1);
            var to = path.points().get(i);
            // Zero-length segments are skipped, since their direction cannot be normalised.
            if (from.distanceToSqr(to) < 1e-8) continue;
            RenderBufferUtils.drawLine(pose.last(), lines,
                    from.toVector3f(), to.toVector3f(), r, g, b, 0.7f, r, g, b, 0.7f, 3f, 3f);
        }
    }

    /** Draws the box's edges as lines, each normal pointing along its edge. */
    private static void box(PoseStack pose, VertexConsumer lines, AABB box, int color, float alpha) {
        // Alpha 0.8 becomes 204 in the top byte, and any alpha bits in color are masked off.
        int argb = (Math.round(alpha * 255) << 24) | (color & 0xFFFFFF);
        var last = pose.last();
        Shapes.create(box).forAllEdges((x1, y1, z1, x2, y2, z2) -> {
            var normal = new Vector3f((float) (x2 - x1), (float) (y2 - y1), (float) (z2 - z1)).normalize();
            lines.addVertex(last, (float) x1, (float) y1, (float) z1).setColor(argb)
                    .setNormal(last, normal).setLineWidth(3f);
            lines.addVertex(last, (float) x2, (float) y2, (float) z2).setColor(argb)
                    .setNormal(last, normal).setLineWidth(3f);
        });
    }
}
