// Stand-in for LDLib2's ITextureSize: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.texture;

/** Reports the pixel size of a game texture (LDLib2 adds it to Minecraft's textures). */
public interface ITextureSize {
    int ldlib2$getImageWidth();

    int ldlib2$getImageHeight();
}
