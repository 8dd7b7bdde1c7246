// Stand-in for Minecraft's DynamicUniforms: only the per-section values a scene renderer builds (named by a mixin).
package net.minecraft.client.renderer;

import org.joml.Matrix4fc;

public class DynamicUniforms {
    /** A terrain section's uniforms: its model-view matrix, block offset, visibility and texture size. */
    public record ChunkSectionInfo(Matrix4fc modelView, int x, int y, int z, float visibility, int textureWidth, int textureHeight) {
    }
}
