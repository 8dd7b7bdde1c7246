// Stand-in for Minecraft's DynamicTexture: a texture made from an image held in memory.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;
import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
    private final Supplier<String> label;
    private final NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage image) {
        this.label = label;
        this.pixels = image;
        upload();
    }

    public DynamicTexture(Supplier<String> label, int width, int height, boolean useCalloc) {
        this.label = label;
        this.pixels = new NativeImage(width, height, useCalloc);
    }

    /** Makes the GPU texture for the image, once. */
    public void upload() {
        if (texture != null) return;
        texture = new GpuTexture(label.get(), TextureFormat.RGBA8, pixels.getWidth(), pixels.getHeight());
        textureView = new GpuTextureView(texture);
    }
}
