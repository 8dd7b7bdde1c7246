/*
 * Turns GIF, WebP, sprite-sheet and vertical-strip images into equal-sized ARGB pixel arrays, each
 * with a delay in ticks. GIF and animated WebP draw every frame onto one shared canvas and copy
 * the canvas after each draw. Sheets and strips instead cut cells out of a single image through
 * cells. MAX_PIXELS limits the canvas size, and through playable the total pixels buffered, so an
 * oversized animation keeps only its first frame. ticks turns container delays into game ticks.
 */
package dev.pellatec.embersquesting.client.image;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.twelvemonkeys.imageio.plugins.webp.WebPImageReaderSpi;

import dev.pellatec.embersquesting.Constants;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Node;

/**
 * The frames an image decodes to, each as full ARGB pixels of one size, with a delay in ticks per frame.
 */
record Frames(int width, int height, List<int[]> pixels, int[] delays) {

    /** Frame time, in ticks, for strips. */
    static final int STRIP_FRAMETIME = 2;

    /** The most pixels decoded or composited at once; past it an image is refused or shown still. */
    static final long MAX_PIXELS = 64L * 1024 * 1024;

    int count() {
        return pixels.size();
    }

    static Frames gif(InputStream in) throws IOException {
        var reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (var stream = ImageIO.createImageInputStream(in)) {
            reader.setInput(stream, false);
            // Passing true makes the reader scan the whole stream, so the count is exact rather
            // than -1.
            int count = reader.getNumImages(true);
            if (count < 1) throw new IOException("GIF has no frames");

            int width = 0;
            int height = 0;
            var streamMeta = reader.getStreamMetadata();
            var screen = streamMeta == null ? null : child(streamMeta.getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
            if (screen != null) {
                width = number(screen, "logicalScreenWidth");
                height = number(screen, "logicalScreenHeight");
            }
            // A missing or zero logical screen falls back to the first frame's own size.
            if (width <= 0 || height <= 0) {
                width = reader.getWidth(0);
                height = reader.getHeight(0);
            }
            // The product is taken as long so that sizes such as 65536x65536 cannot overflow int
            // and slip past the limit.
            if ((long) width * height > MAX_PIXELS)
                throw new IOException("GIF canvas " + width + "x" + height + " is too large");
            // MAX_PIXELS is 67,108,864; 100 frames at 1024x1024 come to 104,857,600, so only frame
            // 0 is decoded.
            int playable = playable(count, width, height);
            if (playable < count) {
                Constants.LOGGER.warn("GIF with {} frames at {}x{} is too large to animate, showing the first frame", count, width, height);
                count = playable;
            }

            // The canvas persists across iterations because a GIF frame may cover only a
            // sub-rectangle and is drawn over what earlier frames left.
            var canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            var pixels = new ArrayList<int[]>(count);
            var delays = new int[count];
            for (int i = 0; i < count; i++) {
                var frame = reader.read(i);
                var tree = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                var descriptor = child(tree, "ImageDescriptor");
                int x = descriptor == null ? 0 : number(descriptor, "imageLeftPosition");
                int y = descriptor == null ? 0 : number(descriptor, "imageTopPosition");

                var control = child(tree, "GraphicControlExtension");
                // Frames without a graphic control extension are treated as disposal "none",
                // leaving the canvas as drawn.
                String disposal = control == null ? "none"
                        : control.getAttributes().getNamedItem("disposalMethod").getNodeValue();

                // The snapshot is taken before drawing so that restoreToPrevious can roll the
                // canvas back once this frame has been recorded.
                int[] previous = disposal.equals("restoreToPrevious")
                        ? canvas.getRGB(0, 0, width, height, null, 0, width) : null;

                var g = canvas.createGraphics();
                g.drawImage(frame, x, y, null);
                // The copy taken here is what this frame shows; the disposal applied below only
                // affects the next frame.
                pixels.add(canvas.getRGB(0, 0, width, height, null, 0, width));
                // delayTime is in centiseconds; a missing control gives 0, which ticks plays as 2
                // ticks.
                delays[i] = ticks(control == null ? 0 : number(control, "delayTime"));

                // The frame's rectangle is cleared to transparent rather than filled with a
                // background colour.
                if (disposal.equals("restoreToBackgroundColor")) {
                    g.setComposite(AlphaComposite.Clear);
                    g.fillRect(x, y, frame.getWidth(), frame.getHeight());
                } else if (previous != null) {
                    canvas.setRGB(0, 0, width, height, previous, 0, width);
                }
                g.dispose();
            }
            return new Frames(width, height, pixels, delays);
        } finally {
            reader.dispose();
        }
    }

    /**
     * RIFF chunks are walked by hand to get the canvas size, the animation flag and each frame's
     * offset, duration and flags, while the image reader supplies the decoded pixels.
     */
    static Frames webp(byte[] bytes) throws IOException {
        if (bytes.length < 12 || !tag(bytes, 0, "RIFF") || !tag(bytes, 8, "WEBP"))
            throw new IOException("Not a WebP file");

        int width = 0;
        int height = 0;
        boolean animated = false;
        // x, y, delay in ms, flags (bit 0 dispose to background, bit 1 no blending)
        var frames = new ArrayList<int[]>();
        // After the 12-byte RIFF/WEBP header, each chunk is a 4-byte tag followed by a 4-byte
        // little-endian size.
        for (int at = 12; at + 8 <= bytes.length; ) {
            // The size is read unsigned and capped at the array length, so a huge declared size
            // cannot overflow int and instead ends the loop.
            int size = (int) Math.min(le(bytes, at + 4, 4) & 0xFFFFFFFFL, bytes.length);
            int body = at + 8;
            // VP8X holds flags in its first byte (value 2 marks animation) and stores the width
            // and height minus one as 24-bit fields at offsets 4 and 7.
            if (tag(bytes, at, "VP8X") && size >= 10 && body + 10 <= bytes.length) {
                animated = (bytes[body] & 2) != 0;
                width = le(bytes, body + 4, 3) + 1;
                height = le(bytes, body + 7, 3) + 1;
            } else if (tag(bytes, at, "ANMF") && size >= 16 && body + 16 <= bytes.length) {
                // frame offsets are stored halved
                frames.add(new int[]{
                        le(bytes, body, 3) * 2, le(bytes, body + 3, 3) * 2,
                        le(bytes, body + 12, 3), bytes[body + 15] & 3});
            }
            // Chunk bodies are padded to even length, so an odd size skips one extra byte.
            at = body + size + (size & 1);
        }

        var reader = new WebPImageReaderSpi().createReaderInstance(null);
        try (var stream = new MemoryCacheImageInputStream(new ByteArrayInputStream(bytes))) {
            reader.setInput(stream, false);

            // Still images, and VP8X files with no ANMF chunks, become a single frame that takes
            // its size from the decoded image.
            if (!animated || frames.isEmpty()) {
                if ((long) reader.getWidth(0) * reader.getHeight(0) > MAX_PIXELS)
                    throw new IOException("WebP image " + reader.getWidth(0) + "x" + reader.getHeight(0) + " is too large");
                var image = reader.read(0);
                return new Frames(image.getWidth(), image.getHeight(),
                        List.of(image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth())),
                        new int[]{1});
            }

            if ((long) width * height > MAX_PIXELS)
                throw new IOException("WebP canvas " + width + "x" + height + " is too large");
            // When playable returns 1, the loop below composites only the first frame.
            int count = playable(frames.size(), width, height);
            if (count < frames.size())
                Constants.LOGGER.warn("WebP with {} frames at {}x{} is too large to animate, showing the first frame", frames.size(), width, height);

            var canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            var pixels = new ArrayList<int[]>(count);
            var delays = new int[count];
            for (int i = 0; i < count; i++) {
                var info = frames.get(i);
                var frame = reader.read(i);
                var g = canvas.createGraphics();
                // A no-blend frame replaces the canvas pixels, alpha included; otherwise it is
                // alpha-blended over them.
                g.setComposite((info[3] & 2) != 0 ? AlphaComposite.Src : AlphaComposite.SrcOver);
                g.drawImage(frame, info[0], info[1], null);
                pixels.add(canvas.getRGB(0, 0, width, height, null, 0, width));
                // ANMF durations are in milliseconds; 100 ms becomes 10 cs, and ticks turns that
                // into 2 ticks.
                delays[i] = ticks(Math.round(info[2] / 10f));
                // Disposal clears this frame's rectangle only after the snapshot, so it affects
                // the next frame alone.
                if ((info[3] & 1) != 0) {
                    g.setComposite(AlphaComposite.Clear);
                    g.fillRect(info[0], info[1], frame.getWidth(), frame.getHeight());
                }
                g.dispose();
            }
            return new Frames(width, height, pixels, delays);
        } finally {
            reader.dispose();
        }
    }

