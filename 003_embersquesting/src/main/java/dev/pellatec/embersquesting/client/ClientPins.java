package dev.pellatec.embersquesting.client;

import com.google.common.hash.Hashing;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.Quest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side quest pins: which quests the player has flagged. Player-local state, persisted per
 * world under {@code config/embersquesting/pins/<world>.json} (a legacy per-world file or the older
 * single {@code config/embersquesting/pins.json} is migrated on first load). The world key derives
 * from the connection (integrated server: the world folder name; remote: the server address), and
 * nothing is saved until the player first sees a world.
 */
public final class ClientPins {
    @Nullable
    private static Set<String> pins;
    @Nullable
    private static String world;

    private ClientPins() {
    }

    /**
     * key names the current pins file; legacy names the older file it may be migrated from.
     */
    private record World(String key, String legacy) {
    }

    /**
     * The per-world file key: the slugified readable name plus a short hash so two worlds whose names
     * slugify alike get their own file.
     */
    static String key(boolean singleplayer, String name) {
        String readable = legacy(singleplayer, name);
        // Only the readable part is capped at 40 characters; the hash keeps names that share a
        // prefix apart.
        if (readable.length() > 40) {
            readable = readable.substring(0, 40);
        }
        // The hash is over the raw name, so "a b" and "a_b" slugify alike but still get different
        // files.
        return readable + "_" + Hashing.sha256().hashString(name, StandardCharsets.UTF_8).toString().substring(0, 8);
    }

    /** The older key (singleplayer folder name, or the raw address) — the migration's source. */
    static String legacy(boolean singleplayer, String name) {
        // Anything outside lowercase letters, digits, underscore, dot and dash becomes an
        // underscore, so the key is safe as a file name.
        return (singleplayer ? "sp_" : "mp_") + name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
    }

    /**
     * The name for a LAN world: the host with any port stripped (a bracketed IPv6 host is kept as is),
     * plus the announced motd.
     */
    static String lan(String address, String motd) {
        String host;
        // A bracketed IPv6 host keeps its brackets and loses any trailing port.
        if (address.startsWith("[") && address.contains("]")) {
            host = address.substring(0, address.indexOf(']') + 1);
        } else {
            // A port is stripped only when there is exactly one colon; a bare IPv6 address with
            // many colons is kept whole.
            host = address.indexOf(':') == address.lastIndexOf(':') && address.contains(":")
                    ? address.substring(0, address.indexOf(':')) : address;
        }
        return "lan_" + host + "_" + motd;
    }

    @Nullable
    private static World world() {
        Minecraft mc = Minecraft.getInstance();
        IntegratedServer server = mc.getSingleplayerServer();
        if (server != null) {
            // Normalizing first makes a path ending in "." or ".." still yield the real folder
            // name.
            String name = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize().getFileName().toString();
            return new World(key(true, name), legacy(true, name));
        }
        ServerData data = mc.getCurrentServer();
        if (data == null) {
            return null;
        }
        // LAN worlds key on host and world name rather than the full address.
        String name = data.isLan() ? lan(data.ip, data.name) : data.ip;
        // The legacy key uses the raw address even for LAN worlds, matching the files written
        // before LAN naming.
        return new World(key(false, name), legacy(false, data.ip));
    }

    /** The pins file name for the current world, or {@code "none"} outside one (menus). */
    public static String worldKey() {
        World world = world();
        return world == null ? "none" : world.key();
    }

