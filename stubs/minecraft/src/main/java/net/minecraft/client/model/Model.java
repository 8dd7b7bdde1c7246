// Stand-in for Minecraft's Model: an entity or block model posed from a render state; no geometry in the stand-in.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public abstract class Model<S> {
    public void setupAnim(S state) {}

    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {}
}
