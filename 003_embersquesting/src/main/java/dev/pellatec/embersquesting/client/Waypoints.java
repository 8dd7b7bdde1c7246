package dev.pellatec.embersquesting.client;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.client.compat.MapCompat;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.GlobalPos;

import org.jetbrains.annotations.Nullable;

/**
 * Quest pins as map waypoints, on whichever supported map mod is available.
 *
 * <p>The marks made are recorded per world, with the mod that holds each, so they can be taken
 * back again on that mod.
 */
public final class Waypoints {

    /** The waypoint mods installed, in the order they were registered. */
    static final java.util.List<MapCompat> maps = new java.util.ArrayList<>();
    /** Quest id -> the marks made for it. */
    private static Map<String, java.util.List<Mark>> marks = new LinkedHashMap<>();
    /**
     * The file backing {@link #marks}, once a world has been entered.
     *
     * <p>Keyed by world rather than one file, so one singleplayer save cannot take another's dots
     * down.
     */
    @Nullable
    private static Path file;

    private Waypoints() {}

    public static void register(final MapCompat map) {
        maps.add(map);
    }

    /** The mod a new pin should go on — the first available one. */
    @Nullable
    public static MapCompat map() {
        // The order of registration decides which map mod wins when several are available.
        for (final MapCompat map : maps) if (map.available()) return map;
        return null;
    }

    /**
     * Whether a waypoint is already there — adding one again would leave two dots on the same spot.
     *
     * <p>Asked from the marks made rather than from each mod.
     */
    public static boolean has(final String questId, final GlobalPos pos) {
        return marks().getOrDefault(questId, java.util.List.of()).stream()
                .anyMatch(mark -> mark.pos().equals(pos));
    }

    /**
     * Put a pin on the active map and record it. Returns false when there is no map to put one on,
     * when this spot already has one, or when the map does not take it — nothing is recorded then.
     *
     * @param clearWhenDone whether {@link #removeFor} takes the mark down again.
     */
    public static boolean add(final String questId, final GlobalPos pos, final String label,
                              final boolean clearWhenDone) {
        final MapCompat map = map();
        // The duplicate check covers only the same quest; another quest may pin the same spot.
        if (map == null || has(questId, pos)) return false;
        // Only a mark the map accepted is recorded, so the record never lists dots that were never
        // placed.
        if (!map.add(pos.pos(), label, pos.dimension())) return false;
        marks().computeIfAbsent(questId, k -> new java.util.ArrayList<>())
                .add(new Mark(map.name(), pos, label, clearWhenDone));
        save();
        return true;
    }

    /**
     * Take back every mark this quest made that is to be cleared, on the map that holds it. Marks
     * to be kept stay.
     */
    public static void removeFor(final String questId) {
        final java.util.List<Mark> list = marks().get(questId);
        if (list == null) return;
        // Marks kept on purpose, and marks whose map is missing or refuses removal, stay in the
        // list to be tried again later.
        if (list.removeIf(mark -> mark.remove() && remove(mark))) {
            // Empty quest entries are dropped so they are not written to the file.
            if (list.isEmpty()) marks.remove(questId);
            save();
        }
    }

    private static boolean remove(final Mark mark) {
        for (final MapCompat map : maps) {
            if (map.name().equals(mark.map()) && map.available()) {
                return map.remove(mark.pos().pos(), mark.name(), mark.pos().dimension());
            }
        }
        // Returning false keeps the mark recorded when its map is not installed or not available.
        return false;
    }

    /** Keyed by world — one singleplayer save must not be able to take another's dots down. */
    static Map<String, java.util.List<Mark>> marks() {
        // Opened on first use in a world.
        if (file == null) open(Minecraft.getInstance().gameDirectory.toPath()
                .resolve("config/embersquesting/waypoints").resolve(ClientPins.worldKey()
                        + ".json"));
        return marks;
    }

    /** Start keeping record against [target], reading back what it holds — a missing file is none. */
    static void open(final Path target) {
        file = target;
        // The file path is set before loading, so a read that fails still leaves later saves going
        // to this file, overwriting what could not be read.
        marks = load(target);
    }

    /** Forget the file too, so nothing from the world now closing is written into the next. */
    public static void clear() {
        file = null;
        marks = new LinkedHashMap<>();
    }

    private static void save() {
        if (file != null) save(file, marks);
    }

    /** The marks in [target], by quest id — a missing file is nothing recorded. */
    static Map<String, java.util.List<Mark>> load(final Path target) {
        final Map<String, java.util.List<Mark>> loaded = new LinkedHashMap<>();
        // A missing file gives an empty, mutable map, so marks can still be added.
        if (!java.nio.file.Files.exists(target)) return loaded;
        try {
            for (final Map.Entry<String, com.google.gson.JsonElement> world
                    : com.google.gson.JsonParser.parseString(java.nio.file.Files.readString(target))
                    .getAsJsonObject().entrySet()) {
                final java.util.List<Mark> list = new java.util.ArrayList<>();
                for (final com.google.gson.JsonElement element : world.getValue().getAsJsonArray()) {
                    final com.google.gson.JsonObject json = element.getAsJsonObject();
                    final com.google.gson.JsonArray at = json.getAsJsonArray("pos");
                    final net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim =
                            net.minecraft.resources.ResourceKey.create(
                                    net.minecraft.core.registries.Registries.DIMENSION,
                                    net.minecraft.resources.Identifier
                                            .parse(json.get("dimension").getAsString()));
                    final GlobalPos pos = GlobalPos.of(dim,
                            new net.minecraft.core.BlockPos(at.get(0).getAsInt(),
                                    at.get(1).getAsInt(), at.get(2).getAsInt()));
                    list.add(new Mark(json.get("map").getAsString(), pos,
                            json.get("name").getAsString(),
                            !json.has("remove") || json.get("remove").getAsBoolean()));
                }
                loaded.put(world.getKey(), list);
            }
        } catch (final java.io.IOException | RuntimeException e) {
            Constants.LOGGER.warn("Could not read quest waypoints from {}", target, e);
        }
        return loaded;
    }

    /** Write the marks to [target], by quest id. */
    static void save(final Path target, final Map<String, java.util.List<Mark>> entries) {
        final com.google.gson.JsonObject root = new com.google.gson.JsonObject();
        entries.forEach((world, list) -> {
            final com.google.gson.JsonArray array = new com.google.gson.JsonArray();
            for (final Mark mark : list) {
                final com.google.gson.JsonObject json = new com.google.gson.JsonObject();
                json.addProperty("map", mark.map());
                final com.google.gson.JsonArray at = new com.google.gson.JsonArray();
                at.add(mark.pos().pos().getX());
                at.add(mark.pos().pos().getY());
                at.add(mark.pos().pos().getZ());
                json.add("pos", at);
                json.addProperty("dimension", mark.pos().dimension().identifier().toString());
                json.addProperty("name", mark.name());
                json.addProperty("remove", mark.remove());
                array.add(json);
            }
            // Each top-level key is a quest id, despite the variable's name; load reads it back
            // the same way.
            root.add(world, array);
        });
        try {
            // Parent folders are created first, since the per-world file sits in a folder that may
            // not exist yet.
            java.nio.file.Files.createDirectories(target.getParent());
            java.nio.file.Files.writeString(target, root.toString());
        } catch (final java.io.IOException e) {
            Constants.LOGGER.warn("Could not save quest waypoints to {}", target, e);
        }
    }

    /** A pin, with the name of the map mod that holds it. */
    public record Mark(String map, GlobalPos pos, String name, boolean remove) {}
}