    /**
     * The pins file for {@code key} under {@code dir}. Reads a same-named file, or carries an older
     * one across — the legacy per-address file, else the single-level {@code pins.json}. A malformed
     * file is logged; a missing one is an empty set.
     */
    static Set<String> load(Path dir, String key, String legacy) {
        Path target = dir.resolve("pins").resolve(key + ".json");
        Set<String> loaded = new LinkedHashSet<>();
        try {
            // The per-world legacy file wins over pins.json; once target exists the second
            // candidate is never moved.
            for (Path old : List.of(dir.resolve("pins").resolve(legacy + ".json"), dir.resolve("pins.json"))) {
                if (!Files.exists(target) && Files.exists(old)) {
                    Files.createDirectories(target.getParent());
                    Files.move(old, target);
                }
            }
            if (!Files.exists(target)) {
                return loaded;
            }
            // Anything but a JSON array of strings throws, is caught below and is logged, leaving
            // whatever was read so far.
            for (JsonElement id : JsonParser.parseString(Files.readString(target)).getAsJsonArray()) {
                loaded.add(id.getAsString());
            }
        } catch (IOException | RuntimeException e) {
            Constants.LOGGER.warn("Could not read quest pins from {}", target, e);
        }
        return loaded;
    }

    /** Write {@code ids} to the pins file for {@code key} under {@code dir}. */
    static void save(Path dir, String key, Set<String> ids) {
        JsonArray array = new JsonArray();
        ids.forEach(array::add);
        Path target = dir.resolve("pins").resolve(key + ".json");
        try {
            Files.createDirectories(target.getParent());
            // The whole file is rewritten each save; with no atomic rename, a crash mid-write can
            // leave it malformed.
            Files.writeString(target, array.toString());
        } catch (IOException e) {
            Constants.LOGGER.warn("Could not save quest pins to {}", target, e);
        }
    }

    private static Path dir() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("config/embersquesting");
    }

    /**
     * Loads lazily once per world; clear() resets it so the next call picks up the new world.
     */
    private static Set<String> pins() {
        if (pins != null) {
            return pins;
        }
        World current = world();
        if (current == null) {
            // This throwaway set is never stored, so changes made outside a world are lost and no
            // file is written.
            return new LinkedHashSet<>(); // outside a world: nothing to pin, and nothing to save to
        }
        // Set together with pins so save() writes to the world these pins were loaded for.
        world = current.key();
        pins = load(dir(), current.key(), current.legacy());
        return pins;
    }

    /** A quest is finished — nothing left to track — once claimed, or completed with no rewards. */
    public static boolean finished(Quest quest, @Nullable QuestState state) {
        // A completed quest with rewards still counts as open until its rewards are claimed.
        return state == QuestState.CLAIMED
                || state == QuestState.COMPLETED && quest.rewards().isEmpty();
    }

    /** Whether a quest can be pinned: unfinished, or already pinned (so it can be unpinned). */
    public static boolean pinnable(Quest quest, @Nullable QuestState state, boolean pinned) {
        return pinned || !finished(quest, state);
    }

    /** Drop pins matching {@code finished}, saving if any were removed. */
    public static void prune(java.util.function.Predicate<String> finished) {
        if (pins().removeIf(finished)) {
            save();
        }
    }

    public static boolean contains(String questId) {
        return pins().contains(questId);
    }

    /** Every pinned quest id (unmodifiable). */
    public static Set<String> all() {
        return Collections.unmodifiableSet(pins());
    }

    /** Add {@code questId} to the pins, or remove it if present. */
    public static void toggle(String questId) {
        // remove returning false means the quest wasn't pinned, so the toggle adds it instead.
        if (!pins().remove(questId)) {
            pins().add(questId);
        }
        save();
    }

    /** Pin {@code questId}; a no-op if it's already pinned. */
    public static void add(String questId) {
        if (pins().add(questId)) {
            save();
        }
    }

    /** Unpin {@code questId}; a no-op if it isn't pinned. */
    public static void remove(String questId) {
        if (pins().remove(questId)) {
            save();
        }
    }

    /** Forget the loaded pins; the next access reloads them for the current world. */
    public static void clear() {
        // Run when leaving a world, so pins from one world never save into another's file.
        pins = null;
        world = null;
    }

    private static void save() {
        if (pins != null && world != null) { // nothing was loaded, save nothing (and write no file)
            save(dir(), world, pins);
        }
    }
}
