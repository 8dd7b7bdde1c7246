/*
 * Renders one item model into an offscreen picture-in-picture texture, turned about the vertical
 * axis by the angle in its render state. State carries the item, angle, screen box, scale and
 * optional scissor area. renderToTexture flips the axes, rotates, picks item lighting and submits
 * the item at full brightness with no overlay.
 */
package dev.pellatec.embersquesting.client.ui;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.jetbrains.annotations.Nullable;

public final class SpinRenderer extends PictureInPictureRenderer<SpinRenderer.State> {

    public SpinRenderer(MultiBufferSource.BufferSource bufferSource) {
        super(bufferSource);
    }

    @Override
    public Class<State> getRenderStateClass() {
        return State.class;
    }

    @Override
    protected float getTranslateY(int textureHeight, int guiScale) {
        // Half the texture height puts the item's origin midway up the texture instead of at an
        // edge.
        return textureHeight / 2.0F;
    }

    @Override
    protected void renderToTexture(State state, PoseStack poseStack, SubmitNodeCollector submitNodeCollector) {
        // Flipping Y maps model space (Y up) onto texture space (Y down); negating Z too keeps the
        // handedness, so faces are not mirrored.
        poseStack.scale(1.0F, -1.0F, -1.0F);
        // The angle is in degrees about positive Y, so 90 shows the item side-on.
        poseStack.mulPose(Axis.YP.rotationDegrees(state.angle));
        Minecraft.getInstance().gameRenderer.lighting()
                .setupFor(state.item.usesBlockLight() ? Lighting.Entry.ITEMS_3D : Lighting.Entry.ITEMS_FLAT);
        // 15728880 is full-bright packed light
        state.item.submit(poseStack, submitNodeCollector, 15728880, OverlayTexture.NO_OVERLAY, 0);
    }

    @Override
    protected String getTextureLabel() {
        return "embersquesting_spin";
    }

    public record State(ItemStackRenderState item, float angle, int x0, int y0, int x1, int y1, float scale,
                        @Nullable ScreenRectangle scissorArea, @Nullable ScreenRectangle bounds)
            implements PictureInPictureRenderState {

        State(ItemStackRenderState item, float angle, int x0, int y0, int x1, int y1, float scale,
              @Nullable ScreenRectangle scissorArea) {
            // Callers that pass no bounds get them derived from the box and the scissor area.
            this(item, angle, x0, y0, x1, y1, scale, scissorArea,
                    PictureInPictureRenderState.getBounds(x0, y0, x1, y1, scissorArea));
        }
    }
}
