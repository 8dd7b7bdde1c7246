// Stand-in for Minecraft's StringUtil: cleaning text typed into chat.
package net.minecraft.util;

public final class StringUtil {
    private StringUtil() {
    }

    /** Drops § and control characters, which chat does not allow. */
    public static String filterText(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c != '\u00a7' && c >= ' ' && c != 127) out.append(c);
        }
        return out.toString();
    }
}
