// Stand-in for Minecraft's GuiGraphicsExtractor (this version's GuiGraphics): keeps the GUI pose, size, tooltip, texts and
// picture-in-picture areas; draws nothing.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class GuiGraphicsExtractor {
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final int width, height;
    private List<Component> tooltip;
    /** The texts written this frame, where they were written. */
    public final List<Text> texts = new ArrayList<>();
    /** The areas handed to picture-in-picture renderers this frame. */
    public final List<PictureInPictureRenderState> pictures = new ArrayList<>();

    public record Text(String text, int x, int y) {}

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Matrix3x2fStack pose() { return pose; }
    public int guiWidth() { return width; }
    public int guiHeight() { return height; }

    /** Starts a new layer drawn over everything before it. */
    public void nextStratum() {}

    public void fill(int x0, int y0, int x1, int y1, int color) {}

    public void fillGradient(int x0, int y0, int x1, int y1, int colorTop, int colorBottom) {}

    public void outline(int x, int y, int width, int height, int color) {}

    public void text(Font font, String text, int x, int y, int color, boolean shadow) { texts.add(new Text(text, x, y)); }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) { text(font, text.getString(), x, y, color, shadow); }

    /**
     * Unlike the String and Component overloads, this one adds nothing to texts, so text drawn as
     * a character sequence is never seen there.
     */
    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {}

    public void item(ItemStack stack, int x, int y) {}

    public void itemDecorations(Font font, ItemStack stack, int x, int y) {}

    public void entity(EntityRenderState state, float scale, Vector3f translation, Quaternionf rotation,
            Quaternionf cameraOrientation, int x0, int y0, int x1, int y1) {}

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {}

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight) {}

    public void submitPictureInPictureRenderState(PictureInPictureRenderState state) { pictures.add(state); }

    /**
     * Only the lines are kept, and nothing draws them; the font and position are ignored, while
     * Minecraft draws the tooltip near x, y after the rest of the frame.
     */
    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) { tooltip = lines; }
}
