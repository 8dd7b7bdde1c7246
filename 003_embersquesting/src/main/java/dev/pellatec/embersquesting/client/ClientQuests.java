package dev.pellatec.embersquesting.client;

import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;

import dev.pellatec.embersquesting.client.editor.ClientEditor;
import dev.pellatec.embersquesting.client.inventory.QuestItems;
import dev.pellatec.embersquesting.client.media.ListenReporter;
import dev.pellatec.embersquesting.client.media.MediaTriggers;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.client.ui.Toasts;
import dev.pellatec.embersquesting.net.C2SAbandonPayload;
import dev.pellatec.embersquesting.net.C2SAcceptPayload;
import dev.pellatec.embersquesting.net.C2SClaimAllPayload;
import dev.pellatec.embersquesting.net.C2SClaimPayload;
import dev.pellatec.embersquesting.net.C2SListenPayload;
import dev.pellatec.embersquesting.net.C2SSubmitTaskPayload;
import dev.pellatec.embersquesting.net.S2CEditResultPayload;
import dev.pellatec.embersquesting.net.S2CLanguageReloadPayload;
import dev.pellatec.embersquesting.net.S2CProgressPayload;
import dev.pellatec.embersquesting.net.S2CQuestBookPayload;
import dev.pellatec.embersquesting.net.S2CRefusalPayload;
import dev.pellatec.embersquesting.net.S2CStagesPayload;
import dev.pellatec.embersquesting.net.S2CStartsPayload;
import dev.pellatec.embersquesting.platform.NetworkHelper;
import dev.pellatec.embersquesting.progress.OwnerProgress;
import dev.pellatec.embersquesting.progress.ProgressLookup;
import dev.pellatec.embersquesting.progress.Progression;
import dev.pellatec.embersquesting.progress.QuestProgress;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.Dependencies;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.Visibility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** The synced data and its derived view on the client; what listeners see. */
public final class ClientQuests {
    /** Refusal history shown together so tasks failing in turn read as one story. */
    private static final int REFUSALS = 6;
    /**
     * Held weakly so a dialog closed elsewhere can be collected; a cleared reference means nothing
     * to merge into.
     */
    private static WeakReference<Dialog> refusal = new WeakReference<>(null);
    /**
     * Lines of the dialog now showing, at most REFUSALS long, in arrival order; kept in step with
     * targets.
     */
    private static List<String> refused = List.of();
    /**
     * One target per line in refused, same order, so both lists always have equal length.
     */
    private static List<Target> targets = List.of();

    /** Where a refusal came from; the dialog reports messages, editing acts on the quest. */
    record Target(String questId, int reward) {}
    private static QuestBook book = QuestBook.EMPTY;
    private static Set<String> hiddenChapters = Set.of();
    private static OwnerProgress progress = new OwnerProgress();
    private static final java.util.List<Runnable> listeners = new ArrayList<>();
    private static final Map<String, QuestState> states = new HashMap<>();
    private static final Set<String> complete = new HashSet<>();
    /**
     * Keyed by canonical quest id or by a chapter ref as written, listing the quests that depend
     * on it; rebuilt only when a book arrives.
     */
    private static Map<String, List<Quest>> dependents = Map.of();
    private static Map<String, List<Quest>> chapters = Map.of();
    private static Map<String, Integer> starts = Map.of();
    private static Set<String> revealed = Set.of();

    public static void addListener(final Runnable listener) { listeners.add(listener); }

    public static void removeListener(final Runnable listener) { listeners.remove(listener); }

    private static void changed() {
        // Iterates a copy so a listener may add or remove listeners while being notified.
        for (final Runnable listener : List.copyOf(listeners)) listener.run();
    }

    /** The viewer the states below were computed for. */
    @Nullable private static java.util.UUID viewer;
    /**
     * Zero until the first book arrives and again after clear().
     */
    private static long synced;

    private ClientQuests() {}

    public static QuestBook book() {
        return book;
    }

    /** Milliseconds of the last book sync. */
    public static long synced() {
        return synced;
    }

    public static OwnerProgress progress() {
        return progress;
    }

