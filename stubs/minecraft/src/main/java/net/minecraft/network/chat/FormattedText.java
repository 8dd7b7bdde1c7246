// Stand-in for Minecraft's FormattedText: text walked run by run, with or without styles.
package net.minecraft.network.chat;

import java.util.Optional;

public interface FormattedText {
    /**
     * Holds Boolean.TRUE typed as Object here, where the game's constant is
     * Optional.of(Unit.INSTANCE).
     */
    Optional<Object> STOP_ITERATION = Optional.of(Boolean.TRUE);

    <T> Optional<T> visit(ContentConsumer<T> consumer);

    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style);

    default String getString() {
        StringBuilder out = new StringBuilder();
        visit(text -> {
            out.append(text);
            return Optional.empty();
        });
        return out.toString();
    }

    interface ContentConsumer<T> {
        Optional<T> accept(String text);
    }

    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
