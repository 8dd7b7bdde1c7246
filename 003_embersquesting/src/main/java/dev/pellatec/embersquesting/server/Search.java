package dev.pellatec.embersquesting.server;

import java.util.function.LongSupplier;

import org.jetbrains.annotations.Nullable;

/**
 * A cancellable server-side search producing a result of type {@code T}.
 */
interface Search<T> {
    /**
     * Runs the search with the given seed and in-flight count and returns a boolean outcome.
     */
    boolean run(LongSupplier source, long seed, int inFlight);

    void cancel();

    /**
     * Count of work currently outstanding for this search.
     */
    int inFlight();

    /** Current result, or {@code null} when there is none. */
    @Nullable
    T result();
}
