package dev.pellatec.embersquesting.server;

import dev.pellatec.embersquesting.edit.Editors;
import dev.pellatec.embersquesting.progress.ProgressLookup;
import dev.pellatec.embersquesting.progress.ProgressStore;
import dev.pellatec.embersquesting.progress.Progression;
import dev.pellatec.embersquesting.progress.QuestProgress;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Fail;
import dev.pellatec.embersquesting.quest.FailTrigger;
import dev.pellatec.embersquesting.quest.FailTriggers;
import dev.pellatec.embersquesting.quest.ProgressionMode;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.Scope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Completion, acceptance, abandoning and failing of quests, over the state checks of
 * {@link Progression}. State changes are marked dirty and reported through {@link QuestEvents}.
 */
public final class QuestEngine {
    private QuestEngine() {
    }

    /**
     * Completes every task (the editor's "force complete"). Returns false for an unknown quest.
     * The owner is passed explicitly so this works offline.
     */
    public static boolean complete(MinecraftServer server, UUID owner, String questId, @Nullable ServerPlayer player) {
        QuestBook book = ServerQuests.book();
        Quest quest = book.quest(questId);
        if (quest == null) {
            return false;
        }
        ProgressStore store = ProgressStore.get(server);
        QuestProgress progress = store.owner(owner).getOrCreate(quest);
        // Every task is set to its target rather than adding to it, so repeating the call leaves
        // the values unchanged; the loop assumes the progress array has one slot per quest task.
        for (int i = 0; i < progress.tasks.length; i++) {
            progress.tasks[i] = quest.tasks().get(i).target();
        }

        // Progress is marked dirty even when the quest was already complete, because the task
        // values may still have changed; only a new completion fires the finish cascade.
        boolean finished = finish(progress);
        store.markDirty(owner, quest.id());
        if (finished) {
            // A null player is allowed here; the cascade then resolves owners from the owner
            // alone.
            QuestEvents.finished(server, player, owner, quest);
        }
        return true;
    }

    /**
     * Clears progress of {@code quests} for every player, forgets their click actions and, for
     * chapters whose quests are all selected, the chapter records too. Returns the count reported
     * by the store's reset.
     */
    public static int reset(Collection<ServerPlayer> players, Collection<Quest> quests) {
        QuestBook book = ServerQuests.book();
        Set<String> actions = actionOwners(book, quests);
        // Chapter ids that the book no longer resolves are dropped, so forgetting chapter records
        // only touches known chapters.
        List<Chapter> chapters = wholeChapters(book, quests).stream()
            .map(book.chapters()::get).filter(Objects::nonNull).toList();
        int removed = 0;
        boolean forgot = false;

        for (ServerPlayer player : players) {
            ProgressStore store = ProgressStore.get(player.level().getServer());
            // The owner is resolved per player and quest, so a TEAM quest resets the team's record
            // and a SOLO quest resets the player's own.
            removed += store.reset(quests, quest -> Owners.of(player, quest));
            store.forgetActions(player.getUUID(), actions);
            // The empty string is sent to resync click actions after the forget above.
            ClickActionRunner.sync(player, "");

            for (Chapter chapter : chapters) {
                // Uses |= so one forgotten chapter for any player is enough to trigger the resync
                // below.
                forgot |= store.forgetChapter(Owners.of(player, chapter.scope()), chapter.id());
            }
        }
        if (forgot) {
            // Only reached when something was forgotten, which requires at least one player, so
            // the iterator always has a first element here.
            Chapters.resync(players.iterator().next().level().getServer());
        }
        return removed;
    }

    /**
     * The ids whose click actions a reset forgets: the quest ids plus the ids of chapters
     * selected as a whole.
     */
    static Set<String> actionOwners(QuestBook book, Collection<Quest> quests) {
        Set<String> ids = new HashSet<>();
        quests.forEach(quest -> ids.add(quest.id()));
        // Chapters picked as a whole also own click actions, so their ids join the quest ids.
        ids.addAll(wholeChapters(book, quests));
        return ids;
    }

