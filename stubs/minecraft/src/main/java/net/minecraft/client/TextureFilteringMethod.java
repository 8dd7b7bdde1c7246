// Stand-in for Minecraft's TextureFilteringMethod option values.
package net.minecraft.client;

public enum TextureFilteringMethod {
    NONE, RGSS, ANISOTROPIC
}
