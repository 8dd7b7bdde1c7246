// Stand-in for Minecraft's Font: fixed glyph advances (6 px, space 4), 9 px lines, real wrapping; draws nothing.
package net.minecraft.client.gui;

import java.util.List;
import net.minecraft.client.StringSplitter;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter(Font::advance);

    /**
     * Minecraft takes each glyph's advance from the loaded font; here every code point but a space
     * is 6 px, so "ab c" measures 6 + 6 + 4 + 6 = 22.
     */
    private static int advance(int codepoint) { return codepoint == ' ' ? 4 : 6; }

    public int width(String text) { return text.codePoints().map(Font::advance).sum(); }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        int[] sum = {0};
        text.accept((index, style, codepoint) -> {
            sum[0] += advance(codepoint);
            return true;
        });
        return sum[0];
    }

    public List<FormattedCharSequence> split(FormattedText text, int width) {
        return splitter.splitLines(text, width, Style.EMPTY).stream().map(Language.getInstance()::getVisualOrder).toList();
    }

    public String plainSubstrByWidth(String text, int width) { return splitter.plainHeadByWidth(text, width); }

    public FormattedText substrByWidth(FormattedText text, int width) {
        return splitter.headByWidth(text, width, Style.EMPTY);
    }

    public StringSplitter getSplitter() { return splitter; }

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }
}
