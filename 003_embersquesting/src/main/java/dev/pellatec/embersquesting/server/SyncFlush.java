package dev.pellatec.embersquesting.server;

import dev.pellatec.embersquesting.net.S2CProgressPayload;
import dev.pellatec.embersquesting.net.S2CStagesPayload;
import dev.pellatec.embersquesting.platform.NetworkHelper;
import dev.pellatec.embersquesting.progress.ProgressStore;
import dev.pellatec.embersquesting.progress.QuestProgress;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Pushes what a tick changed, coalesced: any number of writes to a quest — and any number to
 * stages — arrive here as one push each per player per tick.
 */
public final class SyncFlush {

    private SyncFlush() {
    }

    public static void tick(MinecraftServer server) {
        ProgressStore store = ProgressStore.get(server);
        Set<ProgressStore.Dirty> dirty = store.drainDirty();
        Set<UUID> stagesDirty = store.drainStagesDirty();
        // Both drains run before this early return, so the dirty sets are emptied even when
        // nothing needs to be sent.
        if (dirty.isEmpty() && stagesDirty.isEmpty()) return;

        QuestBook book = ServerQuests.book();
        // One entry per dirty owner/quest pair, read from the owner's stored progress.
        Map<ProgressStore.Dirty, S2CProgressPayload.Entry> changed = new HashMap<>();
        for (ProgressStore.Dirty entry : dirty) {
            Quest quest = book.quests().get(entry.questId());
            // A dirty entry for a quest that is no longer in the book is skipped.
            if (quest == null) continue;
            QuestProgress progress = store.owner(entry.owner()).get(entry.questId());
            // A missing record is sent as fresh progress, so a reset reaches the client; stored
            // progress is sent as a copy.
            changed.put(entry, new S2CProgressPayload.Entry(entry.questId(),
                    progress == null ? QuestProgress.fresh(quest) : progress.copy()));
        }

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Predicate<ProgressStore.Dirty> owned =
                    key -> Owners.of(player, book.quests().get(key.questId())).equals(key.owner());
            boolean touched = changed.keySet().stream().anyMatch(owned);
            List<S2CProgressPayload.Entry> entries = touched
                    ? entries(changed, owned, ServerQuests.shown(player)) : List.of();
            if (!entries.isEmpty()) {
                // Runs just before a progress push with content, so a push with no entries changes
                // nothing.
                ServerQuests.unmaskText(player);
                NetworkHelper.getInstance().sendToPlayer(player,
                        new S2CProgressPayload(false, entries, Set.of()));
            }
            // Stage changes are owner-keyed: the player's own or their team's both change
            // the merged view.
            boolean stages = stagesDirty.contains(player.getUUID())
                    || stagesDirty.contains(TeamProviders.current().teamOf(player));
            if (stages) {
                Set<String> list = Stages.list(player);
                // Recorded before sending so that Stages.poll does not flag this same view as
                // changed again.
                Stages.synced(player, list);
                NetworkHelper.getInstance().sendToPlayer(player,
                        new S2CStagesPayload(list));
            }
            // The resync runs only after a push has happened for this player.
            if (touched || stages) {
                ServerQuests.resyncIfChanged(player);
            }
        }
    }

    /**
     * The progress push for one player: each changed entry whose quest is shown to the player
     * and whose owner is the player's owner for that quest.
     */
    static List<S2CProgressPayload.Entry> entries(
            Map<ProgressStore.Dirty, S2CProgressPayload.Entry> changed,
            Predicate<ProgressStore.Dirty> owned, Set<String> shown) {
        List<S2CProgressPayload.Entry> entries = new ArrayList<>();
        changed.forEach((key, entry) -> {
            if (shown.contains(key.questId()) && owned.test(key)) entries.add(entry);
        });
        return entries;
    }
}
