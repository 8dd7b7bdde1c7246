// Stand-in for Minecraft's GameRenderer: the main render target, the light setup and the GUI's picture-in-picture renderers; draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.textures.TextureFormat;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.fog.FogRenderer;

public class GameRenderer {
    private final Lighting lighting = new Lighting();
    private final FogRenderer fogRenderer = new FogRenderer();
    private final RenderTarget main = new TextureTarget("Main", 854, 480, true, TextureFormat.RGBA8);
    /** The GUI renderer's picture-in-picture renderers, by the render state class each draws. */
    public final Map<Class<?>, PictureInPictureRenderer<?>> pictureInPictureRenderers = new HashMap<>();

    public Lighting lighting() { return lighting; }
    public FogRenderer getFogRenderer() { return fogRenderer; }
    public RenderTarget mainRenderTarget() { return main; }
}
