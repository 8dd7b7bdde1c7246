package dev.pellatec.embersquesting.server;

import dev.pellatec.embersquesting.net.S2CEmergencyPayload;
import dev.pellatec.embersquesting.platform.NetworkHelper;
import dev.pellatec.embersquesting.progress.OwnerProgress;
import dev.pellatec.embersquesting.progress.ProgressStore;
import dev.pellatec.embersquesting.quest.Book;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Util;

/// Hands out a book's [Book#emergency] pack. The cooldown is tracked on the server, so a client
/// can't claim the pack more often than it allows.
///
/// A claim is recorded before the items are given.
public final class EmergencyItems {
    private EmergencyItems() {}

    private static final Map<UUID, Long> requests = new HashMap<>();

    public static void claim(ServerPlayer player, String bookId) {
        // Shares the click-action cooldown logic with its own per-player map, so each gets a
        // separate 500 ms limit.
        if (!ClickActionRunner.cooled(requests, player.getUUID(), Util.getMillis())) return;
        // Only books the player can see may be claimed.
        var book = ServerQuests.visibleBook(player).books().get(bookId);
        if (book == null || book.emergency().items().isEmpty()) return; // unknown book or empty pack
        var store = ProgressStore.get(player.level().getServer());
        // The claim time is saved before the items are given.
        if (claim(store.owner(player.getUUID()), book, now())) {
            store.setDirty();
            book.emergency().items().forEach(item -> item.give(player));
        }
        // The client learns the current remaining time even when the claim is refused.
        sync(player); // sent even when the claim is refused
    }

    /// Drops a player's request cooldown.
    public static void forget(UUID player) {
        requests.remove(player);
    }

    /// Sends the remaining cooldown of every book that has an emergency pack.
    public static void sync(ServerPlayer player) {
        var mine = ProgressStore.get(player.level().getServer()).owner(player.getUUID());
        var now = now();
        var remaining = new HashMap<String, Long>();
        // Lists packs from the full book, not only the visible one.
        for (var book : ServerQuests.book().books().values()) {
            if (!book.emergency().items().isEmpty()) remaining.put(book.id(), remaining(mine, book, now));
        }
        NetworkHelper.getInstance().sendToPlayer(player, new S2CEmergencyPayload(remaining));
    }

    /// Records a claim when the cooldown is over — `false` leaves the record untouched.
    static boolean claim(OwnerProgress mine, Book book, long now) {
        // A claim is allowed once remaining time reaches zero.
        if (remaining(mine, book, now) > 0) return false;
        mine.emergency.put(book.id(), now);
        return true;
    }

    /// Seconds until the player may claim the book's pack again — `0` when they may now or have
    /// never claimed it.
    static long remaining(OwnerProgress mine, Book book, long now) {
        var last = mine.emergency.get(book.id());
        return last == null ? 0 : remaining(last, now, book.emergency().cooldown());
    }

    static long remaining(long last, long now, int cooldown) {
        // Example: last 1000, cooldown 600, now 1300 gives 300; once now passes 1600 it stays 0.
        return Math.max(0, last + cooldown - now);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
