// Stand-in for blaze3d's GpuSampler: filter and address mode used to sample a texture.
package com.mojang.blaze3d.textures;

public record GpuSampler(FilterMode filter, boolean repeat) {
}
