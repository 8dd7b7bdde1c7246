/*
 * Adapts a single point to the gizmo's ITransform. Rotation and scale are always identity, and
 * their setters do nothing. position() reports the stored point, shifted by half a block in block
 * mode. position(Vector3f) snaps the dragged point and calls moved only when the snapped point
 * differs. set replaces the point without calling moved.
 */
package dev.pellatec.embersquesting.client.editor;

import com.lowdragmc.lowdraglib2.math.ITransform;

import java.util.function.Consumer;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Position-only transform; in block mode the handle sits at the block's center. */
public final class GizmoTarget implements ITransform {

    private final boolean block;
    private final Consumer<Vec3> moved;
    private Vec3 at;

    public GizmoTarget(Vec3 at, boolean block, Consumer<Vec3> moved) {
        this.block = block;
        this.moved = moved;
        this.at = at;
    }

    public void set(Vec3 at) {
        this.at = at;
    }

    Vec3 at() {
        return at;
    }

    boolean block() {
        return block;
    }

    /** Block targets snap to whole blocks, others to a sixteenth of a block. */
    private Vec3 snap(org.joml.Vector3f v) {
        // The handle sits half a block up, so dragging it to 7.5 floors back to 7, the block it
        // started in.
        if (block) return new Vec3(Math.floor(v.x), Math.floor(v.y), Math.floor(v.z));
        // For example, 1.27 becomes round(20.32) / 16 = 1.25.
        return new Vec3(Math.round(v.x * 16) / 16.0, Math.round(v.y * 16) / 16.0,
                Math.round(v.z * 16) / 16.0);
    }

    @Override
    public org.joml.Vector3f localPosition() {
        // With no parent, local and world position are the same.
        return position();
    }

    @Override
    public org.joml.Quaternionf localRotation() {
        return new org.joml.Quaternionf();
    }

    @Override
    public org.joml.Vector3f localScale() {
        return new org.joml.Vector3f(1);
    }

    @Override
    public void localPosition(org.joml.Vector3f localPosition) {
        position(localPosition);
    }

    @Override
    public void localRotation(org.joml.Quaternionf localRotation) {
    }

    @Override
    public void localScale(org.joml.Vector3f localScale) {
    }

    @Override
    public org.joml.Vector3f position() {
        org.joml.Vector3f v = new org.joml.Vector3f((float) at.x, (float) at.y, (float) at.z);
        return block ? v.add(0.5f, 0.5f, 0.5f) : v;
    }

    @Override
    public org.joml.Quaternionf rotation() {
        return new org.joml.Quaternionf();
    }

    @Override
    public void position(org.joml.Vector3f position) {
        Vec3 next = snap(position);
        // Drags that stay within one snapped cell therefore report nothing.
        if (next.equals(at)) return;
        at = next;
        moved.accept(next);
    }

    @Override
    public void rotation(org.joml.Quaternionf rotation) {
    }
}
