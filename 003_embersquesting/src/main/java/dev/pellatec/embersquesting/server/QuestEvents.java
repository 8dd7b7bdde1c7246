/*
 * Routes quest lifecycle events to the listeners held in a shared copy-on-write list, calling each
 * listener in registration order. Every dispatcher except `handles` catches a listener's
 * RuntimeException, logs it and moves on to the next listener. `finished` is the completion path:
 * it grants rewards, fires the completion, may celebrate the chapter and reports unlocks. It then
 * recurses into each Flexible quest that `QuestEngine.finishWaiting` completed, passing along the
 * same lookup source and the same celebrated set.
 */
package dev.pellatec.embersquesting.server;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.progress.ProgressLookup;
import dev.pellatec.embersquesting.progress.ProgressStore;
import dev.pellatec.embersquesting.progress.Progression;
import dev.pellatec.embersquesting.quest.Celebration;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.FailTrigger;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.reward.CustomReward;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/** Server-side quest event router fired with resolved actors and stable progress keys. */
public final class QuestEvents {
    /**
     * Every method has a no-op or false default, so an implementer overrides only what it needs.
     * The three boolean methods are combined in different ways by their dispatchers.
     */
    public interface Listener {
        default void completed(@Nullable ServerPlayer player, UUID owner, Quest quest) {
        }

        default void unlocked(@Nullable ServerPlayer player, UUID owner, Quest quest) {
        }

        default void taskProgress(@Nullable ServerPlayer player, UUID owner, Quest quest,
            int taskIndex, long previous, long current) {
        }

        default void accepted(@Nullable ServerPlayer player, UUID owner, Quest quest) {
        }

        default void abandoned(@Nullable ServerPlayer player, UUID owner, Quest quest) {
        }

        default void failed(@Nullable ServerPlayer player, UUID owner, Quest quest, FailTrigger trigger) {
        }

        /** Custom rewards are exclusive: returning true cancels all later handlers. */
        default boolean customReward(ServerPlayer player, CustomReward reward) {
            return false;
        }

        /** Returns true to replace Embers Questing's celebration for this completion. */
        default boolean chapterCompleted(@Nullable ServerPlayer player, UUID owner, Chapter chapter) {
            return false;
        }

        default boolean handles(CustomReward reward) {
            return false;
        }
    }

    /**
     * Copy-on-write lets a listener register or unregister during dispatch without a
     * ConcurrentModificationException; a loop already running keeps iterating its old snapshot.
     */
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    private QuestEvents() {
    }

    /**
     * Registering the same listener twice adds two entries. Since List.remove drops only the first
     * match, one call of the returned Runnable leaves one entry behind.
     */
    public static Runnable register(Listener listener) {
        LISTENERS.add(listener);
        return () -> LISTENERS.remove(listener);
    }

    public static void completed(
        @Nullable ServerPlayer player,
        UUID owner,
        Quest quest
    ) {
        // The quest id is used only in the log message when a listener throws.
        fire(quest.id(), listener -> listener.completed(player, owner, quest));
    }

    public static void unlocked(
        @Nullable ServerPlayer player,
        UUID owner,
        Quest quest
    ) {
        fire(quest.id(), listener -> listener.unlocked(player, owner, quest));
    }

    public static void taskProgress(
        @Nullable ServerPlayer player,
        UUID owner,
        Quest quest,
        int taskIndex,
        long previous,
        long current
    ) {
        fire(quest.id(), listener -> listener.taskProgress(
            player, owner, quest, taskIndex, previous, current));
    }

    public static void accepted(
        @Nullable ServerPlayer player,
        UUID owner,
        Quest quest
    ) {
        fire(quest.id(), listener -> listener.accepted(player, owner, quest));
    }

    public static void abandoned(
        @Nullable ServerPlayer player,
        UUID owner,
        Quest quest
    ) {
        fire(quest.id(), listener -> listener.abandoned(player, owner, quest));
    }

    public static void failed(
        @Nullable ServerPlayer player,
        UUID owner,
        Quest quest,
        FailTrigger trigger
    ) {
        fire(quest.id(), listener -> listener.failed(player, owner, quest, trigger));
    }

    /** Returns whether the default celebration should run. */
    public static boolean chapterCompleted(
        @Nullable ServerPlayer player,
        UUID owner,
        Chapter chapter
    ) {
        // Example: listeners returning false, true, false give true, then false, then false. A
        // listener that throws leaves the value unchanged.
        boolean celebrate = true;
        for (Listener listener : LISTENERS) {
            try {
                // The compound assignment still calls every listener after one has asked to
                // replace the celebration, so all of them are notified.
                celebrate &= !listener.chapterCompleted(player, owner, chapter);
            } catch (RuntimeException exception) {
                Constants.LOGGER.error(
                    "Quest event listener failed on chapter {}", chapter.id(), exception);
            }
        }
        return celebrate;
    }

