// Stand-in for blaze3d's PoseStack: a stack of model and normal matrices (real JOML maths).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionfc;

public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() { stack.push(new Pose(new Matrix4f(), new Matrix3f())); }

    public void pushPose() {
        Pose top = stack.peek();
        stack.push(new Pose(new Matrix4f(top.pose), new Matrix3f(top.normal)));
    }

    /**
     * Popping the base pose empties the stack here, so last() then gives null; Minecraft throws
     * instead.
     */
    public void popPose() { stack.pop(); }
    public Pose last() { return stack.peek(); }
    /** True when only the base pose is left. */
    public boolean isEmpty() { return stack.size() == 1; }

    public void translate(double x, double y, double z) { translate((float) x, (float) y, (float) z); }
    public void translate(float x, float y, float z) { last().pose.translate(x, y, z); }

    public void scale(float x, float y, float z) {
        Pose top = last();
        top.pose.scale(x, y, z);
        // Normals scale by the inverse; a uniform scale leaves them alone.
        if (x != y || y != z) top.normal.scale(1f / x, 1f / y, 1f / z);
        else if (x < 0) top.normal.scale(-1f);
    }

    public void mulPose(Quaternionfc rotation) {
        Pose top = last();
        top.pose.rotate(rotation);
        top.normal.rotate(rotation);
    }

    public void setIdentity() {
        last().pose.identity();
        last().normal.identity();
    }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() { return pose; }
        public Matrix3f normal() { return normal; }
    }
}
