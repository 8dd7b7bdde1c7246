// Stand-in for Minecraft's AbstractTexture: a texture's GPU handle, view and sampler (all in memory).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

public abstract class AbstractTexture implements AutoCloseable {
    protected GpuTexture texture;
    protected GpuTextureView textureView;
    protected GpuSampler sampler = RenderSystem.getSamplerCache().getRepeat(FilterMode.NEAREST);

    public GpuTexture getTexture() { return texture; }
    public GpuTextureView getTextureView() { return textureView; }

    @Override
    public void close() {
        // The game also closes the view and clears both fields; this stub doesn't.
        if (texture != null) texture.close();
    }
}