    /** A packed sheet: cells of the size the animation metadata names, else square cells the size of the shorter side. */
    static Frames sheet(BufferedImage image, @Nullable JsonObject animation) throws IOException {
        int w = image.getWidth();
        int h = image.getHeight();
        // Without animation metadata, the whole image is one frame with a delay of 1.
        if (animation == null) return cells(image, w, h, new int[]{0}, new int[]{1});

        int fw = animation.has("width") ? animation.get("width").getAsInt() : -1;
        int fh = animation.has("height") ? animation.get("height").getAsInt() : -1;
        // Example: a 16x64 image with no sizes gives 16x16 cells; if only one size is given, the
        // other spans the full image.
        if (fw < 0 && fh < 0) fw = fh = Math.min(w, h);
        else {
            fw = fw < 0 ? w : fw;
            fh = fh < 0 ? h : fh;
        }
        // Zero or non-dividing sizes are refused here, which also keeps cells from dividing by
        // zero.
        if (fw == 0 || fh == 0 || w % fw != 0 || h % fh != 0)
            throw new IOException("Frame size " + fw + "x" + fh + " does not divide " + w + "x" + h);

        int cells = (w / fw) * (h / fh);
        int time = Math.max(1, animation.has("frametime") ? animation.get("frametime").getAsInt() : 1);
        // Without a frames list, every cell plays once in reading order, left to right and then
        // top to bottom.
        if (!animation.has("frames")) {
            var indices = new int[cells];
            Arrays.setAll(indices, i -> i);
            var delays = new int[cells];
            Arrays.fill(delays, time);
            return cells(image, fw, fh, indices, delays);
        }

        var entries = animation.getAsJsonArray("frames").asList();
        var indices = new int[entries.size()];
        var delays = new int[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            var entry = entries.get(i);
            // An entry is either a bare cell index or an object with an index and an optional time
            // overriding frametime.
            if (entry.isJsonObject()) {
                var frame = entry.getAsJsonObject();
                indices[i] = frame.get("index").getAsInt();
                delays[i] = Math.max(1, frame.has("time") ? frame.get("time").getAsInt() : time);
            } else {
                indices[i] = entry.getAsInt();
                delays[i] = time;
            }
            if (indices[i] < 0 || indices[i] >= cells)
                throw new IOException("Frame index " + indices[i] + " is outside the " + cells + " frames");
        }
        return cells(image, fw, fh, indices, delays);
    }

