package dev.pellatec.embersquesting.client.media;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

import org.jetbrains.annotations.Nullable;

/**
 * The set of players the quest UI has open, and which one is the active sound.
 *
 * <p>A rebuilt screen adopts its players from here instead of reopening them. Players released by their screen or
 * started by quest events stay open only while something keeps them.</p>
 */
public final class MediaSession {
    /** A player unseen for this long counts as left behind. */
    private static final long UNSEEN_MS = 500;

    /**
     * All live players in the order they opened. Players add and remove themselves in their
     * constructor and close().
     */
    private static final List<MediaPlayer> OPEN = new ArrayList<>();

    /** players their screen released, closed once nothing keeps them. */
    private static final Set<MediaPlayer> RELEASED = new HashSet<>();

    /** each player's last on-screen moment, for noticing one left behind. */
    private static final Set<MediaPlayer> DOZING = new HashSet<>();

    /** each player's last on-screen moment, keyed by player. */
    private static final Map<MediaPlayer, Long> SEEN = new HashMap<>();

    /** players started by quest events without a screen, closed once they stop playing. */
    private static final Set<MediaPlayer> BACKGROUND = new HashSet<>();

    /** sources of videos armed by a quest event, waiting for their page. */
    private static final Set<Identifier> ARMED = new HashSet<>();

    /** the one player allowed to make sound. */
    @Nullable
    private static MediaPlayer active;

    /** Advanced by {@link #clear()}, so a load started before it closes its decoder instead of opening a player. */
    private static int generation;

    /**
     * Static holder, never instantiated.
     */
    private MediaSession() {}

    @Nullable
    public static MediaPlayer active() {
        return active;
    }

    /** Makes one the sole sound, pausing the rest. */
    public static void activate(MediaPlayer player) {
        // Only one player sounds at a time; the previous active one is paused.
        if (active != null && active != player) active.pause();
        active = player;
    }

    /**
     * A live player for {@code source} and {@code options} that outlived its screen.
     *
     * <p>Only a player that was released, runs in the background, or is kept by playback is handed back.</p>
     */
    @Nullable
    public static MediaPlayer adopt(Identifier source, MediaOptions options) {
        // Remove calls run as part of the match, so an adopted player is no longer marked released
        // or background once it is handed back.
        for (MediaPlayer player : OPEN)
            if (player.source().equals(source) && player.options().equals(options)
                    && (RELEASED.remove(player) || BACKGROUND.remove(player) || keeps(player)))
                return player;
        return null;
    }

    /** Starts a line's media from its window start. */
    public static void start(Identifier source, MediaOptions options) {
        // Restart what is open instead of opening a second player for the same line.
        for (MediaPlayer player : OPEN) {
            if (player.source().equals(source) && player.options().equals(options)) {
                if (RELEASED.remove(player)) {
                    // The player's screen has closed. Keep it alive as background playback.
                    BACKGROUND.add(player);
                    SEEN.remove(player);
                }
                // A restarted player is no longer dozing.
                DOZING.remove(player);
                player.seek(options.start());
                player.play();
                return;
            }
        }
        // The generation is captured here, so a clear() before the load finishes makes the result
        // be closed rather than played.
        int started = generation;
        MediaPlayer.load(source).thenAcceptAsync(decoder -> {
            // Runs on the game's executor, since players and these sets are touched only on the
            // game thread.
            if (decoder != null && started != generation) MediaPlayer.close(source, decoder);
            else if (decoder != null) {
                MediaPlayer player = MediaPlayer.open(source, decoder, options);
                BACKGROUND.add(player);
                player.play();
            }
        }, Minecraft.getInstance());
    }

    /** Stops every open player of one source, rewound to their window start for the next play. */
    public static void stop(Identifier source) {
        ARMED.remove(source);
        long now = Util.getMillis();
        // Iterates over a copy because close() removes the player from OPEN.
        for (MediaPlayer player : List.copyOf(OPEN))
            if (player.source().equals(source)) {
                DOZING.remove(player);
                player.pause();
                player.seek(player.options().start());
                // A player seen recently stays open, rewound; others close.
                Long seen = SEEN.get(player);
                // A player with no SEEN entry counts as unseen and is closed.
                if (seen == null || now - seen > UNSEEN_MS) player.close();
            }
    }

    /** Marks a source armed until it is disarmed, stopped or cleared. */
    public static void arm(Identifier source) {
        ARMED.add(source);
    }

    /** Takes the armed mark, true if it was set. */
    public static boolean disarm(Identifier source) {
        return ARMED.remove(source);
    }

    /** Marks an open player as released by its screen; {@link #tick()} closes it once nothing keeps it. */
    public static void release(MediaPlayer player) {
        // Only open players can be released, so a closed one is never added back.
        if (OPEN.contains(player)) RELEASED.add(player);
    }

    /** Records that {@code player} is on screen, resuming it if it dozed while active. */
    public static void seen(MediaPlayer player) {
        SEEN.put(player, Util.getMillis());
        // Only the active player that dozed is resumed. One paused by the user or not active stays
        // paused.
        if (DOZING.remove(player) && player == active && player.state() == MediaPlayer.State.PAUSED)
            player.play();
    }

    /**
     * Closes released players nothing keeps and background players that stopped, pauses playing players left
     * unseen, and ticks the rest.
     */
    public static void tick() {
        long now = Util.getMillis();
        // Copy, since closing a player during the loop removes it from OPEN.
        for (MediaPlayer player : List.copyOf(OPEN)) {
            if (RELEASED.contains(player) && !keeps(player)
                    || BACKGROUND.contains(player) && player.state() != MediaPlayer.State.PLAYING)
                player.close();
            else {
                Long seen = SEEN.get(player);
                // A player that has left the screen is paused and marked dozing, unless it is set
                // to continue on close.
                if (seen != null && now - seen > UNSEEN_MS && player.state()
                        == MediaPlayer.State.PLAYING && !player.options().continueOnClose()) {
                    player.pause();
                    DOZING.add(player);
                }
                player.tick();
                ListenReporter.sample(player);
            }
        }
        ListenReporter.send(now);
    }

    /** Closes every player that nothing keeps when a screen closes. */
    public static void screenClosed() {
        for (MediaPlayer player : List.copyOf(OPEN))
            if (!keeps(player)) player.close();
    }

    /** Closes everything at once and drops pending loads and armed sources. */
    public static void clear() {
        // Bumped before closing, so loads still in progress are discarded when they finish.
        generation++;
        List.copyOf(OPEN).forEach(MediaPlayer::close);
        ARMED.clear();
        ListenReporter.clear();
    }

    /** Whether a player outlives its screen: background playback, or the active player playing with continueOnClose. */
    private static boolean keeps(MediaPlayer player) {
        return BACKGROUND.contains(player)
                || player == active && player.state() == MediaPlayer.State.PLAYING && player.options().continueOnClose();
    }

    static void opened(MediaPlayer player) {
        OPEN.add(player);
    }

    static void closed(MediaPlayer player) {
        OPEN.remove(player);
        RELEASED.remove(player);
        SEEN.remove(player);
        DOZING.remove(player);
        BACKGROUND.remove(player);
        ListenReporter.closed(player);
        // The active slot is cleared, so a closed player is never asked to pause or play later.
        if (active == player) active = null;
    }
}
