// Stand-in for Minecraft's MissingTextureAtlasSprite: the 16x16 magenta and black checker.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.resources.Identifier;

public final class MissingTextureAtlasSprite {
    private static final Identifier LOCATION = Identifier.withDefaultNamespace("missingno");

    private MissingTextureAtlasSprite() {}

    public static Identifier getLocation() { return LOCATION; }

    static NativeImage image() {
        NativeImage image = new NativeImage(16, 16, false);
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++) image.setPixel(x, y, (x < 8) != (y < 8) ? 0xFFF800F8 : 0xFF000000);
        return image;
    }

    public static TextureAtlasSprite sprite() {
        return new TextureAtlasSprite(TextureAtlas.LOCATION_BLOCKS, new SpriteContents(LOCATION, image()));
    }

    static DynamicTexture texture() { return new DynamicTexture(LOCATION::toString, image()); }
}
