// Stand-in for blaze3d's RenderTarget: a framebuffer's size and colour texture, in memory.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.TextureFormat;

public abstract class RenderTarget {
    public int width;
    public int height;
    protected GpuTexture colorTexture;

    protected RenderTarget(String label, int width, int height, TextureFormat format) {
        this.width = width;
        this.height = height;
        // No depth texture is made here, unlike Minecraft, which can add one.
        this.colorTexture = new GpuTexture(label, format, width, height);
    }

    public GpuTexture getColorTexture() { return colorTexture; }

    public void destroyBuffers() { colorTexture.close(); }
}
