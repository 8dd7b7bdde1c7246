// Stand-in for blaze3d's TextureTarget: an off-screen render target.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.textures.TextureFormat;

public class TextureTarget extends RenderTarget {
    /**
     * useDepth is ignored and no depth texture is made, whereas Minecraft's target makes one when
     * asked.
     */
    public TextureTarget(String label, int width, int height, boolean useDepth, TextureFormat format) {
        super(label, width, height, format);
    }
}
