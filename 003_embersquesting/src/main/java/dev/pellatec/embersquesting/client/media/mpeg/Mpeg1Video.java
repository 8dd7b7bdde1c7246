package dev.pellatec.embersquesting.client.media.mpeg;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.jcodec.codecs.mpeg12.MPEGConst;
import org.jcodec.codecs.mpeg12.MPEGDecoder;
import org.jcodec.common.dct.SparseIDCT;
import org.jcodec.common.io.BitReader;
import org.jcodec.common.io.VLC;
import org.jcodec.common.model.Picture;
import org.jetbrains.annotations.Nullable;

/**
 * An MPEG-1 video elementary stream: its pictures are indexed here, decoded by jcodec and handed
 * out in display order.
 */
final class Mpeg1Video {

    /** Frames per second by the sequence header's frame rate code; 0 and 9 and up are invalid. */
    private static final double[] RATES = {0, 24000 / 1001.0, 24, 25, 30000 / 1001.0, 30, 50, 60000 / 1001.0, 60};
    /**
     * Picture coding types; any type but 3 is treated as a reference picture.
     */
    private static final int INTRA = 1;
    private static final int BIDIRECTIONAL = 3;

    final int width;
    final int height;
    final double framerate;

    private final byte[] data;
    /** The first sequence header, fed to a fresh decoder ahead of the picture it starts on. */
    private final byte[] sequence;
    /** Per picture, in stream order: where its data starts and ends, its coding type and its display index. */
    private final int[] starts;
    private final int[] ends;
    private final int[] types;
    private final int[] order;
    private final int count;

    /**
     * Replaced by a fresh decoder on every seek, which drops its reference pictures.
     */
    private MPEGDecoder decoder = new Mpeg1Decoder();
    private boolean fresh = true;
    /** The next picture to decode, in stream order. */
    private int pos;
    /** The last reference picture decoded; it is shown once the next reference is decoded. */
    private @Nullable Frame held;
    /** Two buffers that reference pictures take in turn, and one for B pictures. */
    private final byte[][][] buffers = new byte[3][][];
    /**
     * 0 or 1: the buffer the next reference picture decodes into.
     */
    private int nextRef;

    /** Indexes the stream; one without a usable sequence header or pictures is refused. */
    Mpeg1Video(byte[] data, int length) {
        this.data = data;
        Bits bits = new Bits(data, length);
        int[] starts = new int[64];
        int[] ends = new int[64];
        int[] types = new int[64];
        int[] order = new int[64];
        int count = 0;
        int w = 0;
        int h = 0;
        int rate = 0;
        int sequenceStart = -1;
        int sequenceEnd = -1;
        int gop = 0;
        int open = -1;
        int code;
        while ((code = bits.nextStartCode()) >= 0) {
            // The byte where this start code's 00 00 01 prefix begins, four bytes behind the
            // reader.
            int at = (bits.pos >>> 3) - 4;
            // A picture runs up to the next picture, sequence, group or end code; slices,
            // extensions and user data in between belong to it.
            boolean boundary = code == 0x00 || code == 0xB3 || code == 0xB8 || code == 0xB7;
            if (boundary && open >= 0) {
                ends[open] = at;
                open = -1;
            }
            if (boundary && sequenceStart >= 0 && sequenceEnd < 0) {
                sequenceEnd = at;
            }
            // Only the first sequence header is read: a 12-bit width, a 12-bit height, 4 aspect
            // bits skipped, then the 4-bit rate code.
            if (code == 0xB3 && sequenceStart < 0) {
                sequenceStart = at;
                w = bits.read(12);
                h = bits.read(12);
                bits.skip(4);
                rate = bits.read(4);
            } else if (code == 0xB8) {
                // Temporal references count from 0 in every group of pictures.
                gop = count;
            } else if (code == 0x00) {
                if (count == starts.length) {
                    starts = Arrays.copyOf(starts, count * 2);
                    ends = Arrays.copyOf(ends, count * 2);
                    types = Arrays.copyOf(types, count * 2);
                    order = Arrays.copyOf(order, count * 2);
                }
                starts[count] = at;
                // Display index is the group's first stream index plus the 10-bit temporal
                // reference; a group starting at picture 12 with reference 2 gives 14.
                order[count] = gop + bits.read(10);
                // The 3-bit coding type follows the temporal reference.
                types[count] = bits.read(3);
                open = count++;
            }
        }
        // The last picture runs to the end of the data.
        if (open >= 0) {
            ends[open] = length;
        }
        if (sequenceStart < 0 || w == 0 || h == 0) {
            throw new IllegalArgumentException("MPEG video has no sequence header");
        }
        if (rate < 1 || rate >= RATES.length) {
            throw new IllegalArgumentException("MPEG video has an unknown frame rate code " + rate);
        }
        if (count == 0) {
            throw new IllegalArgumentException("MPEG video has no pictures");
        }
        this.width = w;
        this.height = h;
        this.framerate = RATES[rate];
        // With no boundary after the first sequence header, the header runs to the end of the
        // data.
        this.sequence = Arrays.copyOfRange(data, sequenceStart, sequenceEnd < 0 ? length : sequenceEnd);
        this.starts = starts;
        this.ends = ends;
        this.types = types;
        this.order = order;
        this.count = count;
        // jcodec decodes whole macroblocks, so the planes are rounded up, 32 rows covering field
        // pictures too; it asks the chroma planes to be as large as the luma one.
        int plane = ((w + 15) & ~15) * ((h + 31) & ~31);
        for (int i = 0; i < buffers.length; i++) {
            buffers[i] = new byte[][] {new byte[plane], new byte[plane], new byte[plane]};
        }
    }

