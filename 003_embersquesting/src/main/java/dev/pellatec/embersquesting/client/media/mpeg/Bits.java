package dev.pellatec.embersquesting.client.media.mpeg;

/** MSB-first bit reader over a byte array. */
final class Bits {

    final byte[] data;
    final int length;
    int pos; // bit position

    Bits(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }

    /** Reads bits MSB-first; bits past the end read as zero. */
    int read(int count) {
        int value = 0;
        while (count > 0) {
            // Reads byte by byte; each step takes at most what is left of the current byte.
            int at = pos >>> 3;
            int current = at < length ? data[at] & 0xFF : 0;
            int remaining = 8 - (pos & 7);
            int take = Math.min(remaining, count);
            int shift = remaining - take;
            value = (value << take) | ((current >>> shift) & (0xFF >>> (8 - take)));
            pos += take;
            count -= take;
        }
        return value;
    }

    int read1() {
        int at = pos >>> 3;
        int bit = at < length ? (data[at] >>> (7 - (pos & 7))) & 1 : 0;
        pos++;
        return bit;
    }

    void skip(int count) {
        pos += count;
    }

    void align() {
        // Rounds up to the next multiple of 8: bit 13 moves to 16, bit 16 stays.
        pos = (pos + 7) & ~7;
    }

    /** Non-zero check that leaves the position untouched. */
    boolean peekNonZero(int count) {
        int at = pos;
        boolean nonZero = read(count) != 0;
        pos = at;

        return nonZero;
    }

    /**
     * Byte-aligns and scans for the next start code, leaving the position just
     * after it at the following byte; returns the code's final byte, or -1 when
     * the data runs out first.
     */
    int nextStartCode() {
        align();
        int at = pos >>> 3;
        // Stops while at least four bytes remain, since the code's final byte is read at at + 3.
        for (; at + 3 < length; at++) {
            if (data[at] == 0 && data[at + 1] == 0 && data[at + 2] == 1) {
                pos = (at + 4) << 3;

                return data[at + 3] & 0xFF;
            }
        }
        // On failure the position is left at the end of the data, so later reads return zeros.
        pos = length << 3;

        return -1;
    }

    /** Walks a VLC table of (next index, value) pairs; a next index <= 0 ends the walk. */
    int vlc(int[] table) {
        int index = 0;
        int value;
        do {
            // Each node holds two pairs; the bit read chooses the pair for 0 or the pair for 1.
            int entry = (index + read1()) << 1;
            index = table[entry];
            value = table[entry + 1];
        } while (index > 0);
        return value;
    }
}
