/*
 * Scans the bytes for 00 00 01 start-code prefixes and skips pack headers. It copies the payload
 * of PES packets with stream id 0xE0 into the video stream and 0xC0 into the audio stream, each a
 * growing byte array, and records each stream's first presentation time in seconds. Other packets
 * are skipped by their length field. Scanning stops at the program end code or at the end of the
 * data. Only these two stream ids are collected.
 */
package dev.pellatec.embersquesting.client.media.mpeg;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/** Splits an MPEG program stream into its MPEG-1 video and MP2 audio elementary streams. */
final class PsDemuxer {

    private static final int VIDEO = 0xE0;
    private static final int AUDIO = 0xC0;

    final Stream video = new Stream();
    final Stream audio = new Stream();

    private PsDemuxer() {
    }

    /** Fails when the data has no pack header or carries neither a video nor an audio stream. */
    static PsDemuxer demux(ByteBuffer file) throws IOException {
        // Absolute gets on a duplicate leave the caller's buffer position untouched.
        ByteBuffer in = file.duplicate();
        int start = in.position();
        int end = in.limit();
        PsDemuxer out = new PsDemuxer();
        boolean pack = false;
        int p = start;
        while (p + 4 <= end) {
            if (in.get(p) != 0 || in.get(p + 1) != 0 || in.get(p + 2) != 1) {
                p++;
                continue;
            }
            int code = in.get(p + 3) & 0xFF;
            p += 4;
            if (code == 0xBA) {
                pack = true;
                // A pack header whose first byte starts with bits 01 has 10 fixed bytes plus the
                // stuffing count held in the low 3 bits of the tenth byte; with 2 stuffing bytes p
                // advances 12. Any other pack header is 8 bytes.
                if (p < end && (in.get(p) & 0xC0) == 0x40) {
                    p += 9 + 1 + ((p + 9) < end ? in.get(p + 9) & 0x07 : 0);
                } else {
                    p += 8;
                }
            } else if (code == 0xB9) {
                break; // program end
            } else if (code >= 0xBB && pack && p + 2 <= end) {
                int packetEnd = Math.min(end, p + 2 + (((in.get(p) & 0xFF) << 8) | (in.get(p + 1) & 0xFF)));
                p += 2;
                if (code == VIDEO) {
                    payload(in, p, packetEnd, out.video);
                } else if (code == AUDIO) {
                    payload(in, p, packetEnd, out.audio);
                }
                p = packetEnd;
            }
        }
        if (!pack) {
            throw new IOException("Not an MPEG program stream");
        }
        if (out.video.length == 0
                && out.audio.length == 0) {
            throw new IOException("MPEG program stream has no MPEG-1 video or MP2 audio");
        }

        return out;
    }

    /** One PES packet's payload: MPEG-2 flag bytes, MPEG-1 lead bytes, stuffing, then data. */
    private static void payload(ByteBuffer in, int p, int end, Stream stream) {
        double pts = -1;
        // In this layout the third byte gives the header data length, bit 0x80 of the flags byte
        // marks a PTS, and the PTS sits at the start of the header data.
        if (p < end && (in.get(p) & 0xC0) == 0x80) { // MPEG-2 PES: flags + header data
            int flags = in.get(p + 1) & 0xFF;
            int headerEnd = p + 3 + (in.get(p + 2) & 0xFF);
            if ((flags & 0x80) != 0) {
                pts = time(in, p + 3);
            }
            p = headerEnd;
        } else { // MPEG-1 PES: stuffing FF, STD buffer, clock refs
            // In this layout a top nibble of 0011 means PTS plus DTS (10 bytes), 0010 means PTS
            // only (5 bytes), and anything else is a single byte.
            while (p < end && in.get(p) == (byte) 0xFF) {
                p++;
            }
            if (p < end && (in.get(p) & 0xC0) == 0x40) {
                p += 2;
            }
            if (p >= end) {
                return;
            }
            int marker = (in.get(p) & 0xFF) >> 4;
            if (marker == 0x3) {
                pts = time(in, p);
                p += 10;
            } else if (marker == 0x2) {
                pts = time(in, p);
                p += 5;
            } else {
                p++;
            }
        }
        if (p >= end) {
            return;
        }
        // A stream's start comes from the first packet that has both a PTS and a non-empty
        // payload.
        if (stream.start < 0 && pts >= 0) {
            stream.start = pts;
        }
        stream.append(in, p, end - p);
    }

    private static double time(ByteBuffer in, int p) {
        // Joins the 33-bit clock spread over 5 bytes, dropping the marker bits; the clock runs at
        // 90 kHz, so 90000 is 1.0 s.
        long clock = ((long) ((in.get(p) >> 1) & 0x07) << 30)
                | ((long) (((in.get(p + 1) & 0xFF) << 7) | ((in.get(p + 2) & 0xFF) >> 1)) << 15)
                | (((in.get(p + 3) & 0xFF) << 7) | ((in.get(p + 4) & 0xFF) >> 1));

        return clock / 90000.0;
    }

    static final class Stream {

        byte[] data = new byte[0];
        int length;
        double start = -1; // presentation seconds of the first timestamped packet

        private void append(ByteBuffer in, int from, int count) {
            if (length + count > data.length) {
                // The capacity at least doubles plus 4096, which keeps the number of copies small;
                // the first 2000-byte payload gives a capacity of 4096.
                data = Arrays.copyOf(data, Math.max(length + count, data.length * 2 + 4096));
            }
            in.get(from, data, length, count);
            length += count;
        }
    }
}
