package dev.pellatec.embersquesting.client;

import dev.pellatec.embersquesting.net.S2CClickUsesPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.Util;

/**
 * Click-quest uses as the server reports them, plus actions for clicks pending server approval
 * (each {@link S2CClickUsesPayload} names the click it answers).
 */
public final class ClickUses {
    /**
     * All three maps are keyed by quest slot.
     */
    private static final Map<String, Integer> counts = new HashMap<>();
    private static final Map<String, Long> lastAt = new HashMap<>();
    private static final Map<String, Runnable> pending = new HashMap<>();
    private static Set<String> blocked = Set.of();

    private ClickUses() {
    }

    /** A snapshot arrived: update the counters and run the pending action of the click it answers. */
    public static void accept(S2CClickUsesPayload payload) {
        // Each payload is a full snapshot, so old counts are wiped rather than merged; a slot
        // missing from it reads as unused.
        long now = Util.getMillis();
        counts.clear();
        lastAt.clear();
        payload.uses().forEach((slot, use) -> {
            counts.put(slot, use.count());
            // The server sends seconds since the last use; storing a local timestamp lets
            // remaining() count down without more packets.
            lastAt.put(slot, now - use.ago() * 1000L);
        });
        blocked = Set.copyOf(payload.blocked());
        // Only the click this snapshot answers fires; other pending actions wait for their own
        // reply.
        Runnable ran = pending.remove(payload.ran());
        if (ran != null) {
            ran.run();
        }
    }

    public static int used(String slot) {
        return counts.getOrDefault(slot, 0);
    }

    /** Seconds left on the quest's cooldown for {@code slot}, rounded up (0 when ready). */
    public static long remaining(String slot, int cooldown) {
        Long last = lastAt.get(slot);
        // Adding 999 before dividing rounds up, so 1500 ms left shows as 2 seconds and only a true
        // 0 shows ready.
        return last == null ? 0 : Math.max(0, ((last + cooldown * 1000L - Util.getMillis()) + 999) / 1000);
    }

    /** Whether the server reported {@code slot} as blocked. */
    public static boolean blocked(String slot) {
        return blocked.contains(slot);
    }

    /** Queue {@code run} to fire on the snapshot that answers the asking click. */
    public static void await(String slot, Runnable run) {
        // A later click on the same slot replaces the earlier pending action.
        pending.put(slot, run);
    }

    public static void clear() {
        counts.clear();
        lastAt.clear();
        pending.clear();
        blocked = Set.of();
    }
}
