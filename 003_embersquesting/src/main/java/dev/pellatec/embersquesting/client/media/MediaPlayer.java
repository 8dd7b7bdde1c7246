package dev.pellatec.embersquesting.client.media;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.client.media.mpeg.MpegEngine;
import dev.pellatec.embersquesting.quest.content.MediaFormat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Util;

import org.jetbrains.annotations.Nullable;

/**
 * One piece of quest media played by the client.
 *
 * <p>The game thread owns the GL texture plus state and clock changes, while the {@code eq-media} thread decodes into
 * pooled buffers. {@code pcm} holds decoded audio to play, and {@code frames} holds decoded frames waiting for their
 * moment. The clock, which follows the speaker while audio plays, picks the frame on screen.</p>
 *
 * <p>The pools bound how far the decoder runs ahead, so decoding fills no more than a fixed amount of memory.</p>
 */
public final class MediaPlayer implements AutoCloseable {

    /** Decoders, asked in this order whether they support a sniffed format. */
    private static final List<MediaEngine> ENGINES = List.of(VorbisDecoder.ENGINE, WavDecoder.ENGINE,
            new MpegEngine());

    /**
     * Largest video dimension a player accepts.
     *
     * <p>A bigger video is rejected before playback instead of allocating buffers for it.</p>
     */
    public static final int MAX_WIDTH = 1920;

    /**
     * Tallest video frame a player accepts, checked together with MAX_WIDTH when a decoder opens.
     */
    public static final int MAX_HEIGHT = 1080;

    /** decoded frames kept ready ahead of the playhead. */
    private static final int FRAMES = 3;

    /** audio chunks in flight. */
    private static final int CHUNKS = 8;

    /** how long a stall lasts before it counts as buffering. */
    private static final long WAIT_MS = 250L;

    /** How far the clock may run past the shown frame before the video counts as starving. */
    private static final double LATE = 0.25;

    /**
     * Counter that gives each player's texture its own id, so two players never share one texture
     * path.
     */
    private static int next;

    private final Identifier source;
    private final MediaOptions options;

    /** clip end, or the whole file when no window is set. */
    private final double length;

    /** full file duration. */
    private final double total;

    /**
     * Audio layout of the decoder, null when the media has no audio, and then no output is ever
     * opened.
     */
    @Nullable
    private final AudioFormat format;

    /**
     * Texture the shown frame is uploaded to, null for audio-only media.
     */
    @Nullable
    private final VideoTexture texture;

    /** frame dimensions, zero when there is no video. */
    private final int width, height;

    /**
     * Playback clock, set by seeks and pulled toward the speaker's position while audio plays.
     */
    private final MediaClock clock = new MediaClock();
    /**
     * Capacity FRAMES bounds how many frames can be decoded ahead, since the decode thread takes a
     * buffer before it queues each frame.
     */
    private final ArrayBlockingQueue<ByteBuffer> framePool = new ArrayBlockingQueue<>(FRAMES);
    private final ArrayBlockingQueue<ByteBuffer> chunkPool = new ArrayBlockingQueue<>(CHUNKS);
    /**
     * Filled by the decode thread and drained by the game thread, so these queues must be
     * concurrent.
     */
    private final Queue<Frame> frames = new ConcurrentLinkedQueue<>();
    private final Queue<Pcm> pcm = new ConcurrentLinkedQueue<>();
    /**
     * Latest seek wins: the decode thread takes and clears it with getAndSet, so a newer request
     * replaces one it has not read yet.
     */
    private final AtomicReference<Seek> seekRequest = new AtomicReference<>();

    /**
     * Daemon thread, so a player left open does not keep the game from exiting.
     */
    private final Thread thread;

    /**
     * Volatile, because the decode loop checks it to stop after close on the game thread.
     */
    private volatile boolean closed;

    /** playhead as the decode thread sees it, and the farthest decoded time. */
    private volatile double now, last;

