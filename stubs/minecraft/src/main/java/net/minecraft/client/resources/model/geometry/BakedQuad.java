// Stand-in for Minecraft's BakedQuad: four positions with UVs, a facing and its material info.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import org.joml.Vector3f;

public record BakedQuad(Vector3f[] positions, float[] uvs, Direction direction, MaterialInfo materialInfo) {
    public Vector3f position(int vertex) { return positions[vertex]; }
    public float u(int vertex) { return uvs[vertex * 2]; }
    public float v(int vertex) { return uvs[vertex * 2 + 1]; }

    public record MaterialInfo(TextureAtlasSprite sprite, int tintIndex) {
        public boolean isTinted() { return tintIndex >= 0; }
    }
}
