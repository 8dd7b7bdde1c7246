package dev.pellatec.embersquesting.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;

import org.jetbrains.annotations.Nullable;

/**
 * An incremental nearest-match search. Fixed candidate groups are resolved first (level -1),
 * then square rings of cells around the center are probed, one spacing per group. Each group's
 * first hit on a level ends that group's probing; at each level's close the hits are compared by
 * {@code distance} and the nearest is kept. Any hit on a ring level ends the search.
 *
 * <p>Probes may answer later; several are kept in flight at once.
 */
final class StructureSearch<T> implements Search<T> {

    /** Probe requests held at once by the plain {@link #run(LongSupplier, long)} overload. */
    static final int IN_FLIGHT = 16;

    /** A probe's answer: ready now or landing later. */
    interface Pending<T> {
        boolean ready();

        /** The answer, read once {@link #ready()} is true. {@code null} = nothing found. */
        @Nullable T get();

        /** Abandons the work when the request is no longer needed. */
        void drop();

        static <T> Pending<T> of(@Nullable T value) {
            return new Pending<>() {
                @Override public boolean ready() { return true; }
                @Override public @Nullable T get() { return value; }
                @Override public void drop() { }
            };
        }
    }

    /** A probe of one group at a cell position. */
    interface Probe<T> {
        Pending<T> at(int group, int quartX, int quartZ);
    }

    /** One probe in flight: which group/cell asked, and its pending answer. */
    private record Entry<T>(int group, int index, Pending<T> pending) {
    }

    private final List<List<Supplier<Pending<T>>>> fixed;
    private final int[] spacings;
    private final int centerX;
    private final int centerZ;
    private final int rings;
    private final Probe<T> probe;
    private final ToDoubleFunction<T> distance;
    private final List<Entry<T>> pending = new ArrayList<>();
    private int ring;
    private int[] next = {};
    private int[] first = {};
    private List<T> hits = new ArrayList<>();
    private boolean done;
    private @Nullable T best;
    private double nearest = Double.MAX_VALUE;

    StructureSearch(List<List<Supplier<Pending<T>>>> fixed, int[] spacings, int centerX, int centerZ,
            int rings, Probe<T> probe, ToDoubleFunction<T> distance) {
        this.fixed = fixed;
        this.spacings = spacings;
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.rings = rings;
        this.probe = probe;
        this.distance = distance;
        // Level -1 holds the fixed candidates; with none, the search starts straight at the center
        // ring 0.
        enter(fixed.isEmpty() ? 0 : -1);
    }

    /**
     * Issues and harvests probes until {@code end} on {@code clock}, keeping up to
     * {@link #IN_FLIGHT} outstanding. {@code true} once the answer is final. Safe to re-enter
     * after a deadline pause: in-flight requests stay pending; {@link #cancel} drops them.
     */
    boolean run(LongSupplier clock, long end) {
        return run(clock, end, IN_FLIGHT);
    }

    @Override
    public boolean run(LongSupplier clock, long end, int room) {
        // The cap is the smaller of IN_FLIGHT and the caller's room, so a caller can lower it but
        // never raise it above 16.
        int cap = Math.min(IN_FLIGHT, room);
        while (!done) {
            boolean worked = false;
            int ready;
            while ((ready = ready()) >= 0) {
                Entry<T> entry = pending.remove(ready);
                record(entry.group(), entry.index(), entry.pending().get());
                worked = true;
                // The clock is compared as a difference, so the deadline check still works if the
                // clock value wraps around.
                if (clock.getAsLong() - end >= 0) return false;
            }
            int group;
            while (pending.size() < cap && (group = open()) >= 0) {
                int index = next[group]++;
                Pending<T> started = start(group, index);
                // Answers that are ready at once are folded in directly and never enter the
                // pending list.
                if (started.ready()) record(group, index, started.get());
                else pending.add(new Entry<>(group, index, started));
                worked = true;
                if (clock.getAsLong() - end >= 0) return false;
            }
            // A level closes only when nothing is pending and no group has cells left to issue, so
            // each level's hits are complete before they are compared.
            if (pending.isEmpty() && open() < 0) {
                finish();
                worked = true;
            }
            // Without progress in a pass it stops instead of spinning, returning false while
            // probes are still outstanding.
            if (!worked || clock.getAsLong() - end >= 0) break;
        }
        return done;
    }