    /** generation both streams reached their end at, -1 until then. */
    private volatile int eos = -1,
            /** audio stream's end generation. */
            audioEos = -1,
            /** video stream's end generation. */
            videoEos = -1;

    /**
     * Sound output, null when there is no audio format, or while opening or reopening it fails.
     */
    @Nullable
    private AudioOut audio;
    /**
     * Wall-clock millis before which no new attempt to open the output is made.
     */
    private long audioRetry;

    /** buffer of the frame on the texture, returned to the pool once replaced. */
    @Nullable
    private ByteBuffer shown;

    /**
     * True after a seek or at start, so the first frame of a generation shows at once, whatever
     * its timestamp.
     */
    private boolean showNext = true;
    /**
     * Timestamp of the frame on screen, used to judge when video has fallen LATE behind the clock.
     */
    private double shownPts;

    /** when the current buffering bout began, -1 when not waiting. */
    private long waiting = -1L;

    private State state = State.PAUSED;

    /**
     * Seek generation. Every seek bumps it, and queued frames, chunks and end marks from an older
     * generation are stale.
     */
    private int gen;
    private float volume;
    private boolean muted;

    /** Whereabouts of a {@link MediaPlayer} in its playback lifetime. */
    public enum State {
        /** A playing media. */
        PLAYING,

        /** A paused media. */
        PAUSED,

        /** The Media ended. */
        ENDED
    }

    /** the main thread's request to move the stream, answered by the decode thread. */
    private record Seek(double t, int gen) {}

    /** One decoded frame as it waits for the clock, pixels in a pooled buffer. */
    private record Frame(int gen, double pts, ByteBuffer rgba) {}

    /** one queued chunk of audio. */
    private record Pcm(int gen, double t, ByteBuffer data) {}

    private MediaPlayer(Identifier source, MediaDecoder decoder, MediaOptions options) {
        this.source = source;
        this.options = options;
        volume = options.volume();
        muted = options.muted();
        total = decoder.duration();
        // The end option caps the duration; e.g. end 30 with a 20 s file gives 20, and with an
        // unknown total (0) gives 30.
        length = options.end() > 0 ? (total > 0 ? Math.min(options.end(), total) : options.end()) : total;
        format = decoder.audioFormat();
        boolean video = decoder.width() > 0 && decoder.height() > 0;
        width = video ? decoder.width() : 0;
        height = video ? decoder.height() : 0;
        texture = video ? new VideoTexture(
                Identifier.fromNamespaceAndPath("embersquesting", "media/" + next++), decoder.width(),
                decoder.height()) : null;
        // Every pooled frame has this one size, so pooling stops the per-frame garbage.
        if (video)
            for (int i = 0; i < FRAMES; i++)
                framePool.add(ByteBuffer.allocateDirect(decoder.width() * decoder.height() * 4));
        // Chunk size is whole audio frames, so a chunk never splits a sample frame; e.g. 44100 Hz,
        // 4-byte frames give 2205 * 4 = 8820 bytes.
        if (format != null) {
            // Each chunk holds a twentieth of a second of audio.
            int chunk = Math.max(1, Math.round(format.getFrameRate() / 20f)) * format.getFrameSize();
            for (int i = 0; i < CHUNKS; i++)
                chunkPool.add(ByteBuffer.allocateDirect(chunk));
        }
        // A start offset goes through the seek path with its own generation, so the decoder skips
        // there before it decodes anything.
        if (options.start() > 0) {
            gen++;
            seekRequest.set(new Seek(options.start(), gen));
            clock.set(options.start());
            now = options.start();
        }
        // The thread starts last, after the pools are filled and the first seek is set, so
        // decoding sees a ready player.
        thread = new Thread(() -> decode(decoder), "eq-media");
        thread.setDaemon(true);
        thread.start();
        MediaSession.opened(this);
    }

