package dev.pellatec.embersquesting.client;

import dev.pellatec.embersquesting.net.S2CGlowPayload;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

/**
 * Client-side record of which entities should show the glow outline, and until when. The server
 * sends glow requests as {@link S2CGlowPayload}.
 */
public final class Glow {
    /** Entity id -> game-time tick at which the glow ends (exclusive). */
    private static final Map<Integer, Long> until = new HashMap<>();

    private Glow() {}

    public static void accept(S2CGlowPayload payload) {
        if (Minecraft.getInstance().level != null) {
            long now = Minecraft.getInstance().level.getGameTime();
            // Expiry is measured from the client's own game time when the payload lands, so each
            // request lasts its tick count from arrival.
            add(payload.entityIds(), now, now + payload.ticks());
        }
    }

    static void add(List<Integer> ids, long now, long expiry) {
        // Expired entries are purged on every add so ids for entities never checked again do not
        // pile up.
        until.values().removeIf(end -> now >= end);
        // A shorter request never cuts an existing glow short; the later end wins.
        ids.forEach(id -> until.merge(id, expiry, Math::max));
    }

    /** The isEmpty check skips the lookup when nothing glows. */
    public static boolean isGlowing(Entity entity) {
        return !until.isEmpty() && glowing(entity.getId(), entity.level().getGameTime());
    }

    /** Time-only check (no level needed); drops the entry once it has expired. */
    static boolean glowing(int id, long now) {
        Long end = until.get(id);
        if (end == null) {
            return false;
        }
        // The end tick is exclusive: an entry ending at 100 stops glowing at tick 100 and is
        // removed then.
        if (now >= end) {
            until.remove(id);
            return false;
        }
        return true;
    }

    public static void clear() {
        until.clear();
    }
}
