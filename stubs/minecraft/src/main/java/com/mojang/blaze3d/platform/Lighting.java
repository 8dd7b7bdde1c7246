// Stand-in for blaze3d's Lighting: which light setup the next draws use.
package com.mojang.blaze3d.platform;

public class Lighting {
    /** Two std140 vec3 light directions. */
    public static final int UBO_SIZE = 32;
    private Entry current;

    /**
     * Only records the entry; no light directions reach the shaders, unlike Minecraft.
     */
    public void setupFor(Entry entry) { current = entry; }
    /** The setup last asked for. */
    public Entry current() { return current; }

    public enum Entry { LEVEL, ITEMS_FLAT, ITEMS_3D, ENTITY_IN_UI, PLAYER_SKIN }
}
