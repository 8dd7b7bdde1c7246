package dev.pellatec.embersquesting.server;

import dev.pellatec.embersquesting.net.S2CCelebratePayload;
import dev.pellatec.embersquesting.platform.NetworkHelper;
import dev.pellatec.embersquesting.progress.ProgressLookup;
import dev.pellatec.embersquesting.progress.Progression;
import dev.pellatec.embersquesting.progress.QuestProgress;
import dev.pellatec.embersquesting.quest.Celebration;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Completion-time helpers: the chapter-completed rule, and the celebration broadcast to nearby players. */
public final class Celebrations {
    private Celebrations() {}

    /**
     * True when the quest has been completed at most once, is counted
     * in its chapter, and its chapter is complete. At most one caller
     * gets true per chapter: the claim is recorded in `celebrated`.
     */
    static boolean completes(QuestBook book, ProgressLookup lookup, Quest quest, Set<String> celebrated) {
        QuestProgress progress = lookup.forQuest(quest).get(quest.id());
        // Values above 1 are rejected, so repeatable quests celebrate only on their first
        // completion.
        if (progress == null || progress.completions > 1) {
            return false;
        }

        List<Quest> ordered = book.chapterQuests(quest.chapter());

        boolean counted = Progression.counted(book, lookup, ordered).stream().anyMatch(q -> q.id().equals(quest.id()));
        // Set.add runs last, so the chapter is claimed only when every other test passes.
        return counted && Progression.chapterComplete(book, lookup, ordered) && celebrated.add(quest.chapter());
    }

    /** Broadcasts the celebration to players within view distance of `player`. An off celebration does nothing; an unknown shape or invalid sound id throws. */
    public static void celebrate(ServerPlayer player, Celebration celebration) {
        if (celebration.off()) {
            return;
        }

        // Validation runs before anything is sent, so a bad celebration reaches no player.
        if (!Celebration.SHAPES.contains(celebration.shape())) {
            throw new IllegalArgumentException("Unknown celebration shape " + celebration.shape() + ", expected one of " + Celebration.SHAPES);
        }

        if (!celebration.sound().isEmpty() && Identifier.tryParse(celebration.sound()) == null) {
            throw new IllegalArgumentException("Invalid celebration sound id " + celebration.sound());
        }

        ServerLevel level = player.level();
        // View distance is in chunks, so 10 chunks gives a radius of 160 blocks, compared squared.
        double range = level.getServer().getPlayerList().getViewDistance() * 16.0;

        // The payload is built once and carries the sender's position, so every receiver plays it
        // at the same place.
        S2CCelebratePayload payload = new S2CCelebratePayload(player.getX(), player.getY(), player.getZ(), celebration.safe());
        for (ServerPlayer other : level.players()) {
            if (other.distanceToSqr(player) <= range * range) {
                NetworkHelper.getInstance().sendToPlayer(other, payload);
            }
        }
    }
}
