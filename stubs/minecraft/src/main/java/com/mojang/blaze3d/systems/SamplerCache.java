// Stand-in for blaze3d's SamplerCache: shared samplers by filter and address mode.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

public class SamplerCache {
    /**
     * A new sampler on each call, equal only by value; the real cache hands back one shared
     * object.
     */
    public GpuSampler getRepeat(FilterMode filter) { return new GpuSampler(filter, true); }
    public GpuSampler getClampToEdge(FilterMode filter) { return new GpuSampler(filter, false); }
}
