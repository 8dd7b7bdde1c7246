package dev.pellatec.embersquesting.client.content;

import net.minecraft.util.Util;

/**
 * A shared tick clock for animating preview entities, advanced by {@link #tick}. It keeps a tick
 * count and the millisecond of the last tick, so animations can interpolate between ticks.
 */
public final class EntityClock {

    private static int ticks;
    private static long tickMs;

    private EntityClock() {}

    public static void tick() {
        ticks++;
        // Stores the tick start time so partial can interpolate within this tick.
        tickMs = Util.getMillis();
    }

    public static int ticks() {
        return ticks;
    }

    /** How far through the current tick we are, in [0, 1]. */
    public static float partial() {
        return partial(tickMs, Util.getMillis());
    }

    /**
     * How far {@code now} is through the tick that started at {@code tickMs}, in [0, 1]; 0 before
     * the first tick.
     */
    static float partial(long tickMs, long now) {
        // 50 ms is one tick; 25 ms after the tick gives 0.5. The result is clamped to 1 if the
        // clock stalls, and a tickMs of 0 means no tick has run yet.
        return tickMs == 0 ? 0 : Math.max(0, Math.min(1, (now - tickMs) / 50.0F));
    }
}
