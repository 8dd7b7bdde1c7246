package dev.pellatec.embersquesting.client.ui;

import dev.pellatec.embersquesting.progress.QuestState;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * the quest log's two filter axes: free text over the quest's title, and a
 * status.
 */
public record LogFilter(String search, String status) {
    public static final String ALL = "all";

    /** in display order; {@link #ALL} means no status filter. */
    public static final List<String> STATUSES = List.of(
            ALL, "available", "in_progress", "ready", "completed", "failed");

    public static final LogFilter NONE = new LogFilter("", ALL);

    /** the status key a quest reports, or null when it will not be shown at all. */
    public static @Nullable String status(QuestState state, boolean unknown) {
        if (unknown) return null;
        return switch (state) {
            case LOCKED -> null; // not shown, same as unknown
            case AVAILABLE -> "available";
            case IN_PROGRESS -> "in_progress";
            case COMPLETED -> "ready";
            case CLAIMED -> "completed";
            case FAILED -> "failed";
        };
    }

    /** whether a quest with this title and state passes the filter. */
    public boolean test(String title, QuestState state, boolean unknown) {
        String key = status(state, unknown);
        // A quest with no key, meaning locked or unknown, fails every filter including ALL.
        if (key == null || !(status.equals(ALL) || status.equals(key))) return false;
        // Leading and trailing whitespace is dropped, so a search of only spaces matches every
        // title.
        String needle = search.strip().toLowerCase(Locale.ROOT);
        if (needle.isEmpty()) return true;
        return title.toLowerCase(Locale.ROOT).contains(needle);
    }

    public LogFilter withSearch(String text) {
        return new LogFilter(text, status);
    }

    /** an unknown key falls back to {@link #ALL}. */
    public LogFilter withStatus(String key) {
        // Guards against keys outside STATUSES, so status always holds one of the listed values.
        return new LogFilter(search, STATUSES.contains(key) ? key : ALL);
    }
}
