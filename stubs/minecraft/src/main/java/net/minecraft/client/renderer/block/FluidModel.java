// Stand-in for Minecraft's per-fluid model: its sprites, and NeoForge's custom fluid renderer (none here).
package net.minecraft.client.renderer.block;

public class FluidModel {
    /** NeoForge's custom renderer; typed by the caller, since its type lives in the NeoForge stand-in. */
    public <R> R customRenderer() { return null; }
}