    /** Frames stacked top to bottom, each the full width of the image. */
    static Frames strip(BufferedImage image, int count, int frametime) {
        // Example: height 10 with count 3 gives 3-pixel frames, and the bottom row is ignored.
        int frames = Math.clamp(count, 1, image.getHeight());
        var indices = new int[frames];
        Arrays.setAll(indices, i -> i);
        var delays = new int[frames];
        Arrays.fill(delays, Math.max(1, frametime));
        return cells(image, image.getWidth(), Math.max(1, image.getHeight() / frames), indices, delays);
    }

    private static Frames cells(BufferedImage image, int fw, int fh, int[] indices, int[] delays) {
        // Cell index maps to column index % columns and row index / columns; with 4 columns, index
        // 6 reads from (2*fw, 1*fh).
        int columns = image.getWidth() / fw;
        var pixels = new ArrayList<int[]>(indices.length);
        for (int index : indices) {
            pixels.add(image.getRGB(index % columns * fw, index / columns * fh, fw, fh, null, 0, fw));
        }
        return new Frames(fw, fh, pixels, delays);
    }

    /** How many of {@code count} frames of a {@code width}x{@code height} image to animate: one if the whole ARGB buffer they'd composite into is too large. */
    static int playable(int count, int width, int height) {
        // The sum is total pixels across all frame buffers, computed in long to avoid overflow.
        return (long) count * width * height > MAX_PIXELS ? 1 : count;
    }

    /**
     * Examples: 7 cs gives 1.4 and rounds to 1 tick, while 0 cs becomes 10 cs, which is 2 ticks.
     */
    private static int ticks(int centis) {
        // delays of 1cs or less play as 10cs; 5cs make one tick
        return Math.max(1, Math.round((centis <= 1 ? 10 : centis) / 5f));
    }

    private static boolean tag(byte[] bytes, int at, String name) {
        for (int i = 0; i < 4; i++) {
            if (at + i >= bytes.length || bytes[at + i] != name.charAt(i)) return false;
        }
        return true;
    }

    /**
     * Reads little-endian, least significant byte first, and reads bytes past the end as 0; bytes
     * 0x10 0x02 give 0x0210, which is 528. A 4-byte read can come out negative, which is why the
     * size read masks it.
     */
    private static int le(byte[] bytes, int at, int length) {
        int value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (at + i < bytes.length ? bytes[at + i] & 0xFF : 0);
        }
        return value;
    }

    /**
     * Searches only direct children, not deeper nodes, and returns the first match by node name.
     */
    private static @Nullable Node child(Node parent, String name) {
        for (var node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeName().equals(name)) return node;
        }
        return null;
    }

    /**
     * A missing attribute reads as 0; a non-numeric value makes parseInt throw
     * NumberFormatException.
     */
    private static int number(Node node, String attribute) {
        var value = node.getAttributes().getNamedItem(attribute);
        return value == null ? 0 : Integer.parseInt(value.getNodeValue());
    }
}
