package dev.pellatec.embersquesting.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.net.S2CLocateResultPayload;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.reward.LocateReward;
import dev.pellatec.embersquesting.server.Locator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Util;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Every locate task's result on this client, keyed by {@code questId#key} and persisted per
 * world.
 *
 * <p>Also holds the in-flight and cooldown state driving each find button. A search is not
 * instant: the server reports back later, so the button reads "searching" until then.
 */
public final class LocateResults {

    /** Ceiling after which a search with no reply stops reading as in flight. */
    static final long TIMEOUT = 60_000L;

    /**
     * One locate task's result: where the structure was found, if anywhere, and its display name.
     */
    public record Result(Optional<GlobalPos> pos, String name) {}

    private LocateResults() {}

    private static final Map<String, Long> until = new HashMap<>();
    private static final Map<String, Long> waiting = new HashMap<>();
    private static final Set<String> rejected = new HashSet<>();

    private static Map<String, Result> results = new LinkedHashMap<>();
    @Nullable private static Path file;
    private static int version;

    /** Apply a result: record the cooldown, settle the spinner if this is a real outcome, and on
     *  a found result mark the spot as a waypoint when a reward asks for it. */
    public static void accept(S2CLocateResultPayload payload) {
        String id = id(payload.questId(), payload.key());
        long now = Util.getMillis();
        // Every status refreshes the cooldown, even one that is still searching; seconds are
        // converted to an absolute millisecond deadline.
        until.put(id, now + payload.seconds() * 1000L);
        switch (payload.status()) {
            // A searching reply renews the spinner deadline rather than settling it.
            case SEARCHING -> waiting.put(id, now + TIMEOUT);
            case COOLDOWN -> waiting.remove(id);
            case REJECTED -> {
                waiting.remove(id);
                rejected.add(id);
            }
            // Only real outcomes are stored and saved; a found or empty result also lifts an
            // earlier rejection.
            case FOUND, NOTHING -> {
                waiting.remove(id);
                rejected.remove(id);
                results().put(id, new Result(payload.pos(), payload.name()));
                payload.pos().ifPresent(
                        pos -> mark(payload.questId(), payload.key(), pos, payload.name()));
                if (file != null) {
                    save(file, results);
                }
            }
            // Any other status still refreshes the cooldown and bumps the version.
            default -> {
            }
        }
        // The version counter lets screens notice that something changed without comparing the
        // maps.
        version++;
    }

    @Nullable
    public static Result get(String questId, String key) {
        return results().get(id(questId, key));
    }

    /** The results of a quest that found a position. */
    public static List<Result> found(String questId) {
        List<Result> list = new ArrayList<>();
        results().forEach((id, result) -> {
            // Keys are "questId#key", so the trailing "#" keeps quest "a" from matching quest
            // "ab".
            if (id.startsWith(questId + "#") && result.pos().isPresent()) {
                list.add(result);
            }
        });
        return list;
    }

    public static int version() {
        return version;
    }

    /** A search was just sent, so the button spins until the result lands. */
    public static void sent(String questId, String key) {
        waiting.put(id(questId, key), Util.getMillis() + TIMEOUT);
        version++;
    }

    public static boolean searching(String questId, String key) {
        Long end = waiting.get(id(questId, key));
        // A search with no reply stops reading as in flight once the timeout passes.
        return end != null && end > Util.getMillis();
    }

    /** The server refused this find; cleared once a found or empty result arrives. */
    public static boolean rejected(String questId, String key) {
        return rejected.contains(id(questId, key));
    }

    /** Whole seconds left on a find button's cooldown, zero when it is usable. */
    public static long cooldown(String questId, String key) {
        return remaining(until.get(id(questId, key)), Util.getMillis());
    }

    /** Seconds left until {@code end}, zero when it has passed or was never set. */
    static long remaining(@Nullable Long end, long now) {
        // Rounds up so a partial second still shows: 1,001 ms left reads 2 and 1 ms reads 1.
        return end == null ? 0L : Math.max(0L, (end - now + 999L) / 1000L);
    }

    /** The report line for a result, with or without coordinates. */
    public static Component text(Result result, boolean coords, Player player) {
        return text(result, coords, player.level().dimension(), player.position());
    }

    static Component text(Result result, boolean coords, ResourceKey<Level> dimension, Vec3 from) {
        return Locator.text(result.pos(), result.name(), coords, dimension, from);
    }

