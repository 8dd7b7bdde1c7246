package dev.pellatec.embersquesting.client.media.mpeg;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

/**
 * An MPEG-1 Layer II audio elementary stream: its frames are indexed here so any one can be
 * reached, and JLayer decodes them, 1152 samples per channel each.
 */
final class Mp2Audio {

    final int sampleRate;
    final int channels;

    private final byte[] data;
    private final int length;
    /** Where each frame starts. */
    private final int[] offsets;
    private final int count;

    private Bitstream stream;
    private Decoder decoder;
    /** The frame the stream stands at. */
    private int next;

    /** Indexes the stream; one with no MPEG-1 Layer II frame is refused. */
    Mp2Audio(byte[] data, int length) {
        this.data = data;
        this.length = length;
        int[] offsets = new int[256];
        int count = 0;
        int rate = 0;
        int mono = 0;
        // p + 4 <= length keeps a whole four-byte header in range.
        for (int p = 0; p + 4 <= length; ) {
            int size = size(p);
            // A header counts only where the next frame's header, or the data's end, follows it,
            // so stray sync bits inside a frame are not taken for one.
            if (size > 0 && (p + size + 4 > length || size(p + size) > 0)) {
                if (count == 0) {
                    rate = Header.frequencies[Header.MPEG1][(data[p + 2] >> 2) & 3];
                    // Mode bits 11 mean single channel; every other mode has two channels.
                    mono = (data[p + 3] & 0xC0) == 0xC0 ? 1 : 0;
                }
                // The offset table doubles when full, starting at 256 frames.
                if (count == offsets.length) {
                    offsets = Arrays.copyOf(offsets, count * 2);
                }
                offsets[count++] = p;
                p += size;
            } else {
                p++;
            }
        }
        if (count == 0) {
            throw new IllegalArgumentException("MPEG audio has no MPEG-1 Layer II frames");
        }
        this.sampleRate = rate;
        this.channels = 2 - mono;
        this.offsets = offsets;
        this.count = count;
        reset(0);
    }

    /** The length of the MPEG-1 Layer II frame whose header starts at {@code p}, or 0 where none does. */
    private int size(int p) {
        // 0xFF, then 0xFC under mask 0xFE: sync, MPEG-1 and Layer II, with the protection bit
        // ignored.
        if (p + 4 > length || (data[p] & 0xFF) != 0xFF || (data[p + 1] & 0xFE) != 0xFC) {
            return 0;
        }
        // E.g. 128 kbit/s at 44100 Hz: 144 * 128000 / 44100 = 417 bytes, plus 1 when the padding
        // bit is set.
        int bitrate = (data[p + 2] >> 4) & 0xF;
        int frequency = (data[p + 2] >> 2) & 3;
        // Free-format and reserved rates can't be sized from the header.
        if (bitrate == 0 || bitrate == 15 || frequency == 3) {
            return 0;
        }
        // 1152 samples of 1/8 byte per bit: 144 bytes per bit-per-second over the rate.
        return 144 * Header.bitrates[Header.MPEG1][1][bitrate] / Header.frequencies[Header.MPEG1][frequency]
                + ((data[p + 2] >> 1) & 1);
    }

    int frames() {
        return count;
    }

    /** Starts afresh at the given frame, with the synthesis filter's history cleared. */
    void reset(int frame) {
        // A frame past the end is clamped to the last one; the frame must not be negative.
        int at = offsets[Math.min(frame, count - 1)];
        stream = new Bitstream(new ByteArrayInputStream(data, at, length - at));
        decoder = new Decoder();
        next = frame;
    }

    /**
     * Decodes one frame into {@code pcm} as interleaved 16-bit samples; a frame out of sequence
     * resets first, and a broken one comes out silent.
     */
    void decode(int frame, short[] pcm) {
        if (frame != next) {
            reset(frame);
        }
        // Set before decoding, so a failure below can overwrite it.
        next = frame + 1;
        try {
            Header header = stream.readFrame();
            if (header == null) {
                Arrays.fill(pcm, (short) 0);
                return;
            }
            SampleBuffer out = (SampleBuffer) decoder.decodeFrame(header, stream);
            stream.closeFrame();
            // Extra samples are dropped and a short frame is zero-padded, so pcm is always fully
            // written.
            int n = Math.min(pcm.length, out.getBufferLength());
            System.arraycopy(out.getBuffer(), 0, pcm, 0, n);
            Arrays.fill(pcm, n, pcm.length, (short) 0);
        } catch (JavaLayerException | RuntimeException e) {
            Arrays.fill(pcm, (short) 0);
            // The stream may have lost its place, so the following frame starts afresh.
            next = -1;
        }
    }
}
