// Stand-in for Minecraft's ChunkSectionLayer: the terrain layers a chunk section is meshed into.
package net.minecraft.client.renderer.chunk;

public enum ChunkSectionLayer {
    SOLID, CUTOUT, TRANSLUCENT, TRIPWIRE
}
