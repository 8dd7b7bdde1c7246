// Stand-in for LDLib2's ColorUtils: only the members this mod calls.
package com.lowdragmc.lowdraglib2.utils;

/** ARGB colour arithmetic. */
public final class ColorUtils {
    private ColorUtils() {
    }

    public static int alpha(int argb) { return argb >>> 24; }
    public static int red(int argb) { return argb >> 16 & 0xFF; }
    public static int green(int argb) { return argb >> 8 & 0xFF; }
    public static int blue(int argb) { return argb & 0xFF; }

    /** Channel-wise product of two ARGB colours. */
    public static int mulColor(int a, int b) {
        return (alpha(a) * alpha(b) / 255) << 24 | (red(a) * red(b) / 255) << 16
                | (green(a) * green(b) / 255) << 8 | blue(a) * blue(b) / 255;
    }

    /** {@code #rgb}, {@code #rrggbb} or {@code #aarrggbb} (the # optional); six digits are opaque. */
    public static int parse(String text) {
        String hex = text.trim().startsWith("#") ? text.trim().substring(1) : text.trim();
        if (hex.length() == 3) hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
        int value = (int) Long.parseLong(hex, 16);
        return hex.length() <= 6 ? 0xFF000000 | value : value;
    }
}
