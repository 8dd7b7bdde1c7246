package dev.pellatec.embersquesting.client;

import dev.pellatec.embersquesting.net.C2SEmergencyPayload;
import dev.pellatec.embersquesting.net.S2CEmergencyPayload;
import dev.pellatec.embersquesting.platform.NetworkHelper;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.Util;

/** Client copy of the server's emergency countdowns, per book. */
public final class Emergency {
    private static final Map<String, Long> until = new HashMap<>();

    private Emergency() {}

    public static void accept(S2CEmergencyPayload payload) {
        // Deadlines in local time, from the seconds the server reports as remaining.
        final long now = Util.getMillis();
        // Each payload replaces every deadline; a book missing from it has no countdown.
        until.clear();
        // Seconds become a local deadline; 30 seconds reported at local time 5,000 ms gives
        // 35,000.
        payload.remaining().forEach((book, seconds) -> until.put(book, now + seconds * 1000L));
    }

    /** Whole seconds left locally, rounded up: a countdown that reads zero while still working
     *  is worse than one an instant late. */
    public static long remaining(String book) {
        final Long at = until.get(book);
        // Adding 999 before dividing rounds up: 1,001 ms left reads 2 and 1 ms reads 1; a past or
        // absent deadline reads 0.
        return at == null ? 0 : Math.max(0, (at - Util.getMillis() + 999) / 1000);
    }

    /** Asks the server to claim the emergency for the book. */
    public static void claim(String book) {
        NetworkHelper.getInstance().sendToServer(new C2SEmergencyPayload(book));
    }
}
