/*
 * Holds one styled run of quest text as an immutable record: style flags, colour, an optional
 * item, click action and hover, an optional lookup key and language, and a code flag. Each
 * with-method builds a new Span that copies every other component and replaces only its own, so
 * callers chain them to derive variants from a base span.
 */
package dev.pellatec.embersquesting.quest.text;

import dev.pellatec.embersquesting.quest.ClickAction;

import org.jetbrains.annotations.Nullable;

/** A styled run of quest text. */
public record Span(String text, boolean bold, boolean italic, boolean underline,
        boolean strike, @Nullable Integer color, @Nullable ItemRef item,
        @Nullable ClickAction click, @Nullable Hover hover,
        @Nullable String key,
        @Nullable String lang,
        boolean code) {
    /**
     * The nine-argument form leaves key and lang null and code false, so a span built from style
     * data alone has no lookup and is not code.
     */
    public Span(String text, boolean bold, boolean italic, boolean underline,
            boolean strike, @Nullable Integer color, @Nullable ItemRef item,
            @Nullable ClickAction click, @Nullable Hover hover) {
        this(text, bold, italic, underline, strike, color, item, click, hover, null, null, false);
    }

    /**
     * Yields a span with every style flag false and every optional part null.
     */
    public static Span plain(String text) {
        return new Span(text, false, false, false, false, null, null, null, null);
    }

    public Span withText(String text) {
        return new Span(text, bold, italic, underline, strike, color, item, click, hover, key, lang, code);
    }

    /**
     * Key and lang are set together; passing null for both clears any lookup.
     */
    public Span withLookup(@Nullable String key, @Nullable String lang) {
        return new Span(text, bold, italic, underline, strike, color, item, click, hover, key, lang, code);
    }

    public Span withHover(@Nullable Hover hover) {
        return new Span(text, bold, italic, underline, strike, color, item, click, hover, key, lang, code);
    }

    public Span withBold(boolean bold) {
        return new Span(text, bold, italic, underline, strike, color, item, click, hover, key, lang, code);
    }

    public Span withCode(boolean code) {
        return new Span(text, bold, italic, underline, strike, color, item, click, hover, key, lang, code);
    }

}
