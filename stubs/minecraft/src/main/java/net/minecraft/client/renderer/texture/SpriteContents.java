// Stand-in for Minecraft's SpriteContents: a sprite's name, size and original image.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.resources.Identifier;

public class SpriteContents {
    private final Identifier name;
    private final NativeImage originalImage;

    public SpriteContents(Identifier name, NativeImage image) {
        this.name = name;
        this.originalImage = image;
    }

    public Identifier name() { return name; }
    public int width() { return originalImage.getWidth(); }
    public int height() { return originalImage.getHeight(); }
}
