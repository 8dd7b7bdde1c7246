package dev.pellatec.embersquesting.progress;

import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.Scope;
import dev.pellatec.embersquesting.reward.Reward;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Team membership transitions for team-scoped quest progress. On join the
 * player's team-scope progress moves into the team's record; on leave the
 * player gets a copy of the team's team-scope progress.
 */
public final class TeamRules {
    private TeamRules() {}

    /**
     * Moves the team-scope progress of owner {@code from} into owner
     * {@code to} when {@code player} joins. Returns the number of quests moved.
     *
     * @param members the destination team's current members
     * @param book    used to resolve each quest's scope
     */
    public static int join(ProgressStore store, QuestBook book, UUID player, UUID from, UUID to,
            Set<UUID> members) {
        // Joining the same owner would move records onto themselves, so nothing is done.
        if (from.equals(to)) return 0;
        Map<String, QuestProgress> source = store.owner(from).quests;
        OwnerProgress target = store.owner(to);
        // 1. Team quests the destination completed but the player has not:
        //    mark them as claimed by the player.
        for (var e : target.quests.entrySet()) {
            QuestProgress own = source.get(e.getKey());
            // claimedBy.add returns false when the player is already listed, so only real changes
            // mark the record dirty.
            if (e.getValue().completed && (own == null || !own.completed)
                    && teamQuest(book, e.getKey()) != null
                    && e.getValue().claimedBy.add(player)) {
                store.markDirty(to, e.getKey());
            }
        }
        int moved = 0;
        // 2. Move the source's team progress into the destination.
        for (String id : List.copyOf(source.keySet())) {
            Quest quest = teamQuest(book, id);
            // Solo quests and ids not in the book remain with the player's own owner record.
            if (quest == null) continue; // solo quest, or unknown id: stays
            QuestProgress entry = source.remove(id);
            QuestProgress existing = target.get(id);
            // Completion the destination lacks: the other members count as
            // already claimed and auto-granted.
            if (entry.completed && (existing == null || !existing.completed)) {
                for (UUID member : members) {
                    if (!member.equals(player)) {
                        entry.claimedBy.add(member);
                        entry.autoClaimedBy.add(member);
                    }
                }
            }
            if (existing == null) {
                target.quests.put(id, entry);
            } else if (existing.completed) {
                // Keep the destination's team claim flags across the merge.
                boolean claimed = existing.teamClaimed;
                boolean auto = existing.teamAutoClaimed;
                // merge ORs the team flags, so they are saved first and restored afterwards,
                // keeping the destination's own team claim state.
                ReloadRules.merge(existing, entry, quest.taskSignature());
                existing.teamClaimed = claimed;
                existing.teamAutoClaimed = auto;
            } else {
                // Mid-flight: accumulate into the destination's running record.
                ReloadRules.merge(existing, entry, quest.taskSignature());
            }
            store.markDirty(from, id);
            store.markDirty(to, id);
            moved++;
        }
        return moved;
    }

    /**
     * Copies the team-scope progress of owner {@code team} into the record of
     * {@code player} when the player leaves. Returns the number of quests copied.
     */
    public static int leave(ProgressStore store, QuestBook book, UUID team, UUID player,
            Set<UUID> members) {
        // A player who is their own team owner has nothing to copy.
        if (team.equals(player)) return 0;
        OwnerProgress target = store.owner(player);
        int moved = 0;
        // The team record is only read here, and marked dirty only when its own flags change; the
        // leaver gets independent copies.
        for (var e : store.owner(team).quests.entrySet()) {
            Quest quest = teamQuest(book, e.getKey());
            if (quest == null) continue;
            QuestProgress copy = e.getValue().copy();
            // Completed quest with team rewards: if another member can still
            // claim, the leaver's copy counts as team-claimed; otherwise the
            // team's own record does.
            if (copy.completed && quest.rewards().stream().anyMatch(Reward::team)) {
                boolean untaken = members.stream().anyMatch(
                        m -> !m.equals(player) && !copy.claimedBy.contains(m));
                // The team claim is set on only one record, so team rewards are not granted again
                // through both the team and the leaver.
                QuestProgress donor = untaken ? copy : e.getValue();
                donor.teamClaimed = true;
                donor.teamAutoClaimed = true;
                if (!untaken) store.markDirty(team, e.getKey());
            }
            target.quests.put(e.getKey(), copy);
            store.markDirty(player, e.getKey());
            moved++;
        }
        return moved;
    }

    /**
     * The quest when {@code id} names a known quest in a team-scoped chapter,
     * else null.
     */
    private static @Nullable Quest teamQuest(QuestBook book, String id) {
        Quest quest = book.quests().get(id);
        if (quest == null) return null;
        Chapter chapter = book.chapters().get(quest.chapter());
        // A quest whose chapter is missing from the book counts as solo.
        return chapter != null && chapter.scope() == Scope.TEAM ? quest : null;
    }

}
