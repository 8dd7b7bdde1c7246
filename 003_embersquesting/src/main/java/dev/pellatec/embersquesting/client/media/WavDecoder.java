/*
 * Holds the whole WAV file in memory and opens it through javax.sound.sampled. open() rejects
 * anything but one or two channels, passes 8-bit unsigned or 16-bit signed little-endian PCM
 * straight through, and converts everything else to 16-bit signed little-endian at the source
 * sample rate. The constructor opens the file once to fix the format and duration. seek closes and
 * reopens the stream before skipping bytes. readAudio fills whole frames through a scratch array
 * that is reused from call to call.
 */
package dev.pellatec.embersquesting.client.media;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.jetbrains.annotations.Nullable;

/**
 * Decodes WAV audio with {@code javax.sound.sampled}.
 * Mono/stereo only; other sample formats are converted to 16-bit signed
 * little-endian via a transcoded stream.
 */
public final class WavDecoder implements MediaDecoder {

    /** Audio-only engine for {@code .wav} resources. */
    public static final MediaEngine ENGINE = new MediaEngine() {

        @Override
        public boolean supports(String extension) {
            return extension.equals("wav");
        }

        @Override
        public MediaDecoder open(ByteBuffer file) throws IOException {
            return new WavDecoder(file);
        }
    };

    private final byte[] file;
    private final AudioFormat format;
    private final double duration;

    private AudioInputStream stream;
    private byte[] scratch = new byte[0];

    /** Probes the stream immediately: unsupported files throw right here. */
    public WavDecoder(ByteBuffer file) throws IOException {
        // Copies through a duplicate so the caller's buffer is untouched; the array is kept
        // because every seek calls open() on it again.
        this.file = new byte[file.remaining()];
        file.duplicate().get(this.file);

        stream = open();
        // seek and readAudio do their byte arithmetic with this format's frame rate and frame
        // size.
        format = stream.getFormat();
        long frames = stream.getFrameLength();
        // A frame length that is unknown or not positive gives a duration of 0; otherwise, for
        // example, 220500 frames at 44100 frames per second is 5.0 s.
        duration = frames > 0
                ? (double) frames / format.getFrameRate()
                : 0;
    }

    /** Reads from the in-memory file, transcoding anything but 8-bit unsigned / 16-bit signed little-endian. */
    private AudioInputStream open() throws IOException {
        try {
            // Data that AudioSystem cannot parse throws UnsupportedAudioFileException, which is
            // rewrapped below.
            AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(file));
            AudioFormat source = in.getFormat();
            if (source.getChannels() < 1 || source.getChannels() > 2) {
                in.close();
                throw new IOException("Only mono and stereo WAV files are supported");
            }
            boolean pcm8 = source.getEncoding() == AudioFormat.Encoding.PCM_UNSIGNED
                    && source.getSampleSizeInBits() == 8;
            boolean pcm16 = source.getEncoding() == AudioFormat.Encoding.PCM_SIGNED
                    && source.getSampleSizeInBits() == 16
                    && !source.isBigEndian();
            // These two layouts are returned as they are, without a conversion stream.
            if (pcm8 || pcm16) {
                return in;
            }
            AudioFormat target = new AudioFormat(
                    source.getSampleRate(), 16, source.getChannels(), true, false);

            // When no converter for the target format exists, this throws
            // IllegalArgumentException, which is also caught below.
            return AudioSystem.getAudioInputStream(target, in);
        } catch (UnsupportedAudioFileException | IllegalArgumentException e) {
            // Both exceptions become IOException, so the constructor and seek see a single failure
            // type.
            throw new IOException(e.getMessage(), e);
        }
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
            stream = open();
            // The skip is counted in bytes: 1.5 s at 22050 Hz mono 8-bit, a 1-byte frame, is 33075
            // bytes.
            long skip = Math.round(Math.max(seconds, 0) * format.getFrameRate()) * format.getFrameSize();
            while (skip > 0) {
                // skip may cover fewer bytes than asked for, so the loop repeats until the target
                // is reached or nothing more can be skipped.
                long n = stream.skip(skip);
                if (n <= 0) {
                    break; // seeked past the end; readAudio reports end-of-stream
                }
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
        // Rounds down to whole frames, so 4099 free bytes with a 4-byte frame read 4096. If there
        // is room for less than one frame, want is 0 and nothing is read.
        int want = dst.remaining() - dst.remaining() % format.getFrameSize();
        // The scratch array only grows, so steady playback reuses one allocation.
        if (scratch.length < want) {
            scratch = new byte[want];
        }
        int total = 0;
        try {
            while (total < want) {
                // read may return fewer bytes than asked for, so the loop runs until want is met
                // or -1 marks the end.
                int n = stream.read(scratch, total, want - total);
                if (n < 0) {
                    break;
                }
                total += n;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // At the end of the stream total falls short of want, and it is 0 once nothing is left.
        dst.put(scratch, 0, total);

        return total;
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }
}
