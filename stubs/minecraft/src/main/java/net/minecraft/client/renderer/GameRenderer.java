// Stand-in for Minecraft's GameRenderer: main render target, light setup, picture-in-picture renderers and the frame; draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.textures.TextureFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.client.renderer.state.LevelRenderState;

public class GameRenderer {
    private final Lighting lighting = new Lighting();
    private final FogRenderer fogRenderer = new FogRenderer();
    /**
     * Fixed at 854 by 480; Minecraft sizes the main target to the window.
     */
    private final RenderTarget main = new TextureTarget("Main", 854, 480, true, TextureFormat.RGBA8);
    /** The GUI renderer's picture-in-picture renderers, by the render state class each draws. */
    public final Map<Class<?>, PictureInPictureRenderer<?>> pictureInPictureRenderers = new HashMap<>();
    /** What the loader patches into a frame, set by the host: its stage after the level is drawn, and after the open screen drew. */
    public Consumer<LevelRenderState> afterLevel = state -> {};
    public ScreenDrawn afterScreen = (screen, graphics, mouseX, mouseY, partialTick) -> {};
    /** How many frames drew the level, and the last frame's GUI pass (what the HUD and the screen put in it). */
    public int levelFrames;
    public GuiGraphicsExtractor gui;

    public interface ScreenDrawn {
        void drawn(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);
    }

    public Lighting lighting() { return lighting; }
    public FogRenderer getFogRenderer() { return fogRenderer; }
    public RenderTarget mainRenderTarget() { return main; }

    /** One frame: the level unless told not to, then the HUD over a level and the open screen, under the mouse. */
    public void render(DeltaTracker deltaTracker, boolean renderLevel) {
        Minecraft mc = Minecraft.getInstance();
        if (renderLevel && mc.level != null) renderLevel();
        Window window = mc.getWindow();
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        if (mc.level != null) mc.gui.render(graphics, deltaTracker);
        Screen screen = mc.gui.screen();
        if (screen != null) {
            int x = (int) (mc.mouseHandler.xpos() * window.getGuiScaledWidth() / window.getScreenWidth());
            int y = (int) (mc.mouseHandler.ypos() * window.getGuiScaledHeight() / window.getScreenHeight());
            float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
            screen.extractRenderState(graphics, x, y, partialTick);
            afterScreen.drawn(screen, graphics, x, y, partialTick);
        }
        gui = graphics;
    }

    /** The level, seen from the camera: nothing to draw, then the loader's after-level stage. */
    private void renderLevel() {
        levelFrames++;
        LevelRenderState state = new LevelRenderState();
        // Eye position only; Minecraft's camera also interpolates between ticks and moves back in
        // third person.
        state.cameraRenderState.pos = Minecraft.getInstance().getCameraEntity().getEyePosition();
        afterLevel.accept(state);
    }
}
