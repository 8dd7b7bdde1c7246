// Stand-in for LDLib2's GuiTextureGroup: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.texture;

import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;

/** Textures drawn over each other, first at the bottom. */
public class GuiTextureGroup implements IGuiTexture {
    private final IGuiTexture[] textures;

    public GuiTextureGroup(IGuiTexture... textures) {
        this.textures = textures;
    }

    public static GuiTextureGroup of(IGuiTexture... textures) {
        return new GuiTextureGroup(textures);
    }

    public IGuiTexture[] getTextures() {
        return textures;
    }

    @Override
    public void draw(GUIContext context, float x, float y, float width, float height) {
        for (IGuiTexture texture : textures) texture.draw(context, x, y, width, height);
    }
}
