// Stand-in for LDLib2's VanillaSpriteTexture: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.texture;

import net.minecraft.resources.Identifier;

/** A sprite of the game's GUI atlas, tinted with an ARGB colour. */
public class VanillaSpriteTexture implements IGuiTexture {
    /**
     * Draws nothing in this stub; LDLib2 draws the sprite.
     */
    public final Identifier sprite;
    private int color = -1;

    public VanillaSpriteTexture(Identifier sprite) {
        this.sprite = sprite;
    }

    public int getColor() {
        return color;
    }

    public VanillaSpriteTexture setColor(int color) {
        this.color = color;
        return this;
    }
}
