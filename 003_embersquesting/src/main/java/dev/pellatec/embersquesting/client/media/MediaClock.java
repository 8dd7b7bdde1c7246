package dev.pellatec.embersquesting.client.media;

/**
 * A playback clock that can be started, stopped and moved.
 */
final class MediaClock {
    private double base;
    private long started = -1;

    double position() {
        // Nanosecond difference divided by 1e9 gives seconds, added to the last set or stopped
        // position.
        return started < 0 ? base : base + (System.nanoTime() - started) / 1e9;
    }

    boolean running() {
        return started >= 0;
    }

    void start() {
        // Starting twice keeps the first start so no time is lost.
        if (started < 0) {
            started = System.nanoTime();
        }
    }

    void stop() {
        // Folds elapsed time into base before stopping, so position holds where it was.
        base = position();
        started = -1;
    }

    /** Jumps to {@code seconds} without disturbing whether the clock is running. */
    void set(double seconds) {
        base = seconds;
        if (started >= 0) {
            // Restarts the reference so the new base is not offset by time already run.
            started = System.nanoTime();
        }
    }
}
