// Stand-in for blaze3d's VertexConsumer: the per-vertex calls; the transforming overloads are real maths.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);
    VertexConsumer setColor(int red, int green, int blue, int alpha);
    VertexConsumer setColor(int argb);
    VertexConsumer setUv(float u, float v);
    VertexConsumer setUv1(int u, int v);
    VertexConsumer setUv2(int u, int v);
    VertexConsumer setNormal(float x, float y, float z);
    VertexConsumer setLineWidth(float width);

    default VertexConsumer setColor(float red, float green, float blue, float alpha) {
        return setColor((int) (red * 255f), (int) (green * 255f), (int) (blue * 255f), (int) (alpha * 255f));
    }

    default VertexConsumer setOverlay(int overlay) { return setUv1(overlay & 0xFFFF, overlay >> 16 & 0xFFFF); }
    default VertexConsumer setLight(int light) { return setUv2(light & 0xFFFF, light >> 16 & 0xFFFF); }

    default VertexConsumer addVertex(Matrix4fc pose, float x, float y, float z) {
        Vector3f v = pose.transformPosition(x, y, z, new Vector3f());
        return addVertex(v.x, v.y, v.z);
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) { return addVertex(pose.pose(), x, y, z); }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f n = pose.normal().transform(x, y, z, new Vector3f()).normalize();
        return setNormal(n.x, n.y, n.z);
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, Vector3fc normal) { return setNormal(pose, normal.x(), normal.y(), normal.z()); }

    /** Emits the quad's four vertices with the instance's colour, light and overlay. */
    default void putBakedQuad(PoseStack.Pose pose, BakedQuad quad, QuadInstance instance) {
        for (int i = 0; i < 4; i++) {
            Vector3f p = quad.position(i);
            quadVertex(addVertex(pose, p.x, p.y, p.z), quad, i, instance);
        }
    }

    /** A block's quad, moved to the block's position. */
    default void putBlockBakedQuad(float x, float y, float z, BakedQuad quad, QuadInstance instance) {
        for (int i = 0; i < 4; i++) {
            Vector3f p = quad.position(i);
            quadVertex(addVertex(x + p.x, y + p.y, z + p.z), quad, i, instance);
        }
    }

    private static void quadVertex(VertexConsumer vertex, BakedQuad quad, int i, QuadInstance instance) {
        vertex.setColor(instance.color()).setUv(quad.u(i), quad.v(i))
                .setOverlay(instance.overlayCoords()).setLight(instance.lightCoords());
    }
}
