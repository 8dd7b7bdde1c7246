// Stand-in for Minecraft's PictureInPictureRenderer: renders a GUI state into its own texture (here, into nothing).
package net.minecraft.client.gui.render.pip;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

public abstract class PictureInPictureRenderer<T extends PictureInPictureRenderState> implements AutoCloseable {
    protected final MultiBufferSource.BufferSource bufferSource;

    protected PictureInPictureRenderer(MultiBufferSource.BufferSource bufferSource) { this.bufferSource = bufferSource; }

    public abstract Class<T> getRenderStateClass();

    protected abstract void renderToTexture(T state, PoseStack pose, SubmitNodeCollector collector);

    protected abstract String getTextureLabel();

    protected float getTranslateY(int textureHeight, int guiScale) { return textureHeight; }

    /** The GUI renderer's pass over a frame's state: its texture's pose, centred and scaled, then the draw, which lands nowhere. */
    public void prepare(T state, int guiScale) {
        int width = (state.x1() - state.x0()) * guiScale, height = (state.y1() - state.y0()) * guiScale;
        PoseStack pose = new PoseStack();
        pose.translate(width / 2.0F, getTranslateY(height, guiScale), 0.0F);
        float scale = guiScale * state.scale();
        pose.scale(scale, scale, -scale);
        // Submissions go to a collector that drops them, and no texture is made or drawn back into
        // the GUI; Minecraft renders into a texture sized to the state's area and then draws that
        // texture there.
        renderToTexture(state, pose, new SubmitNodeCollector() {
            @Override public void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer) {}
            @Override public void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean dropShadow,
                    Font.DisplayMode mode, int light, int color, int backgroundColor, int outlineColor) {}
        });
    }

    @Override
    public void close() {}
}