    int frames() {
        return count;
    }

    /**
     * Restarts decoding at the intra picture the frame depends on, so {@link #next} reaches it
     * after at most one group's worth of pictures.
     */
    void seek(int index) {
        int target = -1;
        for (int i = 0; i < count; i++) {
            // The exact frame, else the first one shown after it.
            if (order[i] >= index && (target < 0 || order[i] < order[target])) {
                target = i;
            }
        }
        decoder = new Mpeg1Decoder();
        fresh = true;
        held = null;
        // Past the last frame: pos at count makes next return null.
        if (target < 0) {
            pos = count;
            return;
        }
        int start = intraBefore(target);
        // A B picture shown before its group's intra picture also leans on the previous group.
        if (order[target] < order[start] && start > 0) {
            start = intraBefore(start - 1);
        }
        pos = start;
    }

    private int intraBefore(int i) {
        // Stops at 0 even when that picture is not intra; pictures lacking their references then
        // decode to null and are skipped.
        while (i > 0 && types[i] != INTRA) {
            i--;
        }
        return i;
    }

    /**
     * The next frame in display order, or null at the end. B pictures shown before
     * {@code skipBefore} are passed over undecoded, as nothing else refers to them.
     */
    @Nullable Frame next(int skipBefore) {
        while (pos < count) {
            int i = pos++;
            boolean reference = types[i] != BIDIRECTIONAL;
            // Reference pictures are always decoded, since later pictures predict from them.
            if (!reference && order[i] < skipBefore) {
                continue;
            }
            // Reference pictures alternate between two buffers so the held one survives the next
            // one's decode; a returned frame's buffer may be reused by a later call, so use it
            // first.
            Picture picture = decode(i, buffers[reference ? nextRef : 2]);
            if (picture == null) {
                continue;
            }
            Frame frame = new Frame(order[i], picture);
            if (!reference) {
                return frame;
            }
            // A reference picture is shown only after the B pictures that come before it, so the
            // previous one goes out now and this one waits.
            nextRef ^= 1;
            Frame shown = held;
            held = frame;
            if (shown != null) {
                return shown;
            }
        }
        // At the end the held reference goes out; a further call returns null.
        Frame last = held;
        held = null;
        return last;
    }

    /** Decodes one picture, or null where it is broken or lacks the pictures it predicts from. */
    private @Nullable Picture decode(int i, byte[][] buffer) {
        ByteBuffer in;
        if (fresh) {
            // A fresh decoder has not met the sequence header yet.
            byte[] joined = Arrays.copyOf(sequence, sequence.length + ends[i] - starts[i]);
            System.arraycopy(data, starts[i], joined, sequence.length, ends[i] - starts[i]);
            in = ByteBuffer.wrap(joined);
        } else {
            in = ByteBuffer.wrap(data, starts[i], ends[i] - starts[i]);
        }
        try {
            Picture picture = decoder.decodeFrame(in, buffer);
            // Cleared only on success, so after a broken first picture the next one is still fed
            // the sequence header.
            fresh = false;
            return picture;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Converts a frame's 4:2:0 studio-range YCbCr to opaque RGBA, {@code width * height * 4} bytes. */
    void toRgba(Frame frame, byte[] rgba) {
        Picture picture = frame.picture;
        byte[] luma = picture.getPlaneData(0);
        byte[] cb = picture.getPlaneData(1);
        byte[] cr = picture.getPlaneData(2);
        // Strides come from the padded planes, not from the display width.
        int stride = picture.getPlaneWidth(0);
        int chromaStride = picture.getPlaneWidth(1);
        int o = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // jcodec keeps samples shifted down by 128 into signed bytes.
                int c = 298 * (luma[y * stride + x] + 128 - 16);
                // 4:2:0 means one chroma sample per 2x2 block of pixels.
                int chroma = (y >> 1) * chromaStride + (x >> 1);
                int d = cb[chroma];
                int e = cr[chroma];
                // E.g. white, luma byte 107 (that is 235) with zero chroma: (298 * 219 + 128) >> 8
                // = 255 in each channel.
                rgba[o++] = clip((c + 409 * e + 128) >> 8);
                rgba[o++] = clip((c - 100 * d - 208 * e + 128) >> 8);
                rgba[o++] = clip((c + 516 * d + 128) >> 8);
                rgba[o++] = (byte) 0xFF;
            }
        }
    }