    /**
     * The chapters whose quests are all among {@code quests}. A partly selected chapter is not
     * included.
     */
    static Set<String> wholeChapters(QuestBook book, Collection<Quest> quests) {
        Set<String> ids = quests.stream().map(Quest::id).collect(Collectors.toSet());
        // Each chapter is tested once. Example: chapter A has quests a1 and a2; selecting a1 alone
        // leaves A out, while selecting a1 and a2 includes it.
        return quests.stream().map(Quest::chapter).distinct()
            .filter(chapter -> book.chapterQuests(chapter).stream()
                .allMatch(quest -> ids.contains(quest.id())))
            .collect(Collectors.toSet());
    }

    /**
     * Accepts a manual quest: the player declares they are starting it. Start restrictions are
     * skipped. Returns false for an unknown, automatic or non-available quest.
     */
    public static boolean accept(ServerPlayer player, String questId) {
        Quest quest = ServerQuests.book().quest(questId);
        // Forced acceptance skips start restrictions but still needs a manual quest in the
        // AVAILABLE state.
        return quest != null && accept(player, quest, true) == null;
    }

    /**
     * Accepts like {@link #accept(ServerPlayer, String)} but reports why the quest was refused,
     * or null once accepted. Concealed quests read as not visible, so a player cannot start a
     * quest they cannot see by naming it.
     */
    public static @Nullable Refusal tryAccept(ServerPlayer player, String questId) {
        Quest quest = ServerQuests.book().quest(questId);
        if (quest == null) {
            // An unknown id is reported the same way as a concealed quest, so the reply does not
            // show whether the id exists.
            return Refusal.NOT_VISIBLE;
        }
        ProgressStore store = ProgressStore.get(player.level().getServer());
        ProgressLookup lookup = Owners.lookup(store, player);
        if (ServerQuests.concealed(ServerQuests.book(), lookup, quest)) {
            return Refusal.NOT_VISIBLE;
        }
        // Secrecy is checked before the acceptance itself.
        Refusal secret = Refusal.secret(ServerQuests.book(), lookup, quest, Editors.isEditor(player));
        return secret != null ? secret : accept(player, quest, false);
    }

    private static @Nullable Refusal accept(ServerPlayer player, Quest quest, boolean force) {
        QuestState state = state(player, quest);
        // Automatic quests and quests in any state other than AVAILABLE are refused with the
        // reason matching that state.
        if (!quest.accept() || state != QuestState.AVAILABLE) {
            return Refusal.of(player, quest, state);
        }
        // Start restrictions apply unless the acceptance is forced.
        if (!force && Starts.blocked(quest, player) >= 0) {
            return Refusal.START_BLOCKED;
        }
        UUID owner = Owners.of(player, quest);
        ProgressStore store = ProgressStore.get(player.level().getServer());
        QuestProgress progress = store.owner(owner).getOrCreate(quest);
        progress.accepted = true;
        // Acceptance overwrites any earlier start time and starter, unlike started(), which keeps
        // an existing start.
        progress.startedAt = player.level().getGameTime();
        progress.startedBy = player.getUUID();
        store.markDirty(owner, quest.id());
        QuestEvents.accepted(player, owner, quest);
        return null;
    }

    /**
     * Abandons an accepted manual quest, clearing its in-progress state (or failing it when the
     * quest has a fail state). Only quests that allow abandoning can be abandoned, and only while
     * in progress. Returns false for an unknown quest, a non-abandonable state, or a player who
     * may not give up the owner's quest.
     */
    public static boolean abandon(ServerPlayer player, String questId) {
        return abandon(player, questId, false);
    }

    /** {@code trusted}: the caller passes the ownership check as an operator would. */
    public static boolean abandon(ServerPlayer player, String questId, boolean trusted) {
        Refusal refusal = tryAbandon(player, questId, trusted);
        // Only the ownership refusal is told to the player here; every other refusal just yields
        // false.
        if (refusal == Refusal.NOT_OWNER) {
            refusal.tell(player);
        }
        return refusal == null;
    }