    /**
     * Reads and opens a media resource off the game thread.
     *
     * <p>Completes with null when the resource is missing, and exceptionally when it cannot be played.</p>
     */
    public static CompletableFuture<MediaDecoder> load(Identifier source) {
        Optional<Resource> r = Minecraft.getInstance().getResourceManager().getResource(source);
        if (r.isEmpty()) return CompletableFuture.completedFuture(null);
        // Reading and decoding the header run on the background executor, so the game thread does
        // not wait for file I/O.
        return CompletableFuture.supplyAsync(() -> read(source, r.get()), Util.backgroundExecutor())
                .whenComplete((d, e) -> {
                    // supplyAsync wraps the thrown Unplayable in a CompletionException, so the
                    // reason is taken from the cause.
                    if (e != null) Constants.LOGGER.warn("Could not open media {}: {}", source,
                            e.getCause() instanceof Unplayable bad ? bad.reason.getString() : e.toString());
                });
    }

    /** Resolves a local MPEG source's frame size from its header without constructing a player. */
    public static CompletableFuture<int[]> size(Identifier source) {
        Optional<Resource> r = Minecraft.getInstance().getResourceManager().getResource(source);
        if (r.isEmpty()) return CompletableFuture.completedFuture(null);
        return CompletableFuture.supplyAsync(() -> {
            try (InputStream in = r.get().open()) {
                byte[] head = MediaFormat.head(in);
                // Only an MPEG-1 header yields a size; any other format or an I/O failure
                // completes with null.
                return MediaFormat.sniff(head, head.length) == MediaFormat.MPEG1
                        ? MediaFormat.videoSize(head, head.length) : null;
            } catch (IOException e) {
                return null;
            }
        }, Util.ioPool());
    }

    /** Wraps a decoder into a player. */
    public static MediaPlayer open(Identifier source, MediaDecoder decoder, MediaOptions options) {
        return new MediaPlayer(source, decoder, options);
    }

    /**
     * Reads and opens a resource.
     *
     * <p>A failure throws {@link Unplayable} with the reason.</p>
     */
    private static MediaDecoder read(Identifier source, Resource r) {
        String name = source.toString();
        byte[] bytes;
        try (InputStream in = r.open()) {
            // One byte past the 256 MiB limit, to tell a larger file apart.
            bytes = in.readNBytes(268435457);
        } catch (IOException e) {
            throw new Unplayable(Component.translatable("embersquesting.media.error.broken", name,
                    String.valueOf(e.getMessage())));
        }
        if (bytes.length > 268435456)
            throw new Unplayable(
                    Component.translatable("embersquesting.media.error.size", name, 256));
        MediaFormat format = MediaFormat.sniff(bytes, Math.min(bytes.length, 64 * 1024));
        // The engine gets the format's extension without its leading character. An empty extension
        // matches no engine.
        MediaEngine engine = ENGINES.stream().filter(
                        e -> !format.extension.isEmpty() && e.supports(format.extension.substring(1)))
                .findFirst()
                .orElse(null);
        if (engine == null) throw new Unplayable(Component.translatable("embersquesting.media.error.format", name, Component.translatable(format.key())));
        MediaDecoder decoder;
        try {
            decoder = engine.open(ByteBuffer.wrap(bytes));
        } catch (IOException | RuntimeException e) {
            throw new Unplayable(Component.translatable("embersquesting.media.error.broken", name,
                    String.valueOf(e.getMessage())));
        }
        // Reject oversized frames before any buffer is sized for them.
        if (decoder.width() > MAX_WIDTH || decoder.height() > MAX_HEIGHT) {
            // The decoder is already open here, so it has to be closed before the rejection is
            // thrown.
            close(source, decoder);
            throw new Unplayable(Component.translatable("embersquesting.media.error.dimensions", name,
                    decoder.width(), decoder.height(), MAX_WIDTH, MAX_HEIGHT));
        }
        return decoder;
    }

    /** A media resource that cannot be played, with a translatable reason. */
    public static final class Unplayable extends RuntimeException {
        public final Component reason;

        Unplayable(Component reason) {
            // No cause and no stack trace, since only the reason text is shown to the player.
            super(reason.getString(), null, false, false);
            this.reason = reason;
        }
    }

