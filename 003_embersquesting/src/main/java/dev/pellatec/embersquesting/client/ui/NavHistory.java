package dev.pellatec.embersquesting.client.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Browser-style history of visited pages: back and forward move an index, and a new visit drops
 * every entry ahead of it. At most {@link #CAP} entries are kept.
 */
final class NavHistory {

    static final int CAP = 32;

    record Visit(String book, @Nullable String chapter, @Nullable String quest) {
        boolean samePage(Visit other) {
            // Two visits are on the same page when book and chapter match; the quest is ignored.
            return book.equals(other.book) && Objects.equals(chapter, other.chapter);
        }
    }

    private final List<Visit> visits = new ArrayList<>();
    /**
     * The index of the current visit, or -1 when empty.
     */
    private int at = -1;

    /**
     * Record a visit. On the current page, a visit without a quest or equal to the current one is
     * dropped, and a quest opened where the current entry has none replaces that entry.
     */
    void visit(Visit visit) {
        Visit current = current();
        if (current != null && current.samePage(visit)) {
            if (visit.quest == null || visit.equals(current)) return;
            if (current.quest == null) {
                visits.set(at, visit);
                return;
            }
        }
        // A new visit discards every forward entry.
        visits.subList(at + 1, visits.size()).clear();
        visits.add(visit);
        // Dropping the oldest entry at the cap keeps the index valid, because at is set to the
        // last entry right after.
        if (visits.size() > CAP) visits.removeFirst();
        at = visits.size() - 1;
    }

    /** The previous visit, or null at the start. */
    @Nullable
    Visit back() {
        // At index 0 this returns null and does not move, so the first entry is never left.
        if (at <= 0) return null;
        return visits.get(--at);
    }

    @Nullable
    Visit forward() {
        if (!canForward()) return null;
        return visits.get(++at);
    }

    boolean canForward() {
        return at < visits.size() - 1;
    }

    int size() {
        return visits.size();
    }

    void clear() {
        visits.clear();
        at = -1;
    }

    @Nullable
    private Visit current() {
        return at < 0 ? null : visits.get(at);
    }
}
