/*
 * Maps a world id to a JSON file under assets/<namespace>/eq_worlds inside a pack folder, reads
 * and writes those files, and resolves the "extends" key that lets one world inherit from another.
 * flatten merges a file over its parent from the given map, toWrite turns a full world back into
 * the smallest file that flattens to it, and def flattens and then decodes through WorldDef.CODEC.
 */
package dev.pellatec.embersquesting.client.world;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import dev.pellatec.embersquesting.client.image.PackFolder;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.resources.Identifier;
import net.minecraft.util.GsonHelper;

import org.jetbrains.annotations.Nullable;

/** Reads and writes world files. */
public final class WorldFiles {

    public static final String EXTENSION = ".json";
    /**
     * Paths allow only lowercase letters, digits and underscores, so a slash is rejected;
     * namespaces also allow dots and hyphens.
     */
    public static final Pattern NAME = Pattern.compile("[a-z0-9_]+");
    public static final Pattern NAMESPACE = Pattern.compile("[a-z0-9_.-]+");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private WorldFiles() {
    }

    public static Path file(Identifier id) {
        return file(PackFolder.root(), id);
    }

    public static Path file(Path pack, Identifier id) {
        // For example, eqpack:forge under pack P resolves to P/assets/eqpack/eq_worlds/forge.json.
        return pack.resolve("assets")
                .resolve(id.getNamespace())
                .resolve("eq_worlds")
                .resolve(id.getPath() + EXTENSION);
    }

    /** Where a world file sits, checking each pack in list order. */
    @Nullable
    public static Path find(List<Path> packs, Identifier id) {
        for (Path pack : packs) {
            Path file = file(pack, id);
            // The first pack holding a regular file wins, and a directory of that name is skipped.
            if (Files.isRegularFile(file)) return file;
        }
        return null;
    }

    public static JsonObject read(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return GsonHelper.parse(reader);
        }
    }

    /** The file merged over the world its parent names. */
    public static JsonObject flatten(JsonObject json, Map<Identifier, JsonObject> files) {
        JsonObject parent = parent(json, files);
        // The result is always a fresh copy, so callers may change it without touching the input
        // or the map.
        if (parent == null) return json.deepCopy();
        JsonObject out = parent.deepCopy();
        WorldDefs.merge(out, json);
        return out;
    }

    /**
     * The part of {@code full} that differs from what it inherits from {@code parent}, or null when
     * {@code full} lacks a key the parent has.
     */
    @Nullable
    public static JsonObject overrides(JsonObject parent, JsonObject full) {
        // A missing key cannot be written as an override, because merging the child over the
        // parent would bring the parent's value back.
        for (String key : parent.keySet()) {
            if (!full.has(key)) return null;
        }
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : full.entrySet()) {
            JsonElement old = parent.get(e.getKey());
            JsonElement now = e.getValue();
            if (now.equals(old)) continue;
            // Nested objects are compared key by key, and a null from any level drops the whole
            // result. For example, parent {a:1,b:{c:2,d:3}} and full {a:1,b:{c:2,d:4},e:5} give
            // {b:{d:4},e:5}.
            if (old != null && old.isJsonObject() && now.isJsonObject()) {
                JsonObject inner = overrides(old.getAsJsonObject(), now.getAsJsonObject());
                if (inner == null) return null;
                out.add(e.getKey(), inner);
            } else {
                // Arrays and primitives that differ replace the parent's value whole.
                out.add(e.getKey(), now.deepCopy());
            }
        }
        return out;
    }

    /** The full file of a world under its parent, reduced to its overrides when they stay valid. */
    public static JsonObject toWrite(JsonObject full, Map<Identifier, JsonObject> files) {
        JsonObject parent = parent(full, files);
        if (parent == null) return full.deepCopy();
        @Nullable JsonObject diff = overrides(parent, full);
        // When no valid diff exists, the full world is written as a standalone file without
        // "extends".
        if (diff == null) {
            JsonObject out = full.deepCopy();
            out.remove("extends");
            return out;
        }
        JsonObject out = new JsonObject();
        // "extends" is non-null here because a parent was found, and it is added first so it leads
        // the written file.
        out.add("extends", full.get("extends").deepCopy());
        diff.remove("extends");
        diff.entrySet().forEach(e -> out.add(e.getKey(), e.getValue()));
        return out;
    }

    public static DataResult<WorldDef> def(JsonObject json, Map<Identifier, JsonObject> files) {
        // Without this check, flatten would quietly treat an unknown parent as no parent.
        if (json.has("extends") && parent(json, files) == null) {
            return DataResult.error(() -> "Extends unknown world " + json.get("extends"));
        }
        JsonObject flat = flatten(json, files);
        flat.remove("extends");
        return WorldDef.CODEC.parse(JsonOps.INSTANCE, flat);
    }

    public static String pretty(JsonObject json) {
        return GSON.toJson(json);
    }

    public static void save(Path file, JsonObject json) throws IOException {
        save(PackFolder.root(), file, json);
    }

    static void save(Path root, Path file, JsonObject json) throws IOException {
        // The pack folder is only set up when the target lies inside the root; both paths are
        // normalized before comparing.
        if (file.toAbsolutePath().normalize().startsWith(root.toAbsolutePath().normalize())) {
            PackFolder.ensure(root);
        }
        Files.createDirectories(file.getParent());
        Files.writeString(file, pretty(json) + "\n", StandardCharsets.UTF_8);
    }

    /** An id typed by hand, with a missing namespace filled in as {@code eqpack}. */
    @Nullable
    public static Identifier id(String text) {
        String s = text.trim();
        int colon = s.indexOf(':');
        // " forge " gives eqpack:forge, and ":x" leaves an empty namespace that fails NAMESPACE,
        // so it returns null.
        String namespace = colon < 0 ? "eqpack" : s.substring(0, colon);
        String path = s.substring(colon + 1);
        return NAMESPACE.matcher(namespace).matches() && NAME.matcher(path).matches()
                ? Identifier.fromNamespaceAndPath(namespace, path) : null;
    }

    /**
     * Returns null when "extends" is absent, not a JSON string, not a parsable name, or not a key
     * of the map.
     */
    @Nullable
    private static JsonObject parent(JsonObject json, Map<Identifier, JsonObject> files) {
        JsonElement ref = json.get("extends");
        if (ref == null || !ref.isJsonPrimitive() || !ref.getAsJsonPrimitive().isString()) return null;
        Identifier id = WorldDefs.name(ref.getAsString());
        return id == null ? null : files.get(id);
    }
}