    public void play() {
        if (closed) return;
        // Playing after the end restarts from the window start, not from the end.
        if (state == State.ENDED) seek(options.start());
        state = State.PLAYING;
        MediaSession.activate(this);
        resume();
    }

    public void pause() {
        if (state == State.PLAYING) {
            state = State.PAUSED;
            halt();
        }
    }

    public void seek(double seconds) {
        // The window bounds the scrub, since no playback can leave it.
        double t = Math.max(options.start(), length > 0 ? Math.min(seconds, length) : seconds);
        gen++;
        seekRequest.set(new Seek(t, gen));
        // Wakes a parked decode thread, so the seek is taken up without waiting out its 2 ms
        // sleep.
        LockSupport.unpark(thread);
        clock.set(t);
        now = t;
        // Drops audio that is already queued and sets the output to the new time, so old sound
        // does not play after the jump.
        if (audio != null) audio.flush(t);
        showNext = true;
        if (state == State.ENDED) state = State.PAUSED;
    }

    public void setVolume(float v) {volume = Math.max(0f, Math.min(1f, v));}

    public void setMuted(boolean m) {muted = m;}

    public State state() {return state;}

    public boolean closed() {return closed;}

    /** playback time, which follows the speaker once audio is running. */
    public double position() {return clock.position();}

    /** Whether the stream stalled long enough to call a stall. */
    public boolean buffering() {return waiting >= 0 && Util.getMillis() - waiting >= WAIT_MS;}

    public double duration() {return length;}

    /** The full file duration regardless of the window. */
    public double fileDuration() {return total;}

    public boolean hasVideo() {return texture != null;}

    /** frame dimensions, zero when there is no video. */
    public int width() {return width;}

    public int height() {return height;}

    public Identifier source() {return source;}

    public MediaOptions options() {return options;}

    public float volume() {return volume;}

    public boolean muted() {return muted;}

    /** video texture id, or null. */
    @Nullable
    public Identifier texture() {return texture == null ? null : texture.id();}

    /**
     * Advances to the present moment.
     *
     * <p>Feeds audio, moves the due frame into the texture, counts a stall, and hands the end over to the loop or
     * ending policy.</p>
     */
    public void tick() {
        if (closed) return;
        Minecraft mc = Minecraft.getInstance();
        // Runs before the volume update and feeding, so an output revived in this tick receives
        // chunks at once.
        reviveAudio();
        if (audio != null) {
            Options o = mc.options;
            // The effective level is player volume times the MASTER and VOICE settings, e.g. 0.5 *
            // 1.0 * 0.8 = 0.4, and 0 when muted.
            audio.update(muted ? 0f : volume * o.getSoundSourceVolume(SoundSource.MASTER)
                    * o.getSoundSourceVolume(SoundSource.VOICE));
        }
        feedAudio();
        // While audio of the current generation is still to be played, the speaker drives the clock.
        if (audio != null && (audioEos != gen || !pcm.isEmpty() || !audio.drained())) clock.set(audio.position());
        // The decode thread reads this to drop frames that are already too late.
        now = clock.position();
        showFrame();
        // A stopped decode thread ends playback once everything already decoded has played.
        boolean stopped = !thread.isAlive();
        // Ended once nothing is queued or playing, and the decoder has either stopped or reached
        // the end for this generation with the playhead past the last decoded time.
        boolean drained = frames.isEmpty() && pcm.isEmpty() && (audio == null || audio.drained()) && (stopped || (eos == gen && now >= last));
        if (state == State.PLAYING && (drained || (options.end() > 0 && now >= options.end()))) {
            // A loop restarts only while the decoder still runs and time has moved past the start.
            // Otherwise a stream that is empty at its start would seek again every tick.
            if (options.loop() && !stopped && now > options.start()) seek(options.start());
            else {
                state = State.ENDED;
                halt();
            }
        }
        // Playback starves when audio ran dry before its end, or when video has no frame waiting and is either
        // still waiting for its first frame or has fallen too far behind the clock.
        boolean starved = state == State.PLAYING && (audio != null && audioEos != gen && pcm.isEmpty()
                && audio.drained()
                || texture != null && videoEos != gen && frames.isEmpty() && (showNext || now - shownPts > LATE));
        // The start of a stall is kept while it lasts, so buffering() can measure the WAIT_MS
        // since it began.
        waiting = !starved ? -1 : waiting < 0 ? Util.getMillis() : waiting;
    }

