package dev.pellatec.embersquesting.client.media;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.net.C2SListenPayload;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.Task;
import dev.pellatec.embersquesting.quest.tasks.ConditionedTask;
import dev.pellatec.embersquesting.quest.tasks.ListenTask;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * Watches the players that belong to {@code listen} tasks and reports covered ranges.
 *
 * <p>Players report their position, contiguous positions become a range, and a jump or a pause
 * closes it.
 */

public final class ListenReporter {
    /**
     * Minimum gap between two sends for the same source.
     */
    private static final long EVERY_MS = 1000L;

    /** Largest forward step, in seconds, between two samples that still continues a range. */
    private static final double GAP = 1.0;

    private static final Map<MediaPlayer, Segments> PLAYERS = new HashMap<>();
    private static final Map<Identifier, Batch> BATCHES = new HashMap<>();
    private static Set<Identifier> wanted = Set.of();

    private ListenReporter() {
    }

    /** The sources current quests read audio from. */
    public static void want(QuestBook book) {
        Set<Identifier> sources = new HashSet<>();
        for (Quest quest : book.quests().values()) {
            for (Task task : quest.tasks()) {
                // A conditioned task is unwrapped one level so its inner listen task still counts.
                Task probe = task instanceof ConditionedTask conditioned ? conditioned.inner() : task;
                if (!(probe instanceof ListenTask listen)) {
                    continue;
                }
                // Sources that do not parse are dropped instead of failing the whole book.
                Identifier source = Identifier.tryParse(listen.source());
                if (source != null) {
                    sources.add(source);
                }
            }
        }
        // Replaced as a whole, so sample() always reads a complete set.
        wanted = Set.copyOf(sources);
    }

    /** Records the player's current position, counting it only while the player is playing. */
    static void sample(MediaPlayer player) {
        // Players of sources no quest listens to are never tracked.
        if (!wanted.contains(player.source())) {
            return;
        }
        Segments segments = PLAYERS.computeIfAbsent(player, key -> new Segments());
        segments.sample(player.position(), player.state() == MediaPlayer.State.PLAYING);
        Batch batch = BATCHES.computeIfAbsent(player.source(), key -> new Batch());
        // The latest player's length wins when several play one source.
        batch.duration = (float) player.fileDuration();
        batch.add(segments.cut());
    }

    /** Called when a player closes; ends its run at the final position. */
    static void closed(MediaPlayer player) {
        Segments segments = PLAYERS.remove(player);
        if (segments != null) {
            // A final non-playing sample closes any open run at the last position.
            segments.sample(player.position(), false);
            BATCHES.computeIfAbsent(player.source(), key -> new Batch()).add(segments.cut());
        }
    }

    /** Sends each source's pending ranges, at most once a second per source. */
    static void send(long now) {
        if (Minecraft.getInstance().getConnection() == null) {
            return;
        }
        for (Map.Entry<Identifier, Batch> entry : BATCHES.entrySet()) {
            Batch batch = entry.getValue();
            // Batches with nothing pending keep their old send time, so new ranges can go out
            // right away.
            if (now - batch.sent < EVERY_MS || !batch.pending()) {
                continue;
            }
            batch.sent = now;
            ClientQuests.listen(entry.getKey().toString(), batch.duration, batch.take());
        }
    }

    static void clear() {
        PLAYERS.clear();
        BATCHES.clear();
        wanted = Set.of();
    }

    /** One player's run of contiguous positions, cut whenever it stops advancing. */
    static final class Segments {
        private final List<C2SListenPayload.Range> done = new ArrayList<>();
        private double from = -1;
        private double last = -1;

        void sample(double position, boolean playing) {
            // A run continues only while playing and moving forward by at most GAP; a backward
            // seek or a jump of more than one second starts a new one.
            if (playing && from >= 0 && position >= last && position - last <= GAP) {
                last = position;
                return;
            }
            end();
            // A non-playing sample ends the run without starting another.
            if (playing) {
                from = position;
                last = position;
            }
        }

        /** Closes a run still in progress, for reporting before playback is over. */
        List<C2SListenPayload.Range> cut() {
            // Zero-length runs, where from equals last, are never reported.
            if (from >= 0 && last > from) {
                done.add(new C2SListenPayload.Range((float) from, (float) last));
                // A cut is not a break: whatever plays next continues this run.
                from = last;
            }
            // The caller gets a copy, so clearing done does not empty it.
            List<C2SListenPayload.Range> out = List.copyOf(done);
            done.clear();
            return out;
        }

        private void end() {
            if (from >= 0 && last > from) {
                done.add(new C2SListenPayload.Range((float) from, (float) last));
            }
            from = -1;
            last = -1;
        }
    }

    /** Ranges waiting to be sent. Kept across players so two plays of one track count once. */
    static final class Batch {
        private final List<C2SListenPayload.Range> ranges = new ArrayList<>();
        private float duration;
        private long sent;

        void add(List<C2SListenPayload.Range> more) {
            if (more.isEmpty()) {
                return;
            }
            ranges.addAll(more);
            // Sorting by start lets one pass merge overlapping or touching ranges: 0–5 and 4–9
            // become 0–9.
            ranges.sort(Comparator.comparingDouble(C2SListenPayload.Range::start));
            List<C2SListenPayload.Range> merged = new ArrayList<>();
            for (C2SListenPayload.Range range : ranges) {
                C2SListenPayload.Range tail = merged.isEmpty() ? null : merged.getLast();
                if (tail != null && range.start() <= tail.end()) {
                    merged.set(merged.size() - 1, new C2SListenPayload.Range(tail.start(), Math.max(tail.end(), range.end())));
                } else {
                    merged.add(range);
                }
            }
            ranges.clear();
            ranges.addAll(merged);
        }

        boolean pending() {
            return !ranges.isEmpty();
        }

        List<C2SListenPayload.Range> take() {
            // At most 16 ranges per send; the rest wait for the next send.
            List<C2SListenPayload.Range> out = List.copyOf(ranges.subList(0, Math.min(ranges.size(), 16)));
            ranges.subList(0, out.size()).clear();
            return out;
        }
    }
}