    /**
     * Abandons like {@link #abandon(ServerPlayer, String, boolean)} but returns the refusal
     * instead of telling the player; null once abandoned.
     */
    public static @Nullable Refusal tryAbandon(ServerPlayer player, String questId, boolean trusted) {
        Quest quest = ServerQuests.book().quest(questId);
        if (quest == null) {
            return Refusal.NOT_VISIBLE;
        }
        QuestState state = state(player, quest);
        if (state != QuestState.IN_PROGRESS) {
            // This rejects an unknown progress state before ownership is checked, so a player
            // without rights still gets a state refusal first.
            return Refusal.of(player, quest, state);
        }

        UUID owner = Owners.of(player, quest);
        ProgressStore store = ProgressStore.get(player.level().getServer());
        QuestProgress progress = store.owner(owner).get(quest.id());
        // In progress without being accepted (or already completed) is nothing to abandon.
        if (!abandonable(quest, progress)) {
            return Refusal.STATE_CHANGED;
        }

        Scope scope = Owners.scope(quest);
        UUID leader = TeamProviders.current().owner(owner);
        if (!mayAbandon(scope, player.getUUID(), leader,
                trusted || player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))) {
            // TEAM quests refuse with NOT_OWNER; since SOLO always passes mayAbandon, any other
            // scope that fails reads as admin only.
            return scope == Scope.TEAM ? Refusal.NOT_OWNER : Refusal.ADMIN_ONLY;
        }

