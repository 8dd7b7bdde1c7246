// Stand-in for Minecraft's StringSplitter: measures and wraps styled text by the stand-in font's widths.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.IntUnaryOperator;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

public class StringSplitter {
    /**
     * Gives a whole-number width per code point and ignores style, whereas the game's widths are
     * floats that depend on the style, so bold text measures wider there.
     */
    private final IntUnaryOperator widths;

    public StringSplitter(IntUnaryOperator widths) { this.widths = widths; }

    /** Wraps at spaces (or mid-word when a word is too long) and at line breaks. */
    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
        Flat flat = Flat.of(text, style);
        List<FormattedText> lines = new ArrayList<>();
        int start = 0, width = 0, space = -1;
        for (int i = 0; i < flat.size(); i++) {
            int cp = flat.codepoints.get(i);
            if (cp == '\n') {
                lines.add(flat.slice(start, i));
                start = i + 1;
                width = 0;
                space = -1;
                continue;
            }
            int w = widths.applyAsInt(cp);
            if (cp == ' ') space = i;
            if (width + w > maxWidth && i > start) {
                // Break at the last space on the line (this one, if it overflows), dropping it; else before this character.
                lines.add(flat.slice(start, space >= 0 ? space : i));
                start = space >= 0 ? space + 1 : i;
                space = -1;
                width = 0;
                for (int j = start; j < i; j++) width += widths.applyAsInt(flat.codepoints.get(j));
                if (start > i) continue;
            }
            width += w;
        }
        lines.add(flat.slice(start, flat.size()));
        return lines;
    }

    /** The longest prefix no wider than maxWidth. */
    public FormattedText headByWidth(FormattedText text, int maxWidth, Style style) {
        Flat flat = Flat.of(text, style);
        return flat.slice(0, fit(flat.codepoints, maxWidth));
    }

    public String plainHeadByWidth(String text, int maxWidth) {
        int n = fit(text.codePoints().boxed().toList(), maxWidth);
        return text.substring(0, text.offsetByCodePoints(0, n));
    }

    private int fit(List<Integer> codepoints, int maxWidth) {
        int width = 0;
        for (int i = 0; i < codepoints.size(); i++) {
            width += widths.applyAsInt(codepoints.get(i));
            if (width > maxWidth) return i;
        }
        return codepoints.size();
    }

    /** Styled text flattened to one code point and style per position. */
    private record Flat(List<Integer> codepoints, List<Style> styles) {
        static Flat of(FormattedText text, Style base) {
            Flat flat = new Flat(new ArrayList<>(), new ArrayList<>());
            text.visit((style, run) -> {
                run.codePoints().forEach(cp -> {
                    flat.codepoints.add(cp);
                    flat.styles.add(style);
                });
                return Optional.empty();
            }, base);
            return flat;
        }

        int size() { return codepoints.size(); }

        FormattedText slice(int from, int to) {
            MutableComponent out = Component.empty();
            int i = from;
            while (i < to) {
                Style style = styles.get(i);
                StringBuilder run = new StringBuilder();
                while (i < to && styles.get(i).equals(style)) run.appendCodePoint(codepoints.get(i++));
                out.append(Component.literal(run.toString()).withStyle(style));
            }
            return out;
        }
    }
}
