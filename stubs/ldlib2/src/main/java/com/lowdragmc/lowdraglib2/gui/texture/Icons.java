// Stand-in for LDLib2's Icons: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.texture;

public final class Icons {
    public static final IGuiTexture WINDOW_MINIMIZE = icon("ldlib2", "window_minimize");
    public static final IGuiTexture WINDOW_MAXIMIZE = icon("ldlib2", "window_maximize");

    private Icons() {
    }

    /** The icon image {@code namespace:textures/gui/icon/name.png}. */
    public static IGuiTexture icon(String namespace, String name) {
        return SpriteTexture.of(namespace + ":textures/gui/icon/" + name + ".png");
    }
}
