package dev.pellatec.embersquesting.client.image;

import dev.pellatec.embersquesting.platform.PlatformHelper;
import dev.pellatec.embersquesting.quest.content.MediaFormat;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * The on-disk resource pack that images, structures and media imported in-game are written into. {@link #ensure}
 * creates the folder and its {@code pack.mcmeta}.
 */
public final class PackFolder {
    /** Namespace written files carry. */
    public static final String NAMESPACE = "eqpack";

    /** Where in the pack an imported image lands. */
    public static final String IMPORTED = "textures/imported/";

    /** Where an imported structure NBT lands, under the resource pack's structures folder. */
    public static final String STRUCTURES = "structures/";

    /** Where in the pack an imported audio or video file lands. */
    public static final String MEDIA = "media/";

    /** Transcodes media with the system ffmpeg, running the command and returning its exit code. */
    public interface Ffmpeg {
        /** @throws InterruptedIOException when the process is interrupted, a cancellation rather than a failure */
        int run(List<String> command) throws IOException;
    }

    /**
     * Runs ffmpeg as a process and waits for it. Its error output is merged into its standard output and both are
     * discarded, so an undrained pipe cannot block ffmpeg while {@link Process#waitFor()} waits on it.
     */
    public static final Ffmpeg FFMPEG = command -> {
        try {
            return new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start()
                    .waitFor();
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the interrupt surfaces as
            // InterruptedIOException, which callers treat as a cancellation.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("ffmpeg was interrupted");
        }
    };

    private PackFolder() {
    }

    /** The pack directory under the config folder. */
    public static Path root() {
        return PlatformHelper.getInstance().getConfigDir().resolve("embersquesting/pack");
    }

    /**
     * Ensures the namespace root exists with a valid {@code pack.mcmeta}, the marker that makes it a resource pack.
     *
     * @param root directory the image files are copied into
     * @return {@code root}, to chain a copy off
     */
    public static Path ensure(Path root) throws IOException {
        Files.createDirectories(root.resolve("assets/" + NAMESPACE));
        Path meta = root.resolve("pack.mcmeta");
        // An existing pack.mcmeta is left as it is, so any edits to it survive later imports.
        if (!Files.exists(meta)) {
            Files.writeString(meta, """
                    {
                      "pack": {
                        "min_format": 88,
                        "max_format": 88,
                        "description": "Ember's Questing imported images"
                      }
                    }
                    """);
        }
        return root;
    }

    /**
     * Copies an image into the folder so the resource manager serves it under the returned id.
     *
     * @param root directory the image files are copied into
     * @param file viewed image file
     * @return pack id of the imported image
     */
    public static String copy(Path root, Path file) throws IOException {
        String name = name(file);
        // The name is sanitised first so that it forms a valid resource path. Different source
        // names can collapse to the same target and overwrite each other.
        Path target = ensure(root).resolve("assets/" + NAMESPACE + "/" + IMPORTED + name);
        Files.createDirectories(target.getParent());
        Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);

        // A sidecar travels with the image it describes, otherwise an import loses its animation quietly.
        Path meta = file.resolveSibling(file.getFileName() + ".mcmeta");
        Path targetMeta = target.resolveSibling(name + ".mcmeta");
        if (Files.exists(meta)) {
            Files.copy(meta, targetMeta, StandardCopyOption.REPLACE_EXISTING);
        } else {
            // A stale sidecar from an earlier import under the same name is deleted, so it cannot
            // animate the new image.
            Files.deleteIfExists(targetMeta);
        }
        return NAMESPACE + ":" + IMPORTED + name;
    }

    /**
     * Writes imported structure bytes into the folder so the resource manager serves them under the returned id.
     *
     * @param root directory the pack files are written into
     * @param name file name without extension
     * @param bytes serialized structure NBT
     * @return pack id of the imported structure
     */
    public static String writeStructure(Path root, String name, byte[] bytes) throws IOException {
        Path target = ensure(root).resolve("assets/" + NAMESPACE + "/" + STRUCTURES + name + ".nbt");
        Files.createDirectories(target.getParent());
        Files.write(target, bytes);
        return NAMESPACE + ":" + STRUCTURES + name + ".nbt";
    }

    /**
     * What an import wrote: its pack id, the container it was read as, and whether ffmpeg converted it because it
     * did not play as it was.
     */
    public record Imported(String id, MediaFormat format, boolean converted) {
    }

    /**
     * Copies an audio or video file into the folder, skipping ffmpeg when the file already plays in the game. What
     * does not play runs through ffmpeg, which needs a system install: without it, the file's container and the
     * command that would convert it are carried by {@link NoFfmpeg} rather than a generic error.
     *
     * <p>A transcode is written to a {@code .part} file and only given its final name once ffmpeg succeeds, so a
     * failure leaves no partial file under the final name. The container is forced with {@code -f}, since ffmpeg
     * would otherwise guess it from the {@code .part} extension.
     *
     * @param root directory the pack files are written into
     * @param file source file
     * @param video a video file to convert when it does not play, an audio file otherwise
     * @param ffmpeg runs the command
     * @throws IOException when ffmpeg is missing or fails, most notably {@link NoFfmpeg}
     */
    public static Imported copyMedia(Path root, Path file, boolean video, Ffmpeg ffmpeg) throws IOException {
        String name = name(file);
        int dot = name.lastIndexOf('.');
        // For a name without a dot, the whole name is the base. Only the last extension is
        // stripped, so "a.b.mp4" gives "a.b".
        String base = dot < 0 ? name : name.substring(0, dot);
        Path dir = Files.createDirectories(ensure(root).resolve("assets/" + NAMESPACE + "/" + MEDIA));

        byte[] head = MediaFormat.head(file);
        MediaFormat format = MediaFormat.sniff(head, head.length);

        // Judged by reading the file's head and size rather than by trusting the extension.
        if (MediaFormat.problem(head, Files.size(file), video) == null) {
            // A copy keeps the sniffed container's extension rather than the source's, so a
            // misnamed file is served under its real format.
            String out = base + format.extension;
            Files.copy(file, dir.resolve(out), StandardCopyOption.REPLACE_EXISTING);
            return new Imported(NAMESPACE + ":" + MEDIA + out, format, false);
        }

        // What does not play is converted to an MPEG video or an Ogg audio file.
        String out = base + (video ? ".mpg" : ".ogg");
        Path target = dir.resolve(out);

        // Checked rather than trusted to fail, so a missing ffmpeg is reported as one instead of as whatever the
        // absent binary happened to throw.
        if (!available(ffmpeg)) {
            // The message is the exact command that would convert the file, so it can be shown for
            // the user to run by hand.
            throw new NoFfmpeg(command(transcode(file, target, video)), format);
        }

        Path part = dir.resolve(out + ".part");
        int exit = ffmpeg.run(transcode(file, part, video));
        // A zero exit code with no output file still counts as a failure.
        if (exit != 0 || !Files.exists(part)) {
            Files.deleteIfExists(part);
            throw new IOException("ffmpeg could not convert " + file.getFileName() + ", which is "
                    + format.label + " (exit code " + exit + ")");
        }
        Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
        return new Imported(NAMESPACE + ":" + MEDIA + out, format, true);
    }

    /** A media file that cannot play and cannot be converted, carrying only what an error needs to name both. */
    public static final class NoFfmpeg extends IOException {
        public final MediaFormat format;

        public NoFfmpeg(String command, MediaFormat format) {
            super(command);
            this.format = format;
        }
    }

    /** The ffmpeg arguments converting {@code in} to MPEG-1 video with MP2 audio, or to Ogg Vorbis audio, at {@code out}. */
    public static List<String> transcode(Path in, Path out, boolean video) {
        if (video) {
            return List.of("ffmpeg", "-nostdin", "-v", "error", "-y",
                    "-i", in.toString(),
                    // Width is capped at 1280 and the frame rate set to 30.
                    "-vf", "scale='min(1280,iw)':-2", "-r", "30",
                    "-c:v", "mpeg1video", "-q:v", "4", "-bf", "2", "-g", "12",
                    "-c:a", "mp2", "-b:a", "128k", "-ar", "44100", "-ac", "2",
                    "-f", "mpeg", out.toString());
        }
        return List.of("ffmpeg", "-nostdin", "-v", "error", "-y",
                "-i", in.toString(), "-vn",
                "-c:a", "libvorbis", "-q:a", "4", "-ac", "2",
                "-f", "ogg", out.toString());
    }

    /** The command as a shell would show it, quoted only where paths need it. */
    public static String command(List<String> args) {
        return args.stream()
                .map(arg -> arg.matches("[\\w./:=+-]+") ? arg : "\"" + arg.replace("\"", "\\\"") + "\"")
                .collect(Collectors.joining(" "));
    }

    /** Whether ffmpeg is installed at all, decided by running it rather than by looking for the binary. */
    private static boolean available(Ffmpeg ffmpeg) {
        try {
            // A binary that runs but exits non-zero counts as absent, just like one that cannot
            // start.
            return ffmpeg.run(List.of("ffmpeg", "-version")) == 0;
        } catch (IOException e) {
            return false;
        }
    }

    /** Lower-cases the file's name and replaces every character outside {@code [a-z0-9._-]} with an underscore. */
    private static String name(Path file) {
        // The lower-casing uses Locale.ROOT, so no locale can turn "I" into a dotless i, which
        // would then be replaced.
        return file.getFileName().toString().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]", "_");
    }
}
