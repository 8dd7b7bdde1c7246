package dev.pellatec.embersquesting.server;

import dev.pellatec.embersquesting.net.S2CStartsPayload;
import dev.pellatec.embersquesting.platform.NetworkHelper;
import dev.pellatec.embersquesting.progress.ProgressLookup;
import dev.pellatec.embersquesting.progress.ProgressStore;
import dev.pellatec.embersquesting.progress.Progression;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.conditions.Condition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Push-side start-gate state: which {@code available} quests a player's {@code start}
 * conditions are blocking right now, and at which index.
 *
 * <p>Pushed via {@link S2CStartsPayload}: the {@link #tick} poll re-sends only for players
 * whose blockers changed since the last push.
 */
public final class Starts {

    /** The blockers last pushed per player. */
    private static final Map<UUID, Map<String, Integer>> lastSent = new HashMap<>();

    /** The book instance the {@link #gated} cache was built from. */
    private static QuestBook indexed;

    private static List<Quest> gated = List.of();

    private Starts() {
    }

    /**
     * The {@code start} gate for a quest: the index of the first unmet condition,
     * or {@code -1} when every condition passes.
     */
    public static int blocked(Quest quest, ServerPlayer player) {
        // Conditions are tested in list order and testing stops at the first failure, so later
        // conditions are not evaluated for a blocked quest.
        return blocked(quest.start(), c -> c.test(player));
    }

    /** The first failing condition in {@code start}, or {@code -1} when it all passes. */
    static int blocked(List<Condition> start, Predicate<Condition> passes) {
        for (int i = 0; i < start.size(); i++) {
            if (!passes.test(start.get(i))) return i;
        }
        return -1;
    }

    /** Once a second, re-sends blockers for any player whose blockers changed. */
    public static void tick(MinecraftServer server) {
        // Runs only when the tick count is a multiple of 20, for example ticks 0, 20 and 40, which
        // is once a second at the standard 20 ticks per second.
        if (server.getTickCount() % 20 != 0) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Map<String, Integer> now = blocked(player);
            // A player with no entry yet compares against null, so their first poll always sends,
            // even an empty map.
            if (!now.equals(lastSent.get(player.getUUID()))) send(player, now);
        }
    }

    /** Force-sends a player's current gate state. */
    public static void sync(ServerPlayer player) {
        send(player, blocked(player));
    }

    /** Drops the per-player state a logout leaves behind. */
    public static void forget(UUID player) {
        lastSent.remove(player);
    }

    private static void send(ServerPlayer player, Map<String, Integer> blocked) {
        // The map stored here is the one sent; it must not be modified afterwards, or the next
        // comparison in tick would be against changed data.
        lastSent.put(player.getUUID(), blocked);
        NetworkHelper.getInstance().sendToPlayer(player, new S2CStartsPayload(blocked));
    }

    /** Blockers of the start-gated quests that are shown to the player and {@code available}. */
    private static Map<String, Integer> blocked(ServerPlayer player) {
        Map<String, Integer> out = new HashMap<>();
        QuestBook book = ServerQuests.book();
        Set<String> shown = ServerQuests.shown(player);
        ProgressLookup lookup = Owners.lookup(ProgressStore.get(player.level().getServer()), player);
        for (Quest quest : gated(book)) {
            if (!shown.contains(quest.id())) continue;
            // Only quests in the AVAILABLE state report blockers; locked, active or finished
            // quests are left out even if their start conditions fail.
            if (Progression.state(book, lookup, quest, null) != QuestState.AVAILABLE) continue;
            int index = blocked(quest, player);
            // Only failing gates are kept, so an empty map means every shown available quest can
            // be started.
            if (index >= 0) out.put(quest.id(), index);
        }
        return out;
    }

    /** The quests with start conditions, cached per book instance. */
    private static List<Quest> gated(QuestBook book) {
        // Compared by reference, so a reloaded book rebuilds the cache even when its content is
        // equal, while changes made inside the same instance are not seen.
        if (book != indexed) {
            indexed = book;
            gated = book.quests().values().stream().filter(q -> !q.start().isEmpty()).toList();
        }
        return gated;
    }
}
