// Stand-in for LDLib2's GUIContext: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.rendering;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import java.util.ArrayDeque;
import java.util.Deque;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;
import org.joml.Vector4f;

/** One frame's drawing state: the game graphics, a 2D pose stack, tint and scissors. Draws nothing. */
public class GUIContext implements IGUIContext {
    /** A stack of 2D transforms; {@link #pose} is the current one. */
    public static class Pose {
        public Matrix3x2f pose = new Matrix3x2f();
        private final Deque<Matrix3x2f> stack = new ArrayDeque<>();

        public void pushPose() {
            stack.push(new Matrix3x2f(pose));
        }

        public void popPose() {
            pose = stack.pop();
        }

        public void translate(float x, float y) {
            pose.translate(x, y);
        }

        public void scale(float x, float y) {
            pose.scale(x, y);
        }
    }

    public final GuiGraphicsExtractor graphics;
    public final Pose pose = new Pose();
    public float mouseX, mouseY, localMouseX, localMouseY, partialTick;
    public int elementColor = -1;
    private final Deque<ScreenRectangle> scissors = new ArrayDeque<>();

    public GUIContext(GuiGraphicsExtractor graphics, float mouseX, float mouseY, float partialTick) {
        this.graphics = graphics;
        this.mouseX = localMouseX = mouseX;
        this.mouseY = localMouseY = mouseY;
        this.partialTick = partialTick;
    }

    public static GUIContext of(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        return new GUIContext(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public int getElementColor() {
        return elementColor;
    }

    @Override
    public void setElementColor(int color) {
        elementColor = color;
    }

    @Override
    public void resetElementColor() {
        elementColor = -1;
    }

    @Override
    public void enableScissor(float x, float y, float width, float height) {
        scissors.push(new ScreenRectangle((int) x, (int) y, (int) Math.ceil(width), (int) Math.ceil(height)));
    }

    @Override
    public void disableScissor() {
        scissors.poll();
    }

    /** The innermost active scissor, or null when none is. */
    @Nullable
    public ScreenRectangle peekScissor() {
        return scissors.peek();
    }

    @Override
    public void drawTexture(IGuiTexture texture, float x, float y, float width, float height) {
        texture.draw(this, x, y, width, height);
    }

    public void fillRoundedRect(float x, float y, float width, float height, Vector4f radius, int color) {
    }

    public void borderRoundedRect(float x, float y, float width, float height, Vector4f radius, float stroke, int color) {
    }

    public void addGuiElement(GuiElementRenderState element) {
    }

    public void addPicturesInPictureState(PictureInPictureRenderState state) {
        graphics.submitPictureInPictureRenderState(state);
    }
}
