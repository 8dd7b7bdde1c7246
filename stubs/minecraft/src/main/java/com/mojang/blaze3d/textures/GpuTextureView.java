// Stand-in for blaze3d's GpuTextureView: a view of a texture as bound for sampling.
package com.mojang.blaze3d.textures;

public record GpuTextureView(GpuTexture texture) {
}
