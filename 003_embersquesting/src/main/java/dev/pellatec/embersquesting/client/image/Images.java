package dev.pellatec.embersquesting.client.image;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import dev.pellatec.embersquesting.Constants;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.util.Util;

import org.jetbrains.annotations.Nullable;

/**
 * Loads an image id into an {@link Animated}. A {@code .webp} id is decoded by {@link Frames#webp}, a {@code .gif}
 * by {@link Frames#gif}. A numbered {@code _N.png} whose sidecar opts into a series plays its sibling files as
 * frames. Anything else is read as a sheet and split by the {@code animation} block of its sidecar, or cropped as a
 * fixed strip when one is asked for. Decoded frames are registered as dynamic textures.
 */
public final class Images {
    /**
     * A decode is cached per id and strip.
     *
     * @param id id the image was read from, the root of any sibling sidecar
     * @param frames frame count forced for a strip, {@code 0} to read the sidecar's
     * @param frametime delay in ticks of one frame when {@code frames} forces the strip, else {@code 0}
     */
    private record Key(Identifier id, int frames, int frametime) {
    }

    /**
     * Captures the stem up to and including the last underscore, and the frame number, so a
     * sibling can be named with the same digit count, as in "fire_007.png".
     */
    private static final Pattern SERIES = Pattern.compile("(.*_)(\\d+)\\.png");

    /** {@code empty} marks an id already tried and found missing or undecodable, so it is not read again. */
    private static final Map<Key, Optional<Animated>> CACHE = new HashMap<>();

    /** Every id this class registered, so {@link #invalidate()} can release them. */
    private static final List<Identifier> OWNED = new ArrayList<>();

    /** Counter giving each registered decode its own texture path. */
    private static int next;

    private Images() {
    }

    /**
     * Registers the image at {@code id} for drawing, reading it as a single frame if it has no animation.
     *
     * @param id id of an image in the pack root or the active resource pack
     * @return the registered frames, or {@code null} if the image is missing or cannot be decoded
     */
    @Nullable
    public static Animated get(Identifier id) {
        // A missing or undecodable image is cached as empty too, so later calls return null
        // without reading the pack again.
        return CACHE.computeIfAbsent(new Key(id, 0, 0), Images::load).orElse(null);
    }

    /**
     * Registers the image at {@code id} for drawing, cropping it into a fixed number of frames rather than
     * reading its animation block.
     *
     * @param id id of an image in the pack root or the active resource pack
     * @param frames number of frames in the strip
     * @param frametime delay in ticks of one frame
     * @return the registered frames, or {@code null} if the image is missing or cannot be decoded
     */
    @Nullable
    public static Animated strip(Identifier id, int frames, int frametime) {
        return CACHE.computeIfAbsent(new Key(id, frames, frametime), Images::load).orElse(null);
    }

    /**
     * The game clock counted in ticks of 50 ms, a shared clock for picking animation frames.
     *
     * @return current time in ticks
     */
    public static long time() {
        // A 50 ms tick makes 20 ticks a second. At 1000 ms this returns 20, whatever the game's
        // own tick rate.
        return Util.getMillis() / 50L;
    }

    /** Releases every registered frame and empties the cache. */
    public static void invalidate() {
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        // Only textures this class registered are released. A single-frame image keeps its own id
        // and is never listed here.
        OWNED.forEach(textures::release);
        OWNED.clear();
        CACHE.clear();
    }

    /**
     * Drops the cached image for {@code id}, releasing its registered frames and the texture at {@code id} itself.
     *
     * @param id id of the image to forget
     */
    public static void forget(Identifier id) {
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        // Every cached key for this id is dropped, whether it was read plainly or as a strip with
        // any frame count.
        CACHE.entrySet().removeIf(entry -> {
            if (!entry.getKey().id().equals(id)) {
                return false;
            }
            entry.getValue().ifPresent(animated -> {
                for (int i = 0; i < animated.frames(); i++) {
                    Identifier frame = animated.texture(i);
                    // The release is guarded by the removal, so a frame that another path already
                    // released is not released twice.
                    if (OWNED.remove(frame)) {
                        textures.release(frame);
                    }
                }
            });
            return true;
        });
        // A single-frame image draws from its own id, so that texture is released even though it
        // was never in the owned list.
        textures.release(id);
    }

