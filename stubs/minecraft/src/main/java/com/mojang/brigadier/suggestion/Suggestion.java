// Stand-in for Brigadier's Suggestion: text that would replace a range of the input.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

public record Suggestion(StringRange getRange, String getText) implements Comparable<Suggestion> {
    /** Widens this suggestion to cover the given range of the same command. */
    public Suggestion expand(String command, StringRange range) {
        if (range.equals(getRange)) return this;
        return new Suggestion(range, command.substring(range.getStart(), getRange.getStart()) + getText
                + command.substring(getRange.getEnd(), range.getEnd()));
    }

    @Override
    public int compareTo(Suggestion o) {
        return getText.compareTo(o.getText);
    }
}