    @Override
    public void close() {
        if (closed) return;
        // Set before the unpark, so the woken decode thread sees it, leaves its loop and closes
        // the decoder itself.
        closed = true;
        LockSupport.unpark(thread);
        if (audio != null) {
            audio.close();
            audio = null;
        }
        if (texture != null) texture.close();
        MediaSession.closed(this);
    }

    private void resume() {
        clock.start();
        if (audio != null) audio.play();
    }

    private void halt() {
        clock.stop();
        if (audio != null) audio.pause();
    }

    /**
     * Reopens the audio output when it is missing or lost, at most once a second, carrying the playhead over.
     */
    private void reviveAudio() {
        if (format == null) return;
        if (audio != null && !audio.alive()) audio = null;
        // Every open attempt, failed or not, sets a retry time one second later.
        long time = System.currentTimeMillis();
        if (audio == null && time >= audioRetry) {
            audio = AudioOut.open(format);
            audioRetry = time + 1000L;
            if (audio != null) {
                // A new output starts at the clock's time, so audio carries on from where playback
                // is.
                audio.flush(clock.position());
                if (state == State.PLAYING) audio.play();
            }
        }
    }

    private void feedAudio() {
        double position = clock.position();
        Pcm chunk;
        while ((chunk = pcm.peek()) != null) {
            // Stale chunks are dropped; without an output, current chunks are paced by the clock and dropped once past.
            if (chunk.gen() != gen || audio == null) {
                // Without an output, chunks are dropped only once the clock has passed their end,
                // so playback keeps pace without sound.
                if (chunk.gen() != gen || chunk.t() + seconds(chunk.data()) <= position) {
                    pcm.poll();
                    chunkPool.add(chunk.data());
                    continue;
                }
                return;
            }
            // One the sink cannot take stays queued, so a full queue never loses a chunk.
            if (!audio.wants()) return;
            pcm.poll();
            audio.queue(chunk.t(), chunk.data());
            // The buffer goes back to the pool right away, so queue must have taken its data by
            // the time it returns.
            chunkPool.add(chunk.data());
        }
    }

    private double seconds(ByteBuffer data) {
        // Bytes over bytes per second; e.g. 8820 bytes at 4-byte frames and 44100 Hz is 0.05 s.
        // Used only when format is non-null.
        return (double) data.remaining() / (format.getFrameSize() * format.getFrameRate());
    }

    /**
     * Puts the frame whose moment passed on the texture, skipping anything behind it.
     *
     * <p>Skipped buffers return to the pool, and frames from an older generation are dropped.</p>
     */
    private void showFrame() {
        if (texture == null) return;
        Frame due = null;
        Frame frame;
        // Takes every frame that is stale or already due, keeping only the newest due one. Right
        // after a seek, the loop stops at the first frame of the current generation.
        while ((frame = frames.peek()) != null && (frame.gen() != gen || !(frame.pts() > now)
                // After a seek the first frame shows at once.
                || (showNext && due == null))) {
            frames.poll();
            if (frame.gen() != gen) {
                framePool.add(frame.rgba());
                continue;
            }
            if (due != null) framePool.add(due.rgba());
            due = frame;
            if (showNext) break;
        }
        if (due == null) return;
        showNext = false;
        shownPts = due.pts();
        // The upload happens before the old buffer returns to the pool, so the decoder never
        // writes into pixels that are still in use.
        texture.upload(due.rgba());
        // Keep the newest frame's buffer, and return the previous one to its pool.
        if (shown != null) framePool.add(shown);
        shown = due.rgba();
    }

