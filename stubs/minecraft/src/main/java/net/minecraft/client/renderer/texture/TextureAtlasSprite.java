// Stand-in for Minecraft's TextureAtlasSprite: a sprite's place in its atlas.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.resources.Identifier;

public class TextureAtlasSprite {
    private final Identifier atlasLocation;
    private final SpriteContents contents;

    public TextureAtlasSprite(Identifier atlasLocation, SpriteContents contents) {
        this.atlasLocation = atlasLocation;
        this.contents = contents;
    }

    public Identifier atlasLocation() { return atlasLocation; }
    public SpriteContents contents() { return contents; }

    /** The stand-in atlas holds each sprite at full size, so UVs pass through unchanged. */
    public VertexConsumer wrap(VertexConsumer consumer) { return consumer; }
}
