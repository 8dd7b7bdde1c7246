package dev.pellatec.embersquesting.quest.content;

/**
 * An element of a page. Each content kind registers its own {@link ContentType}.
 */
public interface Content {

    /**
     * The type whose codec reads and writes this content; the dispatch codec uses it to write the
     * type field.
     */
    ContentType<?> type();
}
