package dev.pellatec.embersquesting.server;

import dev.pellatec.embersquesting.platform.PlatformHelper;
import dev.pellatec.embersquesting.progress.ProgressStore;
import dev.pellatec.embersquesting.quest.Quest;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;

/// Delivers a quest's failure consequences, right away or once the player respawns or logs in.
public final class Consequences {
    private Consequences() {}

    /// The persistent-data key of the quests whose consequences wait for a respawn.
    static final String KEY = "embersquesting:pending_consequences";

    /// Gives the player every consequence of the quest's failure.
    static void give(ServerPlayer player, Quest quest) {
        quest.fail().ifPresent(fail -> {
            for (var consequence : fail.consequences()) consequence.give(player, quest.id());
        });
    }

    /// Queues the quest's consequences on the player, to be delivered on respawn.
    static void defer(ServerPlayer player, Quest quest) {
        // Stored in the player's persistent data, so the queue survives until `respawned` drains
        // it.
        queue(PlatformHelper.getInstance().persistentData(player), quest.id());
    }

    /// Delivers the consequences queued by [#defer].
    public static void respawned(ServerPlayer player) {
        // Draining removes the list first, so each queued quest is delivered at most once.
        deliver(player, drain(PlatformHelper.getInstance().persistentData(player)));
    }

    /// Delivers the consequences that any owner's progress holds pending for the player.
    public static void loggedIn(ServerPlayer player) {
        var store = ProgressStore.get(player.level().getServer());
        var questIds = new ArrayList<String>();
        // Every owner's pending list is taken for this player, so pending consequences from any
        // party reach them once.
        for (var owner : store.owners().values()) questIds.addAll(owner.takePending(player.getUUID()));
        if (!questIds.isEmpty()) {
            // Marked dirty only when something was taken, since taking it changed the stored
            // progress.
            store.setDirty();
            deliver(player, questIds);
        }
    }

    /// Gives the consequences of each quest still in the book.
    private static void deliver(ServerPlayer player, List<String> questIds) {
        for (var id : questIds) {
            // Quests removed from the book since queuing are skipped silently.
            var quest = ServerQuests.book().quests().get(id);
            if (quest != null) give(player, quest);
        }
    }

    /// Appends one deferred quest to the end of the data's consequence list.
    static void queue(CompoundTag data, String questId) {
        var list = data.getListOrEmpty(KEY);
        list.add(StringTag.valueOf(questId));
        // Written back under the key, so the list is stored even when it was newly created empty.
        data.put(KEY, list);
    }

    /// Removes the data's consequence list and returns its quests in order.
    ///
    /// @return the quest ids to deliver.
    static List<String> drain(CompoundTag data) {
        var list = data.getListOrEmpty(KEY);
        data.remove(KEY);
        var ids = new ArrayList<String>();
        // Entries that are not strings are skipped rather than ending the drain.
        for (var i = 0; i < list.size(); i++) list.getString(i).ifPresent(ids::add);
        return ids;
    }
}
