// Stand-in for Minecraft's LayeringTransform: how a render type offsets depth to layer over coplanar geometry.
package net.minecraft.client.renderer.rendertype;

public enum LayeringTransform {
    NO_LAYERING, VIEW_OFFSET_Z_LAYERING
}