    /** The HUD line for a result: a live distance when it lies in the dimension you stand in, or
     *  its dimension when it lies elsewhere. */
    public static Component hud(Result result, Player player) {
        return hud(result, player.level().dimension(), player.position());
    }

    /**
     * Where a result sits relative to the dimension you are in. Same dimension reads a live
     * distance; another names the dimension. {@code result.pos()} must be present.
     */
    static Component hud(Result result, ResourceKey<Level> dimension, Vec3 from) {
        GlobalPos pos = result.pos().orElseThrow();
        // Same dimension shows a live distance; elsewhere shows the dimension id instead.
        return pos.dimension().equals(dimension)
                ? Component.translatable("embersquesting.hud.locate", result.name(), Locator.distance(pos, from))
                : Component.translatable("embersquesting.hud.locate_away", result.name(),
                pos.dimension().identifier().toString());
    }

    /** Mark a real find as a waypoint when one of this quest's rewards asked for the mark. */
    private static void mark(String questId, String key, GlobalPos pos, String name) {
        Quest quest = ClientQuests.book().quest(questId);
        // Only a locate reward whose key matches this result and whose outputs ask for a waypoint
        // places the mark.
        if (quest != null && quest.rewards().stream().anyMatch(r -> r.base() instanceof LocateReward locate
                && locate.content().outputs().waypoint() && locate.content().key().equals(key))) {
            Waypoints.add(questId, pos, name, false);
        }
    }

    private static String id(String questId, String key) {
        return questId + "#" + key;
    }

    private static Map<String, Result> results() {
        // The results file opens lazily on first use, one file per world key.
        if (file == null) {
            open(Minecraft.getInstance().gameDirectory.toPath().resolve("config/embersquesting/locate")
                    .resolve(ClientPins.worldKey() + ".json"));
        }
        return results;
    }

    static void open(Path target) {
        file = target;
        // Opening replaces the in-memory results with what the file holds, discarding entries of
        // the previous world.
        results = load(target);
        version++;
    }

    public static void clear() {
        // Dropping the file makes the next access reopen it for whichever world is then current.
        file = null;
        results = new LinkedHashMap<>();
        until.clear();
        waiting.clear();
        rejected.clear();
        version++;
    }

    static Map<String, Result> load(Path target) {
        Map<String, Result> loaded = new LinkedHashMap<>();
        // A missing file is not an error; it simply means no results yet.
        if (!Files.exists(target)) {
            return loaded;
        }
        try {
            // A malformed file stops loading at the bad entry; the entries read before it are kept
            // and a warning is logged.
            for (var entry : JsonParser.parseString(Files.readString(target)).getAsJsonObject().entrySet()) {
                JsonObject json = entry.getValue().getAsJsonObject();
                // An entry without "dimension" is read back as a search that found nothing.
                Optional<GlobalPos> pos = json.has("dimension")
                        ? Optional.of(GlobalPos.of(
                        ResourceKey.create(Registries.DIMENSION, Identifier.parse(json.get("dimension").getAsString())),
                        new BlockPos(json.get("x").getAsInt(), json.get("y").getAsInt(), json.get("z").getAsInt())))
                        : Optional.empty();
                loaded.put(entry.getKey(), new Result(pos, json.get("name").getAsString()));
            }
        } catch (IOException | RuntimeException e) {
            Constants.LOGGER.warn("Could not read locate results from {}", target, e);
        }
        return loaded;
    }

    static void save(Path target, Map<String, Result> entries) {
        JsonObject root = new JsonObject();
        entries.forEach((id, result) -> {
            JsonObject json = new JsonObject();
            json.addProperty("name", result.name());
            result.pos().ifPresent(pos -> {
                json.addProperty("dimension", pos.dimension().identifier().toString());
                json.addProperty("x", pos.pos().getX());
                json.addProperty("y", pos.pos().getY());
                json.addProperty("z", pos.pos().getZ());
            });
            root.add(id, json);
        });
        try {
            // Parent directories are created first so the first save in a fresh world succeeds.
            Files.createDirectories(target.getParent());
            Files.writeString(target, root.toString());
        } catch (IOException e) {
            Constants.LOGGER.warn("Could not save locate results to {}", target, e);
        }
    }
}
