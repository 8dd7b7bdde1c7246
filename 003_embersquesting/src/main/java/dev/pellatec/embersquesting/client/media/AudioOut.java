package dev.pellatec.embersquesting.client.media;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

import javax.sound.sampled.AudioFormat;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.ALC10;

/**
 * Streams decoded PCM to one OpenAL source through a small ring of buffers. The owning
 * {@link MediaPlayer} decides when to call {@link #queue}; this class only keeps up with the
 * source's actual consumption so it knows which buffers are free again and where playback is.
 */
final class AudioOut implements AutoCloseable {
    /**
     * Four buffers let one play while others are filled; each holds whatever one queue call hands
     * over.
     */
    static final int BUFFERS = 4;

    // Bound to whichever context was current when it was made; {@link #alive} checks it.
    private final long context;
    private final int source;
    private final int[] buffers;
    private final int format;
    private final int rate;
    private final int frameSize;

    /**
     * Every buffer id is in exactly one of free or attached to the source; queued mirrors the
     * attached ones in play order.
     */
    private final ArrayDeque<Integer> free = new ArrayDeque<>();
    private final ArrayDeque<Queued> queued = new ArrayDeque<>();

    // Where the clock goes when nothing is queued: the end of whatever finished last.
    private double idle;
    private boolean playing;

    /**
     * Start time and length in seconds of one queued buffer, used to turn the source's sample
     * offset into a clock.
     */
    private record Queued(double t, double length) {
    }

    private AudioOut(long context, int source, int[] buffers, AudioFormat format) {
        this.context = context;
        this.source = source;
        this.buffers = buffers;
        // Any channel count other than one is sent as stereo, and any sample size other than 8
        // bits as 16-bit.
        this.format = format.getChannels() == 1
                ? (format.getSampleSizeInBits() == 8 ? AL10.AL_FORMAT_MONO8 : AL10.AL_FORMAT_MONO16)
                : (format.getSampleSizeInBits() == 8 ? AL10.AL_FORMAT_STEREO8 : AL10.AL_FORMAT_STEREO16);
        this.rate = (int) format.getSampleRate();
        this.frameSize = format.getFrameSize();

        for (int buffer : buffers) {
            free.add(buffer);
        }

        // Relative to the listener with no distance attenuation: this plays media, not entities.
        AL10.alSourcei(source, AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE);
        AL10.alSource3f(source, AL10.AL_POSITION, 0f, 0f, 0f);
        AL10.alSourcef(source, AL10.AL_ROLLOFF_FACTOR, 0f);
    }

    /** @return null when OpenAL is unavailable */
    @Nullable
    static AudioOut open(AudioFormat format) {
        try {
            // Throws when there are no OpenAL capabilities for the current thread.
            AL.getCapabilities();
        } catch (IllegalStateException alNotReady) {
            return null;
        }

        long context = ALC10.alcGetCurrentContext();
        if (context == 0L) {
            return null;
        }

        // Clears a stale error so the checks below only see failures from these calls.
        AL10.alGetError();
        int source = AL10.alGenSources();
        if (AL10.alGetError() != AL10.AL_NO_ERROR) {
            return null;
        }

        int[] buffers = new int[BUFFERS];
        AL10.alGenBuffers(buffers);
        if (AL10.alGetError() != AL10.AL_NO_ERROR) {
            // The source was already made, so it is deleted here rather than leaked when buffers
            // fail.
            AL10.alDeleteSources(source);
            return null;
        }

        return new AudioOut(context, source, buffers, format);
    }

    boolean alive() {
        // The source id is only meaningful in its own context, so both must still match before any
        // AL call.
        return ALC10.alcGetCurrentContext() == context && AL10.alIsSource(source);
    }

    boolean wants() {
        return !free.isEmpty();
    }

    boolean drained() {
        return queued.isEmpty();
    }

    /** Leaves {@code pcm} with its position untouched. */
    void queue(double t, ByteBuffer pcm) {
        // Throws when no buffer is free; callers check wants() first.
        int buffer = free.remove();

        // OpenAL copies the data, so the caller may reuse its buffer straight away.
        AL10.alBufferData(buffer, format, pcm, rate);
        AL10.alSourceQueueBuffers(source, buffer);
        // Seconds = bytes / (frameSize * rate); 17640 bytes of 16-bit stereo at 44100 Hz is 0.1 s.
        queued.add(new Queued(t, pcm.remaining() / (double) (frameSize * rate)));

        // A source that ran dry stopped on its own, so nothing else will start it again.
        if (playing && AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING) {
            AL10.alSourcePlay(source);
        }
    }

    void update(float gain) {
        // Buffers finish in the order they were queued, so polling queued here drops the matching
        // entry.
        int done = AL10.alGetSourcei(source, AL10.AL_BUFFERS_PROCESSED);
        for (int i = 0; i < done; i++) {
            // alSourceUnqueueBuffers takes the buffer back, which is how they get reused.
            free.add(AL10.alSourceUnqueueBuffers(source));
            Queued buffer = queued.poll();
            if (buffer != null) {
                // Remembers where the finished buffer ended so the clock holds there if nothing
                // else is queued.
                idle = buffer.t() + buffer.length();
            }
        }
        AL10.alSourcef(source, AL10.AL_GAIN, gain);
    }

    /** Where playback is, in seconds. */
    double position() {
        Queued current = queued.peek();
        if (current == null) {
            return idle;
        }
        // Clamped so the offset never reads past the end of the current buffer.
        return current.t() + Math.min(AL10.alGetSourcei(source, AL11.AL_SAMPLE_OFFSET) / (double) rate, current.length());
    }

    void play() {
        playing = true;
        // Playing an empty source would stop at once; queue starts it later when playing is set.
        if (!queued.isEmpty()) {
            AL10.alSourcePlay(source);
        }
    }

    void pause() {
        playing = false;
        AL10.alSourcePause(source);
    }

    /** Discards everything queued. The clock reads {@code t} until more is queued. */
    void flush(double t) {
        AL10.alSourceRewind(source);
        // Rewind leaves buffers attached; detaching them returns them all.
        AL10.alSourcei(source, AL10.AL_BUFFER, AL10.AL_NONE);

        free.clear();
        for (int buffer : buffers) {
            free.add(buffer);
        }
        queued.clear();
        idle = t;
    }

    @Override
    public void close() {
        // With the context gone the ids are already invalid, so nothing is deleted.
        if (alive()) {
            AL10.alSourceStop(source);
            AL10.alDeleteSources(source);
            AL10.alDeleteBuffers(buffers);
        }
    }
}
