/*
 * Bundles the playback settings a media player is created with into one immutable record, with a
 * ready-made fallback instance.
 */
package dev.pellatec.embersquesting.client.media;

/**
 * Per-instance behaviour, given when a player is created.
 */
public record MediaOptions(boolean loop,
                           float volume,
                           boolean muted,
                           double start,
                           double end,
                           boolean continueOnClose) {
    /**
     * Not looping, full volume, unmuted, start and end both zero, and continueOnClose off.
     */
    public static final MediaOptions DEFAULT = new MediaOptions(false, 1f, false, 0d, 0d, false);
}