    /**
     * The whole of decoding, on its own thread.
     *
     * <p>Only this thread touches the decoder, and it closes the decoder when it ends.</p>
     */
    private void decode(MediaDecoder decoder) {
        // at is the generation being decoded, and it tags every chunk, frame and end mark.
        int at = 0;
        double audioT = 0, prevPts = Double.NaN, step = 0;
        boolean audioEnd = format == null, videoEnd = texture == null, fresh = true;
        // Set to 1 without audio only so the value is defined; it is used only when audio is
        // decoded.
        double bytesPerSecond = format == null ? 1 : format.getFrameSize() * format.getFrameRate();
        try {
            while (!closed) {
                Seek seek = seekRequest.getAndSet(null);
                if (seek != null) {
                    decoder.seek(seek.t());
                    at = seek.gen();
                    audioT = seek.t();
                    last = seek.t();
                    prevPts = Double.NaN;
                    audioEnd = format == null;
                    videoEnd = texture == null;
                    fresh = true;
                    // The loop restarts after a seek, so a newer request that came in meanwhile is
                    // taken before any decoding.
                    continue;
                }
                // One step of each stream per pass, so neither starves the other.
                boolean busy = false;
                if (!audioEnd) {
                    ByteBuffer data = chunkPool.poll();
                    // No free chunk means the output is full, so this pass skips audio rather than
                    // waiting.
                    if (data != null) {
                        data.clear();
                        int bytes = decoder.readAudio(data);
                        data.flip();
                        // readAudio returning 0 marks the end of the audio stream.
                        if (bytes == 0) {
                            audioEnd = true;
                            audioEos = at;
                            chunkPool.add(data);
                        } else {
                            pcm.add(new Pcm(at, audioT, data));
                            // Each chunk is stamped with where it starts; the running time
                            // advances by the bytes read.
                            audioT += bytes / bytesPerSecond;
                            last = Math.max(last, audioT);
                        }
                        busy = true;
                    }
                }
                // A frame is decoded only once a buffer is free, which caps how far video runs
                // ahead at FRAMES.
                if (!videoEnd && !framePool.isEmpty()) {
                    VideoFrame frame = decoder.nextFrame();
                    if (frame == null) {
                        videoEnd = true;
                        videoEos = at;
                    } else {
                        // The frame step is taken only from increasing timestamps.
                        if (!Double.isNaN(prevPts) && frame.pts() > prevPts) step = frame.pts() - prevPts;
                        prevPts = frame.pts();
                        // Drop a frame this far behind, yet keep the first after a seek.
                        if (fresh || frame.pts() >= now - 2 * step) {
                            ByteBuffer rgba = framePool.remove();
                            rgba.clear();
                            // The duplicate leaves the decoder's own buffer position untouched
                            // while the pixels are copied.
                            rgba.put(frame.rgba().duplicate());
                            rgba.flip();
                            frames.add(new Frame(at, frame.pts(), rgba));
                            // last reaches to the end of the frame's display time, its pts plus
                            // one step.
                            last = Math.max(last, frame.pts() + step);
                            fresh = false;
                        }
                    }
                    busy = true;
                }
                if (audioEnd && videoEnd) eos = at;
                // Parks 2 ms when both streams are blocked or ended, rather than spinning.
                if (!busy) LockSupport.parkNanos(2_000_000L);
            }
        } catch (RuntimeException e) {
            Constants.LOGGER.warn("Media {} stopped decoding: {}", source, e.toString());
        } finally {
            // On any exit, including an exception, the end marks are set for the current
            // generation, so tick sees the stop and can end playback.
            audioEos = at;
            videoEos = at;
            eos = at;
            close(source, decoder);
        }
    }

    /** Closes a decoder, logging a failure instead of throwing. */
    public static void close(Identifier source, MediaDecoder decoder) {
        try {decoder.close();}
            catch (Exception e) {Constants.LOGGER.warn("Could not close media {}: {}", source, e.getMessage());}
    }
}
