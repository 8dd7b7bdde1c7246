package dev.pellatec.embersquesting.client.media;

import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

import org.jetbrains.annotations.Nullable;

/**
 * Everything a player needs from an engine.
 */
public interface MediaDecoder extends AutoCloseable {
    /**
     * Frame size in pixels.
     */
    int width();

    int height();

    /**
     * Length in seconds.
     */
    double duration();

    // Null when the source has no audio.
    @Nullable AudioFormat audioFormat();

    /** Repositions to {@code seconds}. */
    void seek(double seconds);

    /** The next frame, or null at end of file. */
    @Nullable VideoFrame nextFrame();

    /** Fills {@code out} with as much audio as fits, returning bytes written. */
    int readAudio(ByteBuffer out);

}
