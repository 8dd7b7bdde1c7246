package dev.pellatec.embersquesting.data;

import java.util.Collection;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/** Finds the known name a misspelt one was most likely meant to be. */
final class Spelling {

    private Spelling() {
    }

    /**
     * The known name fewest edits away, or null when none is close: a third of the word's length
     * may differ, at least one edit and at most three. Ties go to the name met first.
     */
    static @Nullable String closest(String word, Collection<String> known) {
        String typed = word.toLowerCase(Locale.ROOT);
        // Five letters allow one edit and nine allow three; two letters still allow one, and
        // twelve letters are capped at three.
        int limit = Math.clamp(typed.length() / 3, 1, 3);
        String best = null;
        // One past the limit, so only a name within the limit can be taken; with nothing close,
        // null is returned.
        int bestDistance = limit + 1;
        for (String name : known) {
            int distance = distance(typed, name.toLowerCase(Locale.ROOT));
            if (distance < bestDistance) {
                best = name;
                bestDistance = distance;
            }
        }
        return best;
    }

    /** Levenshtein distance, kept to two rows; swapping two letters counts as two edits. */
    private static int distance(String a, String b) {
        int[] last = new int[b.length() + 1];
        int[] row = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            last[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            row[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int replace = last[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
                row[j] = Math.min(replace, Math.min(last[j], row[j - 1]) + 1);
            }
            // Swapping is enough: the next pass sets row[0] and overwrites every other cell of row
            // before reading it.
            int[] t = last;
            last = row;
            row = t;
        }
        return last[b.length()];
    }
}
