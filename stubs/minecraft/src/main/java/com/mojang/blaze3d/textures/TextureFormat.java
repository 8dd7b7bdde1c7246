// Stand-in for blaze3d's TextureFormat: a texture's pixel format.
package com.mojang.blaze3d.textures;

public enum TextureFormat {
    RGBA8, RED8, RED8I, DEPTH32
}
