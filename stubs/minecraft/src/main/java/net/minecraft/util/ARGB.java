// Stand-in for Minecraft's ARGB: packing and unpacking 0xAARRGGBB colours.
package net.minecraft.util;

public final class ARGB {
    private ARGB() {
    }

    public static int alpha(int color) {
        return color >>> 24;
    }

    public static int red(int color) {
        return color >> 16 & 0xFF;
    }

    public static int green(int color) {
        return color >> 8 & 0xFF;
    }

    public static int blue(int color) {
        return color & 0xFF;
    }

    public static int color(int alpha, int red, int green, int blue) {
        return (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
    }

    /**
     * Each channel is rounded to the nearest int after the multiply by 255, where Minecraft floors
     * it, so 0.5 gives 128 here (127.5 rounded) but 127 in the game.
     */
    public static int colorFromFloat(float alpha, float red, float green, float blue) {
        return color(Math.round(alpha * 255), Math.round(red * 255), Math.round(green * 255), Math.round(blue * 255));
    }

    public static int opaque(int color) {
        return color | 0xFF000000;
    }

    /** Channel by channel product, as a tint does. */
    public static int multiply(int a, int b) {
        return color(alpha(a) * alpha(b) / 255, red(a) * red(b) / 255, green(a) * green(b) / 255, blue(a) * blue(b) / 255);
    }

    public static int toABGR(int color) {
        return color & 0xFF00FF00 | (color & 0xFF0000) >> 16 | (color & 0xFF) << 16;
    }
}
