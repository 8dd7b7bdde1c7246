/*
 * Keeps a private copy of the whole Ogg file and decodes it with Minecraft's JOrbisAudioStream.
 * The constructor rejects streams with more than two channels and takes the duration from the last
 * page's granule position. Seeking reopens the stream from the start and reads and discards
 * decoded bytes up to the target, so any unconsumed tail of the last chunk is left in pending.
 * readAudio drains pending first, then pulls fresh chunks until the destination is full or the
 * stream returns an empty buffer. The video methods report no picture: width and height are 0 and
 * nextFrame is null.
 */
package dev.pellatec.embersquesting.client.media;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.JOrbisAudioStream;

import org.jetbrains.annotations.Nullable;

/**
 * Streams Ogg Vorbis audio through Minecraft's {@link JOrbisAudioStream}.
 * Mono/stereo only.
 */
public final class VorbisDecoder implements MediaDecoder {

    /** Audio-only engine for {@code .ogg} resources. */
    public static final MediaEngine ENGINE = new MediaEngine() {

        @Override
        public boolean supports(String extension) {
            return extension.equals("ogg");
        }

        @Override
        public MediaDecoder open(ByteBuffer file) throws IOException {
            return new VorbisDecoder(file);
        }
    };

    private final byte[] file;
    private final AudioFormat format;
    private final double duration;

    private AudioStream stream;
    private ByteBuffer pending = ByteBuffer.allocate(0);

    /**
     * Probes the stream immediately: unsupported streams throw right here.
     */
    public VorbisDecoder(ByteBuffer file) throws IOException {
        // Copies through a duplicate so the caller's buffer position is not moved; the byte array
        // must stay because seek reopens the stream from scratch.
        this.file = new byte[file.remaining()];
        file.duplicate().get(this.file);

        stream = new JOrbisAudioStream(new ByteArrayInputStream(this.file));
        format = stream.getFormat();
        // The format is only known after the stream is opened, so the stream is closed before
        // throwing to avoid leaking it.
        if (format.getChannels() > 2) {
            stream.close();
            throw new IOException("Only mono and stereo Ogg files are supported");
        }
        // The granule counts PCM frames, so dividing by the sample rate gives seconds: a last
        // granule of 441000 at 44100 Hz is 10.0 s. A file with no page found gives 0.
        duration = lastGranule(this.file) / format.getSampleRate();
    }

    /** Granule position of the stream's last Ogg page = total PCM frames. */
    private static long lastGranule(byte[] file) {
        // Scans backwards from the last offset where a full 27-byte page header still fits, so the
        // first capture pattern found belongs to the final page.
        for (int i = file.length - 27; i >= 0; i--) {
            if (file[i] != 'O' || file[i + 1] != 'g' || file[i + 2] != 'g' || file[i + 3] != 'S') {
                continue;
            }
            long granule = 0;
            // The granule is 8 little-endian bytes at header offset 6; walking b from 7 down to 0
            // puts byte 13 in the high bits. A negative result, such as all bytes 0xFF, is clamped
            // to 0.
            for (int b = 7; b >= 0; b--) {
                granule = (granule << 8) | (file[i + 6 + b] & 0xFFL);
            }
            return Math.max(granule, 0);
        }
        return 0;
    }

    @Override
    public int width() {
        return 0;
    }

    @Override
    public int height() {
        return 0;
    }

    @Override
    public double duration() {
        return duration;
    }

    @Override
    public AudioFormat audioFormat() {
        return format;
    }

    @Override
    public void seek(double seconds) {
        try {
            stream.close();
            stream = new JOrbisAudioStream(new ByteArrayInputStream(file));
            pending = ByteBuffer.allocate(0);
            // The target is in bytes: 2.5 s at 44100 Hz with a 4-byte frame is 110250 frames,
            // which is 441000 bytes.
            long skip = Math.round(Math.max(seconds, 0) * format.getSampleRate()) * format.getFrameSize();
            while (skip > 0) {
                // Reads at most 64 KiB per step; when a chunk holds more than is left to skip, its
                // rest stays in pending for readAudio.
                pending = stream.read((int) Math.min(skip, 65_536));
                if (!pending.hasRemaining()) {
                    break; // seeked past the end; readAudio reports end-of-stream
                }
                int n = (int) Math.min(skip, pending.remaining());
                pending.position(pending.position() + n);
                skip -= n;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    @Nullable
    public VideoFrame nextFrame() {
        return null;
    }

    @Override
    public int readAudio(ByteBuffer dst) {
        // Returns the bytes written since dst's starting position; 0 means the stream is exhausted
        // or dst had no room.
        int start = dst.position();
        try {
            while (dst.hasRemaining()) {
                if (!pending.hasRemaining()) {
                    pending = stream.read(dst.remaining());
                    if (!pending.hasRemaining()) {
                        break;
                    }
                }
                int n = Math.min(pending.remaining(), dst.remaining());
                // A limited duplicate copies exactly n bytes without changing pending's own limit,
                // so the rest of the chunk survives for the next call.
                ByteBuffer part = pending.duplicate();
                part.limit(part.position() + n);
                dst.put(part);
                pending.position(pending.position() + n);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dst.position() - start;
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }
}
