// Stand-in for Minecraft's SharedSuggestionProvider: suggesting the values that match what was typed.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface SharedSuggestionProvider {
    static CompletableFuture<Suggestions> suggest(Iterable<String> values, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String value : values) {
            if (matchesSubStr(typed, value.toLowerCase(Locale.ROOT))) builder.suggest(value);
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(Stream<String> values, SuggestionsBuilder builder) {
        return suggest(values::iterator, builder);
    }

    /** The typed text starts the value, or starts one of its _ . / : separated parts. */
    static boolean matchesSubStr(String typed, String value) {
        for (int i = 0; i <= value.length(); i++) {
            if (value.startsWith(typed, i)) return true;
            i = indexOfSeparator(value, i);
            if (i < 0) return false;
        }
        return false;
    }

    private static int indexOfSeparator(String value, int from) {
        for (int i = from; i < value.length(); i++) {
            if ("_./:".indexOf(value.charAt(i)) >= 0) return i;
        }
        return -1;
    }
}
