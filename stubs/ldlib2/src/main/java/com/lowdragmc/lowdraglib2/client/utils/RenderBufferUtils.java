// Stand-in for LDLib2's RenderBufferUtils: only the members this mod calls.
package com.lowdragmc.lowdraglib2.client.utils;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import org.joml.Vector3f;

public final class RenderBufferUtils {
    private RenderBufferUtils() {
    }

    /** One line segment: two vertices with colour (0-1 floats), the line's normal and width. */
    public static void drawLine(PoseStack.Pose pose, VertexConsumer buffer, Vector3f from, Vector3f to,
            float r1, float g1, float b1, float a1, float r2, float g2, float b2, float a2, float width1, float width2) {
        Vector3f normal = new Vector3f(to).sub(from).normalize();
        buffer.addVertex(pose, from.x, from.y, from.z).setColor(c(r1), c(g1), c(b1), c(a1))
                .setNormal(pose, normal.x, normal.y, normal.z).setLineWidth(width1);
        buffer.addVertex(pose, to.x, to.y, to.z).setColor(c(r2), c(g2), c(b2), c(a2))
                .setNormal(pose, normal.x, normal.y, normal.z).setLineWidth(width2);
    }

    private static int c(float channel) {
        return Math.round(Math.clamp(channel, 0, 1) * 255);
    }
}
