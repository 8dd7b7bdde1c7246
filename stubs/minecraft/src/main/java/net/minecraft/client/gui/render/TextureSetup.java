// Stand-in for Minecraft's TextureSetup: the textures and samplers a GUI element binds.
package net.minecraft.client.gui.render;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

public record TextureSetup(GpuTextureView texture0, GpuSampler sampler0) {
    private static final TextureSetup NONE = new TextureSetup(null, null);

    public static TextureSetup noTexture() { return NONE; }

    public static TextureSetup singleTexture(GpuTextureView texture, GpuSampler sampler) { return new TextureSetup(texture, sampler); }
}
