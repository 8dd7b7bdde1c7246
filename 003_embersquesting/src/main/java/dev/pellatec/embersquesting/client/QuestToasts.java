package dev.pellatec.embersquesting.client;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;

import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.client.ui.QuestNode;
import dev.pellatec.embersquesting.client.ui.Toasts;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Notify;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.reward.Reward;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * Turns the difference between two progression snapshots into the sounds, toasts, popups and pins
 * the player sees.
 *
 * <p>A batch of more than two quests of one kind is grouped into a single counted toast, and a batch
 * plays at most one sound.
 */
public final class QuestToasts {
    private QuestToasts() {}

    /**
     * Quest states and open chapters at one point in time.
     *
     * @param failures fail counts per quest, so a repeated failure that lands in the same state still alerts
     */
    record Snapshot(Map<String, QuestState> quests, Set<String> chapters, Map<String, Integer> failures) {
        /**
         * Snapshots taken without fail counts compare as zero on both sides, so only a move into
         * FAILED reports a failure.
         */
        Snapshot(Map<String, QuestState> quests, Set<String> chapters) {
            this(quests, chapters, Map.of());
        }
    }

    /** The edges the sync crossed, not the states it landed on. */
    record Changes(
            List<Quest> completed,
            List<Quest> claimed,
            List<Quest> unlocked,
            /** Quests that moved to IN_PROGRESS. */
            List<Quest> started,
            List<Chapter> chapters,
            /** Quests that moved to FAILED or whose fail count went up. */
            List<Quest> failed) {}

    /**
     * Only quests present in the book and in both snapshots are compared; a quest that newly
     * appears in after is not reported as unlocked or started.
     */
    static Changes diff(QuestBook book, Snapshot before, Snapshot after) {
        var completed = new ArrayList<Quest>();
        var claimed = new ArrayList<Quest>();
        var unlocked = new ArrayList<Quest>();
        var started = new ArrayList<Quest>();
        var failed = new ArrayList<Quest>();
        // Quests unknown to the book or to either snapshot carry no news.
        for (var entry : after.quests().entrySet()) {
            var quest = book.quests().get(entry.getKey());
            var was = before.quests().get(entry.getKey());
            var now = entry.getValue();
            if (quest == null || was == null || now == null) continue;
            // A failure is either entering FAILED or a higher fail count; checked before the
            // equal-state skip so a repeated failure in the same state still counts.
            if ((was != QuestState.FAILED && now == QuestState.FAILED)
                    || after.failures().getOrDefault(quest.id(), 0)
                            > before.failures().getOrDefault(quest.id(), 0)) failed.add(quest);
            if (was == now) continue;
            // Ordinal order stands in for "before COMPLETED".
            if (was.compareTo(QuestState.COMPLETED) < 0 && now.compareTo(QuestState.COMPLETED) >= 0) completed.add(quest);
            if (now == QuestState.CLAIMED) claimed.add(quest);
            // A quest that unlocks straight into IN_PROGRESS is listed as both unlocked and
            // started, so it can be pinned twice; the pin calls see the same id each time.
            if (was == QuestState.LOCKED && (now == QuestState.AVAILABLE || now == QuestState.IN_PROGRESS)) {
                unlocked.add(quest);
            }
            if (now == QuestState.IN_PROGRESS) started.add(quest);
        }
        // Chapters keep the book's iteration order, and a chapter open in after but not in the
        // book is ignored.
        var chapters = book.chapters().values().stream()
                .filter(chapter -> after.chapters().contains(chapter.id()) && !before.chapters().contains(chapter.id()))
                .toList();
        return new Changes(completed, claimed, unlocked, started, chapters, failed);
    }

    static void announce(Changes changes) {
        var settings = ClientSettings.get();
        // A claimed quest is mute only when every one of its rewards is silent.
        var claimed = changes.claimed().stream().filter(quest -> !silent(quest)).toList();
        var tracker = settings.tracker();
        // A quest with nothing left to do loses its pin.
        if (tracker.autoUnpin()) changes.claimed().forEach(quest -> ClientPins.remove(quest.id()));
        if (tracker.autoUnpin()) {
            // A completed quest with no rewards will never be claimed, so completion is its last
            // step and the pin goes now.
            changes.completed().stream()
                    .filter(quest -> quest.rewards().isEmpty())
                    .forEach(quest -> ClientPins.remove(quest.id()));
        }
        // Started quests are pinned unless auto-pinning is off; "unlocked" pins unlocked quests too.
        var pin = tracker.autoPin();
        // Pins are added after removals, so a quest both claimed and started in one batch ends up
        // pinned.
        if (!pin.equals("off")) changes.started().forEach(quest -> ClientPins.add(quest.id()));
        if (pin.equals("unlocked")) changes.unlocked().forEach(quest -> ClientPins.add(quest.id()));

        // Each quest's notice decides between toast, popup and nothing; the player's settings gate it.
        var alerts = settings.alerts();
        // Routing queues popups immediately, before any sound plays; the returned lists hold only
        // the toasts.
        var completed = route(changes.completed(), NotifyQueue.Kind.COMPLETE, alerts.completed(), alerts.popups());
        var unlocked = route(changes.unlocked(), NotifyQueue.Kind.UNLOCK, alerts.unlocked(), alerts.popups());
        var failed = route(changes.failed(), NotifyQueue.Kind.FAIL, alerts.failed(), alerts.popups());

        // The most important sound of the batch wins and the rest are silent.
        if (alerts.chapter() && !changes.chapters().isEmpty()) play(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE);
        else if (heard(changes.completed(), NotifyQueue.Kind.COMPLETE, alerts.completed(), alerts.popups())) play(SoundEvents.PLAYER_LEVELUP);
        else if (alerts.claimed() && !claimed.isEmpty()) play(SoundEvents.EXPERIENCE_ORB_PICKUP);
        else if (heard(changes.unlocked(), NotifyQueue.Kind.UNLOCK, alerts.unlocked(), alerts.popups())) play(SoundEvents.UI_TOAST_IN);
        else if (heard(changes.failed(), NotifyQueue.Kind.FAIL, alerts.failed(), alerts.popups())) play(SoundEvents.NOTE_BLOCK_BASS.value(), 0.8f);

        toasts(completed, "completed");
        if (alerts.chapter()) {
            for (var chapter : changes.chapters()) {
                Toasts.push(
                        Component.translatable("embersquesting.toast.chapter"),
                        Description.legacy(chapter.title()),
                        QuestNode.texture(chapter.icon()));
            }
        }
        // Claimed quests have no per-quest notice mode; the claimed setting alone switches their
        // toasts on or off.
        toasts(alerts.claimed() ? claimed : List.of(), "claimed");
        toasts(unlocked, "unlocked");
        toasts(failed, "failed");
    }