    private static Optional<Animated> load(Key key) {
        ResourceManager resources = Minecraft.getInstance().getResourceManager();
        Identifier id = key.id();

        try {
            if (id.getPath().endsWith(".webp")) {
                Optional<Resource> webp = resources.getResource(id);
                if (webp.isEmpty()) {
                    return Optional.empty();
                }
                try (InputStream in = webp.get().open()) {
                    return Optional.of(register(Frames.webp(in.readAllBytes())));
                }
            }

            if (id.getPath().endsWith(".gif")) {
                Optional<Resource> gif = resources.getResource(id);
                if (gif.isEmpty()) {
                    return Optional.empty();
                }
                try (InputStream in = gif.get().open()) {
                    return Optional.of(register(Frames.gif(in)));
                }
            }

            // A forced strip never reads as a series. A series is only looked for when the
            // sidecar's animation is being used.
            List<Identifier> files = key.frames() == 0 ? series(resources, id) : List.of();
            // A series of one file falls through and is read as an ordinary sheet.
            if (files.size() > 1) {
                BufferedImage first = read(resources, files.getFirst());
                int[] delays = new int[files.size()];
                // Each frame of a series shows for 2 ticks. Series files keep their own ids and
                // are not registered here.
                Arrays.fill(delays, 2);
                return first == null ? Optional.empty()
                        : Optional.of(new Animated(first.getWidth(), first.getHeight(),
                        files.toArray(Identifier[]::new), delays));
            }

            BufferedImage image = read(resources, id);
            if (image == null) {
                return Optional.empty();
            }

            Frames frames = key.frames() > 0
                    ? Frames.strip(image, key.frames(), key.frametime())
                    : Frames.sheet(image, animation(resources, id));
            // One frame is drawn straight from the resource id rather than copied into a dynamic
            // texture, so forget() releases it through that id.
            return Optional.of(frames.count() == 1 && frames.width() == image.getWidth()
                    && frames.height() == image.getHeight()
                    ? new Animated(frames.width(), frames.height(), new Identifier[] { id }, new int[] { 1 })
                    : register(frames));
        } catch (IOException | RuntimeException | LinkageError e) {
            Constants.LOGGER.warn("Could not load image {}: {}", id, e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * The frame ids of a numbered series starting at {@code id}, or an empty list when {@code id} is not named like
     * one or its sidecar does not opt in. The series ends at the first missing file or one with its own animation
     * block.
     */
    static List<Identifier> series(ResourceProvider resources, Identifier id) throws IOException {
        Matcher series = SERIES.matcher(id.getPath());
        List<Identifier> files = new ArrayList<>();
        if (!series.matches() || !seriesOptIn(resources, id)) {
            return files;
        }

        String digits = series.group(2);
        // Counting starts at the given number, so "a_03.png" gives a_03, a_04 and so on. The loop
        // ends only at the break below.
        for (int n = Integer.parseInt(digits);; n++) {
            Identifier file = id.withPath(series.group(1)
                    + String.format(Locale.ROOT, "%0" + digits.length() + "d", n) + ".png");
            // A file carrying its own animation block ends the series, and that file is not
            // included.
            if (resources.getResource(file).isEmpty() || animation(resources, file) != null) {
                break;
            }
            files.add(file);
        }
        return files;
    }

    @Nullable
    private static BufferedImage read(ResourceManager resources, Identifier id) throws IOException {
        Optional<Resource> resource = resources.getResource(id);
        if (resource.isEmpty()) {
            return null;
        }
        try (InputStream in = resource.get().open()) {
            return ImageIO.read(in);
        }
    }

    /** The {@code animation} block in an image's sidecar, or {@code null} when it carries none. */
    @Nullable
    static JsonObject animation(ResourceProvider resources, Identifier id) throws IOException {
        JsonObject root = meta(resources, id);
        return root != null && root.has("animation") ? root.getAsJsonObject("animation") : null;
    }

    private static boolean seriesOptIn(ResourceProvider resources, Identifier id) throws IOException {
        JsonObject root = meta(resources, id);
        // The series key must be present and true. A value that is not a boolean throws, and
        // load() logs it as a failed load.
        return root != null && root.has("series") && root.get("series").getAsBoolean();
    }

    /** The image's sidecar, parsed when one ships beside it, or {@code null} when it has none. */
    @Nullable
    private static JsonObject meta(ResourceProvider resources, Identifier id) throws IOException {
        // The sidecar sits beside the image as "name.png.mcmeta", and the id's path gets the
        // suffix added.
        Optional<Resource> meta = resources.getResource(id.withSuffix(".mcmeta"));
        if (meta.isEmpty()) {
            return null;
        }
        try (Reader reader = meta.get().openAsReader()) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /** Registers every frame with the texture manager, which {@link #invalidate()} releases with it. */
    private static Animated register(Frames frames) {
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        int w = frames.width();
        int h = frames.height();
        // The counter is never reset, so a reload after invalidate() registers under new paths
        // rather than reusing released ones.
        String base = "image/" + next++ + "/";

        Identifier[] ids = new Identifier[frames.count()];
        for (int i = 0; i < ids.length; i++) {
            int[] pixels = frames.pixels().get(i);
            NativeImage image = new NativeImage(w, h, false);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // The pixels are row-major with width w, so pixel (x, y) sits at index y*w +
                    // x.
                    image.setPixel(x, y, pixels[y * w + x]);
                }
            }

            ids[i] = Identifier.fromNamespaceAndPath("embersquesting", base + i);
            textures.register(ids[i], new SizedTexture(ids[i]::toString, image));
            // Each id is recorded so that invalidate() and forget() can release it later.
            OWNED.add(ids[i]);
        }
        return new Animated(w, h, ids, frames.delays());
    }
}