    /**
     * Reloads the language tables when the namespace has assets on the client. False when it
     * has none.
     */
    public static boolean reloadLanguage(final String namespace) {
        final Minecraft mc = Minecraft.getInstance();
        // Checked first so a namespace with no client assets is reported to the caller instead of
        // reloading for nothing.
        if (!mc.getResourceManager().getNamespaces().contains(namespace)) return false;
        // Runs on the client thread, since payload handlers may be called off it.
        mc.execute(() -> mc.getLanguageManager().onResourceManagerReload(mc.getResourceManager()));
        return true;
    }

    /** Tells the player in chat when the namespace could not be reloaded. */
    public static void accept(final S2CLanguageReloadPayload payload) {
        if (reloadLanguage(payload.namespace())) return;
        Minecraft.getInstance().gui.hud.getChat()
                .addClientSystemMessage(Component.translatable("embersquesting.command.lang.extract.reload"));
    }

    public static void accept(final S2CQuestBookPayload payload) {
        // Computed before the book is replaced, because the diff needs the old book; the reveal
        // toasts wait for the next full progress sync.
        revealed = revealed(book, payload.book(), ClientEditor.active());
        book = payload.book();
        hiddenChapters = payload.hiddenChapters();
        synced = System.currentTimeMillis();
        // Indexing must precede recompute, which walks the chapter groups built here.
        index();
        recompute();
        changed();
    }

    public static void accept(final S2CProgressPayload payload) {
        if (payload.full()) {
            // A full sync replaces the whole progress snapshot.
            progress = new OwnerProgress();
            // Stages go in before recompute so stage-gated states are settled against the new set.
            progress.stages.addAll(payload.stages());
            payload.entries().forEach(entry -> progress.quests.put(entry.questId(), entry.progress()));
            recompute();
            if (!revealed.isEmpty()) {
                // First view of a newly received book: announce the hidden quests it revealed.
                QuestToasts.announce(QuestToasts.diff(book,
                        new QuestToasts.Snapshot(seed(revealed, states), complete),
                        new QuestToasts.Snapshot(states, complete)));
                // Cleared so the same reveals are announced only once.
                revealed = Set.of();
            }
            reconcileWaypoints();
            if (ClientSettings.get().tracker().autoUnpin()) {
                // Only quests still in the book can be judged finished; a pin whose id is gone is
                // kept.
                ClientPins.prune(id -> book.quests().get(id) instanceof final Quest quest
                        && ClientPins.finished(quest, states.get(id)));
            }
            changed();
            return;
        }
        // States must belong to the current viewer before the partial update below overwrites some
        // of them.
        fresh();
        // Only what a grant could have moved is recomputed: the quest itself and its direct
        // dependents. Chapter completion is re-settled only when a quest's done flag flipped.
        final Set<Quest> affected = new java.util.LinkedHashSet<>();
        boolean flipped = false;
        // Failure counts before and after, so a new failure can still be announced.
        final Map<String, Integer> failedBefore = new HashMap<>();
        final Map<String, Integer> failedAfter = new HashMap<>();
        final Set<String> cleared = new HashSet<>();
        // The old entries, which media triggers compare against.
        final Map<String, QuestProgress> olds = new HashMap<>();
        for (final S2CProgressPayload.Entry entry : payload.entries()) {
            // Null when the quest had no entry yet; done() and the failure count treat that as not
            // done with zero failures.
            final QuestProgress old = progress.quests.get(entry.questId());
            olds.put(entry.questId(), old);
            final boolean was = done(old);
            // Started before, now neither started nor done: its waypoint has nothing to point at.
            if (old != null && old.started() && !entry.progress().started() && !done(entry.progress())) {
                cleared.add(entry.questId());
            }
            failedBefore.put(entry.questId(), old == null ? 0 : old.failures);
            failedAfter.put(entry.questId(), entry.progress().failures);
            // Written before any state is computed, so the lookup built below sees every entry of
            // this payload.
            progress.quests.put(entry.questId(), entry.progress());
            flipped |= was != done(entry.progress());
            final Quest quest = book.quests().get(entry.questId());
            // An entry for an id the book lacks still updates progress but moves no state.
            if (quest == null) continue;
            affected.add(quest);
            affected.addAll(dependents.getOrDefault(quest.id(), List.of()));
            // Anything gated behind the chapter being finished may have unlocked too.
            affected.addAll(dependents.getOrDefault("chapter:" + quest.chapter(), List.of()));
        }
        final ProgressLookup lookup = ProgressLookup.of(progress);
        // The states from before they are overwritten, for the toast diff.
        final Map<String, QuestState> before = new HashMap<>();
        final Map<String, QuestState> after = new HashMap<>();
        for (final Quest quest : affected) {
            final QuestState now = Progression.state(book, lookup, quest, viewer);
            // Map.put returns the prior state, so before holds null for a quest that had none.
            before.put(quest.id(), states.put(quest.id(), now));
            after.put(quest.id(), now);
        }
        // Completed chapters are compared against their pre-sync set so a newly finished one
        // gets its toast.
        final Set<String> was = flipped ? Set.copyOf(complete) : complete;
        if (flipped) chapters(lookup);
        QuestToasts.announce(QuestToasts.diff(book,
                new QuestToasts.Snapshot(before, was, failedBefore),
                new QuestToasts.Snapshot(after, complete, failedAfter)));
        for (final S2CProgressPayload.Entry entry : payload.entries()) {
            final Quest quest = book.quests().get(entry.questId());
            if (quest == null) continue;
            MediaTriggers.fire(quest, MediaTriggers.events(olds.get(quest.id()), entry.progress(),
                    before.get(quest.id()), after.get(quest.id())));
        }
        // Runs before reconcileWaypoints, which only removes marks of completed, claimed or
        // missing quests.
        cleared.forEach(Waypoints::removeFor);
        reconcileWaypoints();
        changed();
    }