    private static byte clip(int value) {
        return (byte) (value < 0 ? 0 : Math.min(value, 255));
    }

    /** One decoded picture and its place in display order. */
    static final class Frame {
        final int index;
        private final Picture picture;

        private Frame(int index, Picture picture) {
            this.index = index;
            this.picture = picture;
        }
    }

    /**
     * jcodec's decoder with MPEG-1's escaped levels read in full: it reads the 8-bit form only,
     * while MPEG-1 spills levels past 127 into a second byte. The blocks are otherwise decoded as
     * jcodec does.
     */
    private static final class Mpeg1Decoder extends MPEGDecoder {
        /** The end-of-block and escape codes jcodec's coefficient tables yield. */
        private static final int END = 2048;
        private static final int ESCAPE = 2049;

        @Override
        protected void blockIntra(BitReader bits, VLC coefficients, int[] block, int[] dcPredictor, int blockIndex,
                int[] scan, int escapeSize, int dcMultiplier, int quantiser, int[] matrix) {
            int component = MPEGConst.BLOCK_TO_CC[blockIndex];
            int size = (component == 0 ? MPEGConst.vlcDCSizeLuma : MPEGConst.vlcDCSizeChroma).readVLC(bits);
            // The DC value is coded as a difference added to the running predictor for its
            // component.
            dcPredictor[component] += size != 0 ? mpegSigned(bits, size) : 0;
            SparseIDCT.start(block, dcPredictor[component] * dcMultiplier);
            for (int i = 0; i < 64; ) {
                int code = coefficients.readVLC(bits);
                if (code == END) {
                    break;
                }
                int level;
                if (code == ESCAPE) {
                    // Escape: a 6-bit run, then the level read by escaped().
                    i += bits.readNBit(6) + 1;
                    level = escaped(bits, escapeSize) * quantiser * matrix[i];
                    // Divides by 16 toward zero: -17 gives -1, not the -2 an arithmetic shift
                    // would give.
                    level = level >= 0 ? level >> 4 : -(-level >> 4);
                } else {
                    // Table codes pack the run above the low 6 level bits: 130 is run 2, level 2.
                    i += (code >> 6) + 1;
                    level = toSigned(((code & 0x3F) * quantiser * matrix[i]) >> 4, bits.read1Bit());
                }
                SparseIDCT.coeff(block, scan[i], level);
            }
            SparseIDCT.finish(block);
        }

        @Override
        protected void blockInter(BitReader bits, VLC coefficients, int[] block, int[] scan, int escapeSize,
                int quantiser, int[] matrix) {
            // Starting at -1 puts a first coefficient with run r at index r.
            int i = -1;
            // The first coefficient has a short code of its own in the first table.
            if (coefficients == MPEGConst.vlcCoeff0 && bits.checkNBit(1) == 1) {
                bits.read1Bit();
                // That short code is level 1 at position 0, followed by a sign bit.
                SparseIDCT.start(block, toSigned(quantInter(1, quantiser * matrix[0]), bits.read1Bit()));
                i++;
            } else {
                SparseIDCT.start(block, 0);
            }
            while (i < 64) {
                int code = coefficients.readVLC(bits);
                if (code == END) {
                    break;
                }
                int level;
                if (code == ESCAPE) {
                    i += bits.readNBit(6) + 1;
                    level = quantInterSigned(escaped(bits, escapeSize), quantiser * matrix[i]);
                } else {
                    i += (code >> 6) + 1;
                    level = toSigned(quantInter(code & 0x3F, quantiser * matrix[i]), bits.read1Bit());
                }
                SparseIDCT.coeff(block, scan[i], level);
            }
            SparseIDCT.finish(block);
        }

        /** An escaped level: 12 bits in MPEG-2; in MPEG-1 8 bits, where 0 and -128 lead a second byte. */
        private static int escaped(BitReader bits, int size) {
            if (size != 8) {
                return twosSigned(bits, size);
            }
            int level = bits.readNBit(8);
            // E.g. 0x00 0x90 is 144, 0x80 0x70 is 112 - 256 = -144, and a lone 0xF0 is -16.
            return level == 0 ? bits.readNBit(8) : level == 0x80 ? bits.readNBit(8) - 256 : level > 0x80 ? level - 256 : level;
        }
    }
}