    public static boolean handles(CustomReward reward) {
        // anyMatch stops at the first true. There is no catch here, so an exception from `handles`
        // reaches the caller.
        return LISTENERS.stream().anyMatch(listener -> listener.handles(reward));
    }

    public static boolean customReward(
        ServerPlayer player,
        CustomReward reward
    ) {
        for (Listener listener : LISTENERS) {
            try {
                // The first listener to claim the reward ends the loop, and later listeners are
                // never called. A listener that throws is logged and the next one is tried.
                if (listener.customReward(player, reward)) {
                    return true;
                }
            } catch (RuntimeException exception) {
                Constants.LOGGER.error(
                    "Quest event listener failed on custom reward {}",
                    reward.id(), exception);
            }
        }
        return false;
    }

    /**
     * Grants a freshly completed quest's rewards, fires its completion, celebrates a completed
     * chapter and reports quests it unlocked, then cascades: every Flexible quest it lets finish
     * is marked dirty and finished the same way, recursively.
     */
    static void finished(MinecraftServer server, @Nullable ServerPlayer player, UUID owner, Quest quest) {
        // Each top-level completion starts with no placer and an empty celebrated set.
        finished(server, player, null, owner, quest, new HashSet<>());
    }

    static void finished(MinecraftServer server, @Nullable ServerPlayer player,
        @Nullable Owners.Placer placer, UUID owner, Quest quest, Set<String> celebrated) {
        RewardEngine.completed(server, owner, quest);
        completed(player, owner, quest);
        ProgressStore store = ProgressStore.get(server);
        // Picks where progress is read from, in order: the online player's owners, else the
        // placer's owners, else only this one owner's progress.
        ProgressLookup lookup = player != null ? Owners.lookup(store, player)
            : placer != null ? Owners.lookup(store, server, placer)
            : ProgressLookup.of(store.owner(owner));
        QuestBook book = ServerQuests.book();
        Chapter chapter = book.chapters().get(quest.chapter());
        // Listeners are asked only after `Celebrations.completes` agrees, and they are asked even
        // when no player is online. Only the default celebration needs a non-null player.
        if (chapter != null && Celebrations.completes(book, lookup, quest, celebrated)
            && chapterCompleted(player, owner, chapter) && player != null) {
            // The theme is the book this chapter belongs to.
            Celebrations.celebrate(player, Celebration.of(book.book(chapter.book()), chapter));
        }
        // Unlocks are only worked out when someone listens for them.
        if (!LISTENERS.isEmpty()) {
            for (Quest next : Progression.unlockedBy(ServerQuests.book(), lookup, quest)) {
                // The owner is resolved per unlocked quest, because its scope can differ from the
                // completed quest's.
                unlocked(player, owner(player, placer, owner, next), next);
            }
        }

        // `finishWaiting` has already marked these quests completed in memory. A later level
        // cannot return them again, because `finish` refuses an already completed quest, so the
        // recursion ends.
        for (Quest waiting : QuestEngine.finishWaiting(ServerQuests.book(), lookup, quest)) {
            UUID nextOwner = owner(player, placer, owner, waiting);
            // The completion happened inside `finishWaiting`, so it is marked dirty here before
            // the cascade continues.
            store.markDirty(nextOwner, waiting.id());
            finished(server, player, placer, nextOwner, waiting, celebrated);
        }
    }

    /**
     * Whose quest a cascaded completion is: the player's own owner for it, otherwise the
     * placer's owner for the quest's scope, otherwise the given owner.
     */
    static UUID owner(@Nullable ServerPlayer player, @Nullable Owners.Placer placer, UUID owner, Quest quest) {
        if (player != null) {
            return Owners.of(player, quest);
        }
        // Without a placer, the given owner is reused for every cascaded quest whatever its scope.
        return placer == null ? owner : placer.owner(Owners.scope(quest), null);
    }

    private static void fire(String questId, Consumer<Listener> event) {
        for (Listener listener : LISTENERS) {
            try {
                event.accept(listener);
            } catch (RuntimeException exception) {
                // The exception is logged and the loop goes on, so one failing listener does not
                // keep the others from the event.
                Constants.LOGGER.error("Quest event listener failed on {}", questId, exception);
            }
        }
    }
}
