// Stand-in for Minecraft's RenderBuffers: the frame's buffer pools (named by mixin signatures only).
package net.minecraft.client.renderer;

public class RenderBuffers {
}