    public static void accept(final S2CStagesPayload payload) {
        // States and chapters are copied because recompute clears and refills the same collections
        // in place.
        final QuestToasts.Snapshot before = new QuestToasts.Snapshot(new HashMap<>(states), Set.copyOf(complete));
        progress.stages.clear();
        progress.stages.addAll(payload.stages());
        recompute();
        QuestToasts.announce(QuestToasts.diff(book, before, new QuestToasts.Snapshot(states, complete)));
        changed();
    }

    /** Hands the server's edit result to the editor. */
    public static void accept(final dev.pellatec.embersquesting.net.S2CEditResultPayload payload) {
        ClientEditor.result(payload);
    }

    public static void accept(final dev.pellatec.embersquesting.net.S2CRefusalPayload payload) {
        // Refusals arriving while the previous dialog is still showing stack into one dialog.
        final Dialog open = refusal.get();
        // A dialog still referenced but no longer on screen is not merged into; a fresh history
        // starts.
        final boolean merge = open != null && QuestScreen.showing(open);
        final List<String> lines = merge
                ? refused(refused, payload.message().getString())
                : List.of(payload.message().getString());
        final List<Target> all = merge
                ? refused(targets, new Target(payload.questId(), payload.reward()))
                : List.of(new Target(payload.questId(), payload.reward()));
        // Only the same reward can be offered for editing, and only when the rest agree.
        final Target target = all.get(0);
        // The old dialog is closed in every case, whether merged or not.
        if (open != null) open.close();
        final Dialog dialog = Dialog.showNotification(Component.translatable("embersquesting.refused").getString(),
                String.join("\n", lines), () -> {
        });
        // Offered to whoever may edit the book, and only when every line shares the one reward;
        // a dialog of several targets cannot edit any of them.
        if (!target.questId().isEmpty() && all.stream().allMatch(target::equals)
                && ClientEditor.allowed() && QuestScreen.layers() != null) {
            dialog.addButton(new Button().setText(Component.translatable("embersquesting.ui.edit_reward"))
                    .setOnClick(e -> {
                        dialog.close();
                        QuestScreen.editReward(target.questId(), target.reward());
                    }));
        }
        // The history is kept only when the dialog was actually shown, so the next refusal merges
        // into something visible.
        if (QuestScreen.showDialog(dialog)) {
            refusal = new WeakReference<>(dialog);
            refused = lines;
            targets = all;
        } else {
            // No screen to show it in: the chat line below is the record, and the stacked lines
            // are dropped.
            refusal = new WeakReference<>(null);
            refused = List.of();
            targets = List.of();
            Minecraft.getInstance().gui.hud.getChat().addClientSystemMessage(payload.message());
        }
    }

