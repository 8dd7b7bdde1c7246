package dev.pellatec.embersquesting.client.tools;

import com.lowdragmc.lowdraglib2.gui.ui.UITemplate;

import dev.pellatec.embersquesting.client.QuestStyles;
import dev.pellatec.embersquesting.platform.PlatformHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.minecraft.SharedConstants;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.util.GsonHelper;

/**
 * Reads the screen templates the mod ships under {@code assets/embersquesting/screen_templates/<name>}
 * and turns them into the files of a resource pack or a quest book.
 */
public final class ScreenTemplates {
    /** The screen templates the mod ships. */
    public static final List<String> NAMES = List.of(
            "blank", "ledger", "board", "starchart", "tracker");

    /** The starting shaders the shader lab can write, under {@code screen_templates/shaders/<name>.fsh}. */
    public static final List<String> SHADERS = List.of("gradient", "shadertoy");

    private static final String ROOT = "assets/embersquesting/screen_templates/";
    private static final String CHAPTER = "chapters/start/";

    /** The extensions worth substituting — anything else is binary and copied through untouched. */
    private static final Set<String> TEXT = Set.of("json", "xml", "lss", "fsh", "vsh", "glsl", "mcmeta");

    private ScreenTemplates() {
    }

    /**
     * The files of a resource pack built from a screen template: a {@code pack.mcmeta}, the
     * template's files with {@code {ns}} and {@code {template}} filled in, and its XML screen
     * converted to a {@code .ui.nbt} that the style file points to instead.
     */
    public static Map<Path, byte[]> pack(String name, String me, Path into) throws IOException {
        Map<Path, byte[]> files = new LinkedHashMap<>();
        // pack.mcmeta is put in first; the linked map keeps that order for the caller.
        files.put(inside(into, "pack.mcmeta"), mcmeta(me + " quest screen"));
        Map<String, byte[]> written = new TreeMap<>();
        // Substitution runs before the style file is decoded, so the style and screen paths
        // already carry the real namespace.
        read(name).forEach((path, data) -> written.put(path, fill(path, data, me, name)));
        String styleFile = "quest_styles/" + name + ".json";
        Identifier style = Identifier.fromNamespaceAndPath(me, name);
        QuestStyles.Style own = QuestStyles.decode(style, GsonHelper.parse(new String(written.get(styleFile), StandardCharsets.UTF_8)));
        // The style must name a screen file; a style without one fails here.
        Identifier xml = own.screen().file();
        // The XML screen is replaced by its UITemplate, and the style file is repointed at it.
        Identifier generated = Identifier.fromNamespaceAndPath(me, "ui/" + me + ".ui.nbt");
        UITemplate screen = ScreenStarts.fromXml(
                new String(written.remove(xml.getPath()), StandardCharsets.UTF_8), "");
        written.put(generated.getPath(), ScreenFiles.bytes(screen));
        // Only the quoted identifier is rewritten, so the same text appearing elsewhere in the
        // file is left alone.
        written.put(styleFile, new String(written.get(styleFile), StandardCharsets.UTF_8)
                .replace("\"" + xml + "\"", "\"" + generated + "\"").getBytes(StandardCharsets.UTF_8));
        for (Map.Entry<String, byte[]> file : written.entrySet()) {
            files.put(inside(into, "assets/" + me + "/" + file.getKey()), file.getValue());
        }
        return files;
    }

    /** A pack.mcmeta for the resource pack format of the running game. */
    public static byte[] mcmeta(String description) {
        int format = SharedConstants.getCurrentVersion().packVersion(PackType.CLIENT_RESOURCES).major();
        // Minimum and maximum are the same format, so the pack declares support only for the
        // running game's version.
        return ("{\n  \"pack\": {\n    \"min_format\": " + format + ",\n    \"max_format\": " + format
                + ",\n    \"description\": \"" + description + "\"\n  }\n}\n").getBytes(StandardCharsets.UTF_8);
    }

    /** The book template's files, filled in, with its start chapter moved to the namespace's chapter. */
    public static Map<Path, byte[]> book(String name, String me, Path into) throws IOException {
        Map<Path, byte[]> files = new LinkedHashMap<>();
        for (Map.Entry<String, byte[]> file : read("book").entrySet()) {
            // Only files under chapters/start/ move; for example chapters/start/a.json becomes
            // chapters/<me>/a.json for namespace me.
            String path = file.getKey().startsWith(CHAPTER)
                    ? "chapters/" + me + "/" + file.getKey().substring(CHAPTER.length()) : file.getKey();
            // Substitution uses the moved path, whose extension is unchanged.
            files.put(inside(into, path), fill(path, file.getValue(), me, name));
        }
        return files;
    }

    /** The path resolved under {@code root}; refused when it is empty, the root itself, or escapes it. */
    public static Path inside(Path root, String relative) throws IOException {
        Path base = root.toAbsolutePath().normalize();
        // Normalising after resolve folds away ".." parts, so a relative path like "../x" ends
        // outside base and is refused.
        Path target = base.resolve(relative).normalize();
        if (relative.isEmpty() || target.equals(base) || !target.startsWith(base)) {
            throw new IOException(relative + " is outside " + root);
        }
        return target;
    }

    /** Fills {@code {ns}} and {@code {template}} into text files; other files pass through. */
    public static byte[] fill(String path, byte[] data, String me, String name) {
        // A path with no dot yields the whole path as its extension, which is not in TEXT, so the
        // file passes through unchanged.
        String extension = path.substring(path.lastIndexOf('.') + 1);
        if (!TEXT.contains(extension)) {
            return data;
        }
        return new String(data, StandardCharsets.UTF_8).replace("{ns}", me).replace("{template}", name)
                .getBytes(StandardCharsets.UTF_8);
    }

    /** One file of a shipped template as text, substitution not yet done. */
    public static String text(String name, String path) throws IOException {
        return Files.readString(PlatformHelper.getInstance().getModFile(ROOT + name + "/" + path));
    }

    private static Map<String, byte[]> read(String name) throws IOException {
        Path folder = PlatformHelper.getInstance().getModFile(ROOT + name);
        if (!Files.isDirectory(folder)) {
            throw new IOException("template " + name + " is not in the mod");
        }
        Map<String, byte[]> files = new TreeMap<>();
        try (Stream<Path> paths = Files.walk(folder)) {
            for (Path file : paths.filter(Files::isRegularFile).toList()) {
                // Separators are made forward slashes so keys match resource paths on every
                // platform.
                files.put(folder.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file));
            }
        }
        return files;
    }
}
