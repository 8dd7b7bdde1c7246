package dev.pellatec.embersquesting.quest.text;

import dev.pellatec.embersquesting.quest.content.Align;

/** A block-level run of quest text the renderer lays out on its own line. */
public record TextBlock(Kind kind,
        /** Heading level, or nesting depth for list items; 0 elsewhere. */
        int level,
        /** A numbered item's marker ({@code "3."}); empty elsewhere. */
        String marker,
        /** The block's lines, joined by {@code \n}. */
        String text,
        /** The alignment its lines were written under. */
        Align align) {
    public enum Kind {
        PARAGRAPH, HEADING, ITEM, QUOTE, CODE, RULE
    }

    /**
     * The short form defaults alignment to LEFT.
     */
    public TextBlock(Kind kind, int level, String marker, String text) {
        this(kind, level, marker, text, Align.LEFT);
    }

}