    public static void accept(final S2CStartsPayload payload) {
        // Copied so later changes to the payload's map cannot alter what is read here.
        starts = Map.copyOf(payload.blocked());
        changed();
    }

    /** The blocked-start value the server sent for the quest, or -1 when none. */
    public static int startBlocked(final String questId) {
        return starts.getOrDefault(questId, -1);
    }

    /**
     * Appends and keeps the newest REFUSALS items; with 6 held, adding a 7th drops the oldest and
     * returns 6.
     */
    static <T> List<T> refused(final List<T> lines, final T line) {
        final List<T> merged = new ArrayList<>(lines);
        merged.add(line);
        // The result is immutable, so callers cannot grow the history past the cap.
        return List.copyOf(merged.subList(Math.max(0, merged.size() - REFUSALS), merged.size()));
    }

    public static Set<String> stages() {
        return progress.stages;
    }

    @Nullable
    public static QuestState state(final String ref) {
        fresh();
        // Resolves aliases first; an unknown ref gives null rather than a state.
        final String id = book.canonical(ref);
        return id == null ? null : states.get(id);
    }

    public static boolean chapterHidden(final String chapter) {
        return hiddenChapters.contains(chapter);
    }

    /** Whether the chapter is complete for the current viewer. */
    public static boolean complete(final String chapter) {
        fresh();
        return complete.contains(chapter);
    }

    /** Done once completed, or once a repeatable quest has any completions. */
    private static boolean done(final @Nullable QuestProgress entry) {
        return entry != null && (entry.completed || entry.completions > 0);
    }

    /**
     * The hidden quests a book that a player already holds has just learnt of. Empty for the
     * first book received, since everything in it is new to that player; and empty during
     * editing.
     */
    static Set<String> revealed(final QuestBook before, final QuestBook after, final boolean editing) {
        // Identity comparison: only the EMPTY instance counts as no previous book.
        if (before == QuestBook.EMPTY || editing) return Set.of();
        final Set<String> ids = new HashSet<>();
        for (final Quest quest : after.quests().values()) {
            // A quest already known under an old id that now aliases to it is not a discovery.
            final boolean already = after.aliases().entrySet().stream()
                    .anyMatch(a -> a.getValue().equals(quest.id()) && before.quests().containsKey(a.getKey()));
            // Only hidden quests count: visible ones were never unknown to the player.
            if (quest.visibility() == Visibility.HIDDEN && !before.quests().containsKey(quest.id()) && !already) {
                ids.add(quest.id());
            }
        }
        return ids;
    }

    /**
     * The prior states to diff revealed quests against: available or in-progress quests count as
     * previously locked, so their reveal is announced; other states are kept as they are.
     */
    static Map<String, QuestState> seed(final Set<String> revealed, final Map<String, QuestState> states) {
        final Map<String, QuestState> seeded = new HashMap<>();
        for (final String id : revealed) {
            final QuestState now = states.get(id);
            if (now != null) {
                // LOCKED as the prior state makes the diff see a change and announce it; completed
                // or claimed quests are seeded unchanged so no change is seen.
                seeded.put(id, now == QuestState.AVAILABLE || now == QuestState.IN_PROGRESS
                        ? QuestState.LOCKED : now);
            }
        }
        return seeded;
    }

    private static void index() {
        final Map<String, List<Quest>> deps = new HashMap<>();
        final Map<String, List<Quest>> grouped = new HashMap<>();
        for (final Quest quest : book.quests().values()) {
            quest.deps().refs()
                    // Chapter refs stay as written; quest refs resolve to canonical ids.
                    .map(ref -> Dependencies.chapter(ref) != null ? ref : book.canonical(ref))
                    .filter(Objects::nonNull)
                    .distinct() // the same dependency listed twice counts once
                    .forEach(id -> deps.computeIfAbsent(id, k -> new ArrayList<>()).add(quest));
            grouped.computeIfAbsent(quest.chapter(), k -> new ArrayList<>()).add(quest);
        }
        dependents = deps;
        chapters = grouped;
        // Run on every book change so what is listened for matches the new book.
        ListenReporter.want(book);
    }

