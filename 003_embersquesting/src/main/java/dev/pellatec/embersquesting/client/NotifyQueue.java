package dev.pellatec.embersquesting.client;

import dev.pellatec.embersquesting.client.ui.QuestNotifyScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;

import org.jetbrains.annotations.Nullable;

/**
 * Queue for quest unlock/completion/failure notifications; the whole batch opens in one
 * {@link QuestNotifyScreen} once no screen is open, the player is alive and a short calm after
 * being hurt has passed.
 */
public final class NotifyQueue {
    public enum Kind {UNLOCK, COMPLETE, FAIL;
        /** Lowercase key for the screen's translation-key suffix. */
        public String key() { return name().toLowerCase(Locale.ROOT); }
    }

    public record Entry(String questId, Kind kind, boolean pause) {}

    private static final List<Entry> pending = new ArrayList<>();
    /**
     * Sixty ticks is about three seconds at twenty ticks per second.
     */
    static final int CALM = 60; // ticks after a hurt before the screen may open
    private static long ticks;
    /**
     * Starts a full calm in the past so the first check is not blocked by a hurt that never
     * happened.
     */
    private static long hurt = -CALM;

    private NotifyQueue() {}

    public static void push(String questId, Kind kind, boolean pause) {
        Entry entry = new Entry(questId, kind, pause);
        // A duplicate of the same quest, kind and pause flag is queued once.
        if (!pending.contains(entry)) {
            pending.add(entry);
        }
    }

    /** Put an unopened batch back on the queue. */
    public static void requeue(List<Entry> entries) {
        // Going through push keeps the batch free of entries already queued again.
        entries.forEach(entry -> push(entry.questId(), entry.kind(), entry.pause()));
    }

    public static List<Entry> pending() {
        return List.copyOf(pending);
    }

    public static void clear() {
        pending.clear();
    }

    static boolean ready(boolean screen, boolean alive, long now, long lastHurt) {
        return !screen && alive && now - lastHurt >= CALM;
    }

    /** Only a single-player world with no LAN is truly paused while the menu shows. */
    static boolean pause(List<Entry> entries, boolean singleplayer, boolean published) {
        // Pausing is only requested when at least one entry asks for it and the world is
        // single-player and not opened to LAN.
        return singleplayer && !published && entries.stream().anyMatch(Entry::pause);
    }

    /** The batch to show now, or null when nothing is queued or we are not ready to show it. */
    static @Nullable List<Entry> take(boolean screen, boolean alive, long now, long lastHurt) {
        if (pending.isEmpty() || !ready(screen, alive, now, lastHurt)) {
            return null;
        }
        List<Entry> entries = List.copyOf(pending);
        // The batch is handed over whole and the queue emptied, so each entry opens at most once
        // unless requeued.
        pending.clear();
        return entries;
    }

    /** Shows the queued batch as a {@link QuestNotifyScreen} when nothing else holds the screen. */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Leaving the world drops pending notifications so they never show in another world.
        if (mc.player == null) {
            pending.clear();
            return;
        }
        ticks++;
        // Any tick with hurt time refreshes the calm window; this tick counter pauses with the
        // player absent.
        if (mc.player.hurtTime > 0) {
            hurt = ticks;
        }
        List<Entry> taken = take(mc.gui.screen() != null, mc.player.isAlive(), ticks, hurt);
        List<Entry> entries = taken == null ? List.of()
                : taken.stream().filter(e -> ClientQuests.book().quests().containsKey(e.questId())).toList();
        if (!entries.isEmpty()) {
            IntegratedServer server = mc.getSingleplayerServer();
            mc.gui.setScreen(new QuestNotifyScreen(entries,
                    pause(entries, server != null, server != null && server.isPublished())));
        }
    }
}
