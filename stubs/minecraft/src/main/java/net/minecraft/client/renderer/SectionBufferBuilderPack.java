// Stand-in for Minecraft's SectionBufferBuilderPack: per-layer buffers for meshing a chunk section.
package net.minecraft.client.renderer;

public class SectionBufferBuilderPack implements AutoCloseable {
    @Override
    public void close() {}
}