    /** Recomputes when the viewer changed since the states were computed. */
    private static void fresh() {
        // The viewer can change without any sync, so every read of states or chapters checks it
        // first.
        if (!java.util.Objects.equals(viewer, dev.pellatec.embersquesting.client.ClientOwner.viewer()))
            recompute();
    }

    private static void recompute() {
        // Stored before computing so fresh() will not trigger again for this viewer.
        viewer = dev.pellatec.embersquesting.client.ClientOwner.viewer();
        final ProgressLookup lookup = ProgressLookup.of(progress);
        states.clear();
        for (final Quest quest : book.quests().values()) {
            states.put(quest.id(), Progression.state(book, lookup, quest, viewer));
        }
        chapters(lookup);
        // States changed, so cached quest item results are dropped.
        dev.pellatec.embersquesting.client.inventory.QuestItems.clear();
    }

    private static void chapters(final ProgressLookup lookup) {
        // Cleared and refilled in place, since other code holds the same set object.
        complete.clear();
        chapters.forEach((id, quests) -> {
            if (Progression.chapterComplete(book, lookup, quests)) complete.add(id);
        });
    }

    // Sends.

    public static void listen(final String source, final float seconds,
                              final java.util.List<C2SListenPayload.Range> ranges) {
        NetworkHelper.getInstance().sendToServer(new C2SListenPayload(source, seconds, ranges));
    }

    public static void submit(final String questId, final int taskIndex) {
        NetworkHelper.getInstance().sendToServer(new C2SSubmitTaskPayload(questId, taskIndex));
    }

    public static void claim(final String questId, final int choice) {
        NetworkHelper.getInstance().sendToServer(new C2SClaimPayload(questId, choice));
    }

    public static void accept(final String questId) {
        NetworkHelper.getInstance().sendToServer(new C2SAcceptPayload(questId));
    }

    public static void abandon(final String questId) {
        NetworkHelper.getInstance().sendToServer(new C2SAbandonPayload(questId));
    }

    /** Claims everything claimable from one place. The server computes the set off its own
     *  state; the client only asks. */
    public static void claimAll() {
        NetworkHelper.getInstance().sendToServer(new C2SClaimAllPayload());
    }

    /** One line per quest with its current state. */
    public static java.util.List<String> statusLines() {
        return book.quests().values().stream()
                .map(quest -> quest.id() + " " + state(quest.id()))
                .toList();
    }

    /**
     * Keeps map markers from outliving the quest that put them there: a completed or claimed
     * quest, or one no longer in the book, loses its marker. Guarded on a loaded book: before one
     * arrives, every id would "no longer exist" and all waypoints would vanish at world join.
     */
    private static void reconcileWaypoints() {
        for (final String id : java.util.List.copyOf(Waypoints.marks().keySet())) {
            final QuestState state = states.get(id);
            // A null state, for an id the book lacks, only removes the mark once a book is loaded.
            if (state == QuestState.COMPLETED || state == QuestState.CLAIMED
                    || (book != QuestBook.EMPTY && book.quest(id) == null))
                Waypoints.removeFor(id);
        }
    }

    /**
     * Clears everything synced and local for disconnect or resync, including world-scoped marks
     * and waypoints so they never carry into the next world.
     */
    public static void clear() {
        refusal = new WeakReference<>(null);
        refused = List.of();
        targets = List.of();
        book = QuestBook.EMPTY;
        hiddenChapters = Set.of();
        synced = 0;
        progress = new OwnerProgress();
        states.clear();
        complete.clear();
        dependents = Map.of();
        chapters = Map.of();
        starts = Map.of();
        revealed = Set.of();
        viewer = null;
        ClientEditor.clear();
        ClientPins.clear();
        dev.pellatec.embersquesting.client.inventory.QuestItems.clear();
        LocateResults.clear();
        ClickUses.clear();
        Waypoints.clear();
        Glow.clear();
        Toasts.clear();
    }
}
