// Stand-in for LDLib2's SpriteTexture: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.texture;

import net.minecraft.resources.Identifier;

/** An image file, or a sprite rectangle (in pixels) of it, tinted with an ARGB colour. */
public class SpriteTexture implements IGuiTexture {
    /**
     * Draws nothing in this stub; LDLib2 draws the image.
     */
    public final Identifier imageLocation;
    public int color = -1;
    public int spriteX, spriteY, spriteWidth, spriteHeight;

    protected SpriteTexture(Identifier imageLocation) {
        this.imageLocation = imageLocation;
    }

    public static SpriteTexture of(Identifier imageLocation) {
        return new SpriteTexture(imageLocation);
    }

    public static SpriteTexture of(String imageLocation) {
        return new SpriteTexture(Identifier.parse(imageLocation));
    }

    public SpriteTexture setSprite(int x, int y, int width, int height) {
        spriteX = x;
        spriteY = y;
        spriteWidth = width;
        spriteHeight = height;
        return this;
    }

    public SpriteTexture setColor(int color) {
        this.color = color;
        return this;
    }
}
