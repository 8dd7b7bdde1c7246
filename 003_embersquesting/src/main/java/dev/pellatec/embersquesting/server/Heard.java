package dev.pellatec.embersquesting.server;

import dev.pellatec.embersquesting.net.C2SListenPayload;
import dev.pellatec.embersquesting.quest.Task;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleUnaryOperator;

/// One player's listening ledger: checks the listening reports a client sends ([C2SListenPayload])
/// and credits tasks only with time that hasn't been heard before.
///
/// Reports are rate limited: they must be at least [#MIN_GAP_MS] apart, and the listened time they
/// claim is paid from an allowance that refills at [#RATE] seconds per second up to [#BURST].
final class Heard {
    /// The most merged spans kept per task; past it, a span that touches none of them earns nothing.
    static final int MAX_SPANS = 256;

    /// The least time between two accepted reports, in milliseconds.
    private static final long MIN_GAP_MS = 250;

    /// The longest duration a report may declare, in seconds — a day.
    private static final double MAX_DURATION = 86_400;

    /// The longest single range a report may carry, in seconds.
    private static final double MAX_RANGE = 30;

    /// How far a report may stray from the declared duration, in seconds.
    private static final double SLACK = 0.5;

    /// Listened seconds the allowance earns per second of real time.
    private static final double RATE = 1.25;

    /// The most the allowance can hold, in seconds.
    private static final double BURST = 2.5;

    /**
     * Keyed by identity, so a reloaded task object starts a fresh ledger.
     */
    private final Map<Task, Spans> tasks = new IdentityHashMap<>();
    private double capacity = BURST; // the remaining allowance
    private long gauge = -1; // time of the last accepted report

    /// Checks a report against the rate limits and the declared duration, and on success spends the
    /// allowance and records the report time.
    ///
    /// @return whether the report may be credited.
    boolean accept(double reported, List<C2SListenPayload.Range> ranges, long now) {
        // The && binds tighter than ||, so the gap check applies only after a first accepted
        // report; at most 16 ranges are allowed.
        if (gauge >= 0 && now - gauge < MIN_GAP_MS || ranges.isEmpty() || ranges.size() > 16
            || !(reported >= 0 && reported <= MAX_DURATION)
            // Every report must agree with the first declared duration.
            || (duration >= 0 && Math.abs(reported - duration) > SLACK)) return false;
        var listened = 0d;
        for (var range : ranges) {
            // Written as negated comparisons so a NaN in any bound fails the check and rejects the
            // report.
            if (!(range.start() >= 0) || !(range.end() > range.start())
                || !(range.end() - range.start() <= MAX_RANGE)
                || (reported > 0 && range.end() > reported + SLACK)
            ) return false;
            listened += range.end() - range.start();
        }
        // The first report spends the starting allowance; later ones earn back for the time since.
        var banked = gauge < 0 ? capacity : Math.min(BURST, capacity + (now - gauge) / 1000.0 * RATE);
        // A refused report changes no state, so the allowance is not spent.
        if (listened > banked) {
            return false;
        }
        capacity = banked - listened;
        if (duration < 0) duration = reported;
        gauge = now;
        return true;
    }

    /// The duration declared by the first accepted report; `-1` until then.
    private double duration = -1;

    double duration() {
        return duration;
    }

    /// Merges `ranges` into `task`'s heard spans and credits the newly covered time through
    /// `deliver`, carrying fractions over to the next report.
    ///
    /// @param task the task being credited.
    /// @param value its current task value.
    /// @param ranges the reported ranges.
    /// @param deliver converts newly heard seconds to task value.
    /// @return the new value; unchanged when nothing new was heard.
    long credit(Task task, long value, List<C2SListenPayload.Range> ranges, DoubleUnaryOperator deliver) {
        var set = tasks.get(task);
        // A value that fell below the last credited one means the task was reset, so its heard
        // spans are dropped.
        if (set == null || value < set.value) {
            set = new Spans();
            tasks.put(task, set);
        }
        // Merge into a copy, adopted only when something is credited.
        var merged = new ArrayList<>(set.merged);
        var novel = 0d;
        for (var range : ranges) novel += merge(merged, range.start(), range.end());
        var credit = novel > 0 ? deliver.applyAsDouble(novel) : 0;
        // The negated test also treats a NaN credit as nothing credited.
        if (!(credit > 0)) return value;
        set.merged = merged;
        credit += set.carry;
        // Example: credit 2.7 with carry 0.4 gives 3.1, so 3 is credited and 0.1 carries over.
        var whole = (long) Math.floor(credit);
        set.carry = credit - whole;
        // The stored value is capped at the task target, but the returned value is not.
        set.value = Math.min(value + whole, task.target());
        return value + whole;
    }

    /// Merges `[start, end]` into the sorted, disjoint spans.
    ///
    /// @return the length newly covered; `0` when the list is full and the span touches none.
    private static double merge(List<double[]> merged, double start, double end) {
        var i = 0;
        while (i < merged.size() && merged.get(i)[1] < start) i++;
        var j = i;
        var covered = 0d;
        // Absorbs every span that overlaps or touches, widening the new span to cover them.
        while (j < merged.size() && merged.get(j)[0] <= end) {
            var hit = merged.get(j++);
            covered += hit[1] - hit[0];
            start = Math.min(start, hit[0]);
            end = Math.max(end, hit[1]);
        }
        // A span that would add a new entry to a full list earns nothing; one that joins existing
        // spans is still merged.
        if (i == j && merged.size() >= MAX_SPANS) return 0;
        merged.subList(i, j).clear();
        merged.add(i, new double[] {start, end});
        // Example: with [0,5] stored, merging [3,8] gives [0,8] and returns 8 − 0 − 5 = 3.
        return end - start - covered;
    }

    /// One task's heard spans, the fractional credit carried over, and the task value after the last
    /// credit.
    private static final class Spans {
        /**
         * Starts as an immutable empty list; `credit` always replaces it with its own copy.
         */
        private List<double[]> merged = List.of();
        private double carry;
        private long value;
    }
}