        // Progress is changed before punishment and events run, so listeners see the cleared or
        // failed attempt.
        abandoned(quest, progress, player.level().getGameTime());
        store.markDirty(owner, quest.id());
        // Abandoning a quest with a fail state counts as failing it.
        if (quest.fail().isPresent()) {
            // With no trigger, a death deferral never applies, so online players receive
            // consequences at once.
            punish(player, quest, owner, null);
        }
        QuestEvents.abandoned(player, owner, quest);
        return null;
    }

    /**
     * Fails a quest through the fail trigger named {@code triggerId}. Returns false for an
     * unknown quest or when the quest did not fail.
     */
    public static boolean fail(ServerPlayer player, String questId, String triggerId) {
        Quest quest = ServerQuests.book().quest(questId);
        return quest != null && fail(player, quest,
            trigger -> FailTriggers.matches(trigger, triggerId));
    }

    /**
     * Fires the first fail trigger leaf matching {@code match} while the quest is in progress.
     * Returns true when the quest failed; false for no fail state, a quest not in progress, no
     * matching leaf, or triggers that did not yet add up to a failure.
     */
    static boolean fail(ServerPlayer player, Quest quest, Predicate<FailTrigger> match) {
        if (quest.fail().isEmpty()) {
            return false;
        }
        List<FailTrigger> on = quest.fail().get().on();
        FailTrigger trigger = FailTriggers.leaves(on).filter(match).findFirst().orElse(null);
        // The state is checked after the trigger lookup, so quests without a matching leaf avoid
        // the progress query.
        if (trigger == null || state(player, quest) != QuestState.IN_PROGRESS) {
            return false;
        }

        UUID owner = Owners.of(player, quest);
        ProgressStore store = ProgressStore.get(player.level().getServer());
        QuestProgress progress = store.owner(owner).getOrCreate(quest);
        // The size is taken before fires() so a change can be detected; fires() may add to
        // failFired even when it does not fail the quest.
        int fired = progress.failFired.size();
        if (!FailTriggers.fires(on, match, progress.failFired)) {
            // Triggers recorded as fired are kept even though the quest has not failed yet.
            if (progress.failFired.size() != fired) {
                store.markDirty(owner, quest.id());
            }
            return false;
        }

        failed(quest, progress, player.level().getGameTime());
        store.markDirty(owner, quest.id());
        punish(player, quest, owner, trigger);
        QuestEvents.failed(player, owner, quest, trigger);
        return true;
    }

    /**
     * Applies a failed quest's consequences: to every team member for TEAM quests, otherwise to
     * the player. Offline members get them at a later login; a failure by the player's own death
     * is deferred for that player.
     */
    private static void punish(ServerPlayer player, Quest quest, UUID owner, @Nullable FailTrigger trigger) {
        ProgressStore store = ProgressStore.get(player.level().getServer());
        Collection<UUID> punished = Owners.scope(quest) == Scope.TEAM
            ? TeamProviders.current().members(owner)
            : List.of(player.getUUID());

        for (UUID id : punished) {
            // Members are looked up through the server's player list; anyone not online there is
            // handled as offline.
            ServerPlayer member = player.level().getServer().getPlayerList().getPlayer(id);
            if (member == null) {
                // The consequence is queued on the owner's record for that member, and setDirty
                // saves it.
                store.owner(owner).pend(id, quest.id());
                store.setDirty();
                continue;
            }
            if (member == player && trigger instanceof FailTrigger.Death) {
                // Deferred only for the acting player dying, so consequences are not given to
                // someone who is dead at that moment.
                Consequences.defer(member, quest);
            } else {
                Consequences.give(member, quest);
            }
        }
    }

    /** Fires Death fail triggers for the player's quests. */
    public static void died(ServerPlayer player) {
        trigger(player, trigger -> trigger instanceof FailTrigger.Death);
    }

    /** Fires Damage fail triggers whose minimum a positive {@code amount} reaches. */
    public static void damaged(ServerPlayer player, float amount) {
        // A zero or negative amount never fires, even for a trigger whose minimum is zero or less.
        trigger(player, trigger -> trigger instanceof FailTrigger.Damage damage
            && amount > 0 && amount >= damage.min());
    }

    /** Fires LeaveDimension fail triggers watching the dimension the player left. */
    public static void changedDimension(ServerPlayer player, ResourceKey<Level> from) {
        trigger(player, trigger -> trigger instanceof FailTrigger.LeaveDimension leave
            && leave.dimension().equals(from));
    }

    private static void trigger(ServerPlayer player, Predicate<FailTrigger> match) {
        ProgressStore store = ProgressStore.get(player.level().getServer());
        // The quests are copied first so that failing a quest, which fires listeners, cannot
        // disturb this iteration.
        for (Quest quest : List.copyOf(ServerQuests.book().quests().values())) {
            // Quests without a fail state are skipped before any progress lookup.
            if (quest.fail().isEmpty()) {
                continue;
            }
            QuestProgress progress = store.owner(Owners.of(player, quest)).get(quest.id());
            // With no progress record there is no attempt to fail.
            if (progress == null) {
                continue;
            }
            Scope scope = Owners.scope(quest);
            fail(player, quest, trigger -> match.test(trigger)
                && bound(trigger, scope, progress.startedBy, player.getUUID()));
        }
    }

    /**
     * Whether {@code player}'s action may fire {@code trigger} against an attempt: always for
     * SOLO quests, attempts without a starter, and the starter; Timer and KubeJS triggers fire
     * whoever acts.
     */
    static boolean bound(FailTrigger trigger, Scope scope, @Nullable UUID startedBy, UUID player) {
        return scope == Scope.SOLO || startedBy == null || startedBy.equals(player)
            || trigger instanceof FailTrigger.Timer
            || trigger instanceof FailTrigger.KubeJs;
    }

    /**
     * Operators may always abandon; SOLO quests may be abandoned by their player, TEAM quests
     * only by the team's owner.
     */
    static boolean mayAbandon(Scope scope, UUID player, UUID leader, boolean op) {
        // && binds tighter than ||, so player.equals(leader) only restricts TEAM quests.
        return op || scope == Scope.SOLO || scope == Scope.TEAM && player.equals(leader);
    }

    /** The quest's state for the player's progress owners, used by the accept/abandon/fail gates. */
    private static QuestState state(ServerPlayer player, Quest quest) {
        return Progression.state(ServerQuests.book(), Owners.lookup(
            ProgressStore.get(player.level().getServer()), player), quest, null);
    }

    /**
     * Only an accepted, not yet completed attempt of a quest that allows accepting and
     * abandoning can be abandoned.
     */
    static boolean abandonable(Quest quest, @Nullable QuestProgress progress) {
        return quest.accept() && quest.abandon() && progress != null && progress.accepted && !progress.completed;
    }

    /** Clears an attempt: task values, acceptance, start and fired fail triggers. */
    static void clear(Quest quest, QuestProgress progress) {
        // A fresh array resets every task to zero and follows the quest's current task count.
        progress.tasks = new long[quest.tasks().size()];
        progress.accepted = false;
        // -1 marks "not started", which started() tests with < 0.
        progress.startedAt = -1;
        progress.startedBy = null;
        progress.failFired.clear();
    }

    /**
     * What giving up means: with a fail state it counts as a failure ({@link #failed}),
     * otherwise the attempt is just cleared ({@link #clear}).
     */
    static void abandoned(Quest quest, QuestProgress progress, long now) {
        if (quest.fail().isPresent()) {
            failed(quest, progress, now);
        } else {
            clear(quest, progress);
        }
    }

    /** Clears the attempt and records when it failed and how many failures there were. */
    static void failed(Quest quest, QuestProgress progress, long now) {
        clear(quest, progress);
        progress.failedAt = now;
        // The failure count is kept across retries; clear() does not reset it.
        progress.failures++;
    }

    /** Clears a failure once its retry is ready; returns whether it did. */
    static boolean retry(Fail fail, QuestProgress progress, long now) {
        // A negative failedAt means there is no pending failure, so there is nothing to retry.
        if (progress.failedAt < 0 || !fail.retry().ready(progress.failedAt, now)) {
            return false;
        }
        progress.failedAt = -1;
        // The fired triggers are cleared so a new attempt starts counting toward failure from
        // nothing.
        progress.failFired.clear();
        return true;
    }

    /** Records the start of an attempt; an already started attempt keeps its time and player. */
    static void started(QuestProgress progress, long now, UUID player) {
        if (progress.startedAt < 0) {
            progress.startedAt = now;
            progress.startedBy = player;
        }
    }

    /**
     * Finishes a quest whose tasks are all done. Flexible quests also need their dependencies
     * met; other modes finish on tasks alone. Returns true if it newly completed.
     */
    public static boolean finishIfDone(QuestBook book, ProgressLookup lookup, Quest quest, QuestProgress progress) {
        return quest.tasksComplete(progress.tasks)
            && (quest.mode() != ProgressionMode.FLEXIBLE || Progression.depsMet(book, lookup, quest.deps()))
            && finish(progress);
    }

    /**
     * After a quest completes, finishes any Flexible quest whose dependencies mention it and
     * which is now done. Returns the freshly completed quests so the caller can grant rewards
     * and fire events.
     */
    static List<Quest> finishWaiting(QuestBook book, ProgressLookup lookup, Quest done) {
        List<Quest> finished = new ArrayList<>();
        for (Quest quest : book.quests().values()) {
            if (quest.mode() != ProgressionMode.FLEXIBLE || !quest.deps().mentions(book, done)) {
                continue;
            }
            QuestProgress progress = lookup.forQuest(quest).get(quest.id());
            // Quests with no progress record are skipped; they cannot be done.
            if (progress != null && finishIfDone(book, lookup, quest, progress)) {
                finished.add(quest);
            }
        }
        return finished;
    }

    private static boolean finish(QuestProgress progress) {
        // Already completed progress is left unchanged, so completions only counts new finishes.
        if (progress.completed) {
            return false;
        }

        progress.completed = true;
        progress.completions++;
        // Wall-clock milliseconds, unlike startedAt and failedAt, which are game ticks.
        progress.completedAt = System.currentTimeMillis();
        return true;
    }
}