    // Only a quest whose rewards are ALL silent goes unnoticed.
    static boolean silent(Quest quest) {
        // A quest with no rewards is not silent, so claiming it still alerts.
        return !quest.rewards().isEmpty()
                && quest.rewards().stream().allMatch(r -> r.auto() == Reward.Auto.SILENT);
    }

    /**
     * Routes one kind of notice. A quest's own {@link Notify.Mode} decides: {@code NONE} silences it,
     * {@code TOAST} turns it into a toast, each popup mode queues one. Popups the player turned off
     * come down to a toast, and {@code enabled} switches the whole kind off.
     *
     * @return the quests that alert as toasts; popups are queued as a side effect
     */
    static List<Quest> route(List<Quest> quests, NotifyQueue.Kind kind, boolean enabled, boolean popups) {
        var toasts = new ArrayList<Quest>();
        for (var quest : quests) {
            var mode = mode(quest, kind, enabled, popups);
            if (mode == Notify.Mode.TOAST) toasts.add(quest);
            else if (mode.popup()) NotifyQueue.push(quest.id(), kind, mode == Notify.Mode.PAUSE);
        }
        return toasts;
    }

    /** Whether at least one quest in the batch asks to alert -- the sound keys on this. */
    static boolean heard(List<Quest> quests, NotifyQueue.Kind kind, boolean enabled, boolean popups) {
        return quests.stream().anyMatch(quest -> mode(quest, kind, enabled, popups) != Notify.Mode.NONE);
    }

    static Notify.Mode mode(Quest quest, NotifyQueue.Kind kind, boolean enabled, boolean popups) {
        if (!enabled) return Notify.Mode.NONE;
        var mode = switch (kind) {
            case UNLOCK -> quest.notices().unlock();
            case COMPLETE -> quest.notices().complete();
            case FAIL -> quest.notices().fail();
        };
        // With popups turned off, a popup mode comes down to TOAST, so the quest still alerts and
        // heard still counts it.
        return mode.popup() && !popups ? Notify.Mode.TOAST : mode;
    }

    private static void toasts(List<Quest> quests, String kind) {
        if (quests.isEmpty()) return;
        var title = Component.translatable("embersquesting.toast." + kind);
        // Groups of one or two get separate toasts; three or more share one toast, so a batch of
        // five shows a single "5 quests" toast.
        if (quests.size() > 2) {
            // One counted toast for the group, with the icon of the first quest in it.
            var first = quests.getFirst();
            Toasts.push(title,
                    () -> Component.translatable("embersquesting.toast.quests", quests.size()),
                    () -> icon(current(first)));
        } else for (var quest : quests) {
            // Title and icon are resolved when the toast is drawn, so later edits to the quest show.
            Toasts.push(
                    title,
                    () -> Description.title(current(quest)),
                    () -> icon(current(quest)));
        }
    }

    private static Quest current(Quest quest) {
        // A quest missing from the current book falls back to the snapshot copy, so the toast
        // still has a title and icon.
        return ClientQuests.book().quests().getOrDefault(quest.id(), quest);
    }

    private static void play(SoundEvent sound) {
        play(sound, 0.6f);
    }

    /** Plays a UI sound at normal pitch, scaled by the player's sound volume setting. */
    private static void play(SoundEvent sound, float volume) {
        var settings = ClientSettings.get();
        // Volume is a percentage; a level-up at 0.6 with the setting at 50 plays at 0.3. A setting
        // of zero or less skips the sound.
        if (!settings.sounds() || settings.volume() <= 0) return;
        Minecraft.getInstance()
                .getSoundManager()
                .play(SimpleSoundInstance.forUI(sound, 1.0f, volume * settings.volume() / 100.0f));
    }

    /** The generic click sound. */
    public static void click() {
        play(SoundEvents.UI_BUTTON_CLICK.value(), 0.25f);
    }

    public static IGuiTexture icon(Quest quest) {
        return QuestNode.texture(quest);
    }
}
