// Stand-in for Minecraft's MapColor: a block's colour on maps.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor COLOR_ORANGE = new MapColor(15, 0xD87F33);
    public static final MapColor COLOR_BLACK = new MapColor(29, 0x191919);
    public final int id, col;

    private MapColor(int id, int col) { this.id = id; this.col = col; }
}
