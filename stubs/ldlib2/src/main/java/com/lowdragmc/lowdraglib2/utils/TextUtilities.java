// Stand-in for LDLib2's TextUtilities: only the members this mod calls.
package com.lowdragmc.lowdraglib2.utils;

import it.unimi.dsi.fastutil.Pair;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import org.jetbrains.annotations.Nullable;

public final class TextUtilities {
    private TextUtilities() {
    }

    /** The text in the given font; fonts other than the default aren't modelled, so the text as is. */
    public static Component withFont(Component text, @Nullable Identifier font) {
        return text;
    }

    /**
     * Breaks the text into lines no wider than maxWidth at the font size, with each line's width.
     * Widths scale from the font's line height to the font size.
     */
    public static List<Pair<FormattedCharSequence, Float>> computeFormattedLines(Font font, Component text, float fontSize, float maxWidth) {
        float scale = fontSize / font.lineHeight;
        List<Pair<FormattedCharSequence, Float>> lines = new ArrayList<>();
        for (var line : font.split(text, (int) Math.max(1, maxWidth / scale))) lines.add(Pair.of(line, font.width(line) * scale));
        return lines;
    }
}