    /** Drops in-flight probes and stops the search. */
    @Override
    public void cancel() {
        pending.forEach(e -> e.pending().drop());
        pending.clear();
        // Marks the search done without touching best, so result keeps whatever was found before
        // the cancel.
        done = true;
    }

    /** Probes issued and not yet resolved. */
    @Override
    public int inFlight() {
        return pending.size();
    }

    /** The nearest match found — final once {@link #run} returned true. */
    @Override
    public @Nullable T result() {
        return best;
    }

    /** Cells in ring {@code ring}: one at the center, {@code 8 * ring} otherwise. */
    static int size(int ring) {
        // Ring r is the border of a (2r+1) by (2r+1) square: 1 cell for r=0, and 3*3-1 = 8 cells
        // for r=1, 5*5-9 = 16 for r=2.
        return ring == 0 ? 1 : 8 * ring;
    }

    /** Cell {@code index} of ring {@code ring} as {dx, dz}: the dx = -ring column first, then the
     *  inner columns alternating dz = -ring and dz = ring, then the dx = ring column. */
    static int[] cell(int ring, int index) {
        // For ring 1 the side is 3: indices 0-2 give (-1,-1),(-1,0),(-1,1), indices 3-4 give
        // (0,-1),(0,1), and indices 5-7 give (1,-1),(1,0),(1,1).
        int side = 2 * ring + 1;
        if (index < side) return new int[] {-ring, -ring + index};
        index -= side;
        int middle = 2 * (side - 2);
        if (index < middle) return new int[] {-ring + 1 + index / 2, index % 2 == 0 ? -ring : ring};
        return new int[] {ring, -ring + index - middle};
    }

    /** Per-level state reset: ring -1 is the fixed-point level, 0.. the spiral rings. */
    private void enter(int ring) {
        this.ring = ring;
        int groups = ring < 0 ? fixed.size() : spacings.length;
        next = new int[groups];
        first = new int[groups];
        // MAX_VALUE means no hit yet, so every index counts as earlier until one is found.
        Arrays.fill(first, Integer.MAX_VALUE);
        hits = new ArrayList<>(Collections.nCopies(groups, null));
        // A level without groups, or a ring past the last one, ends the search at once.
        done = groups == 0 || ring > rings;
    }

    /** Index of a resolved entry to harvest, or -1. */
    private int ready() {
        for (int i = 0; i < pending.size(); i++) {
            if (pending.get(i).pending().ready()) return i;
        }
        return -1;
    }

    private int count(int group) {
        return ring < 0 ? fixed.get(group).size() : size(ring);
    }

    /** The first group with cells left to issue before its earliest hit, or -1. */
    private int open() {
        for (int g = 0; g < next.length; g++) {
            // Stops issuing cells at or beyond the group's earliest hit, since a later cell can no
            // longer win for that group.
            if (next[g] < count(g) && next[g] < first[g]) return g;
        }
        return -1;
    }

    /** Issues the probe for {@code group}'s cell {@code index} on the current level. */
    private Pending<T> start(int group, int index) {
        if (ring < 0) return fixed.get(group).get(index).get();
        int[] at = cell(ring, index);
        int spacing = spacings[group];
        // A cell offset is scaled by the group's spacing; for example a spacing of 4 and cell
        // (-1,1) probe center plus (-4,4).
        return probe.at(group, centerX + spacing * at[0], centerZ + spacing * at[1]);
    }

    /** Folds one probe's answer in: a group's earliest hit wins, and its pending probes of later
     *  cells are dropped. */
    private void record(int group, int index, @Nullable T found) {
        // A miss, or a hit no earlier than the one already kept, changes nothing; this makes the
        // result independent of the order in which answers arrive.
        if (found == null || index >= first[group]) return;
        first[group] = index;
        hits.set(group, found);
        pending.removeIf(entry -> {
            boolean later = entry.group() == group && entry.index() > index;
            if (later) entry.pending().drop();
            return later;
        });
    }

    /** Level close: keeps the nearest hit by {@code distance}, then ends the search on a ring hit
     *  or at the last ring, or moves to the next level. */
    private void finish() {
        boolean hit = false;
        for (T found : hits) {
            if (found == null) continue;
            hit = true;
            double d = distance.applyAsDouble(found);
            if (d < nearest) {
                nearest = d;
                best = found;
            }
        }
        // A hit at level -1 still moves on to the rings, which may find something nearer; a hit on
        // a ring is final. Without spacings there are no rings to search.
        if (ring >= 0 && hit || ring >= rings || spacings.length == 0) done = true;
        else enter(ring + 1);
    }
}
