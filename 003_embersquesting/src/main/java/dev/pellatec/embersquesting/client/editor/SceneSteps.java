package dev.pellatec.embersquesting.client.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import dev.pellatec.embersquesting.client.content.SceneSampler;
import dev.pellatec.embersquesting.quest.content.SceneContent;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Authoring-side operations over a copy of a content's {@code steps} array: step order is
 * playback order, and step timing follows the shared {@link SceneSampler#stepStarts} mapping.
 */
public final class SceneSteps {

    public static final List<String> ACTIONS = List.of("place", "remove", "spawn", "transform", "camera", "puppet");

    private static final Map<String, String> DEFAULTS = Map.of(
            "place", "{\"pos\":[0,0,0],\"block\":\"minecraft:stone\"}",
            "remove", "[0,0,0]",
            "spawn", "{\"entity\":\"minecraft:pig\",\"pos\":[0,0,0],\"yaw\":0}",
            "transform", "{\"at\":[0,0,0],\"from\":\"\",\"to\":\"minecraft:gold_ingot\","
                    + "\"particles\":\"minecraft:happy_villager\"}",
            "camera", "{\"yaw\":-135,\"pitch\":25,\"zoom\":0,\"ticks\":20}",
            "puppet", "{\"action\":\"appear\",\"item\":\"\",\"to\":[0,0,0],\"ticks\":0}");

    private final JsonArray steps;

    public SceneSteps(final JsonObject content) {
        this.steps = content.get("steps") instanceof JsonArray array ? array.deepCopy() : new JsonArray();
    }

    public int size() {
        return this.steps.size();
    }

    public JsonObject get(final int index) {
        return this.steps.get(index).getAsJsonObject();
    }

    /** Inserts a step right after {@code after}, returning its index. */
    public int add(final int after) {
        final JsonObject step = new JsonObject();
        step.addProperty("ticks", 20);
        step.addProperty("caption", "");
        // An after value past the end appends the step; -1 puts it at the front.
        final int index = Math.min(after + 1, this.steps.size());
        this.steps.asList().add(index, step);
        return index;
    }

    public void remove(final int index) {
        this.steps.remove(index);
    }

    /** Moves a step by {@code by} positions; returns the clamped new index. */
    public int move(final int index, final int by) {
        // The target is clamped to the ends of the list; with an empty list the upper bound is -1,
        // so index must be valid.
        final int to = Math.clamp(index + by, 0, this.steps.size() - 1);
        if (to != index) {
            this.steps.asList().add(to, this.steps.asList().remove(index));
        }
        return to;
    }

    public void set(final int index, final String key, final JsonElement value) {
        this.get(index).add(key, value);
    }

    /** A step's actions of one kind (an array's rows, a single object, or none). */
    public List<JsonElement> actions(final int index, final String kind) {
        final JsonElement value = this.get(index).get(kind);
        if (value instanceof JsonArray array) {
            return array.asList();
        }
        return value instanceof JsonObject ? List.of(value) : List.of();
    }

    /** Adds a default action, returning it for immediate field edits. */
    public JsonElement addAction(final int index, final String kind) {
        final JsonElement action = defaults(kind);
        // A camera framing is a single object and replaces any earlier one; the other kinds are
        // added to a list.
        if (kind.equals("camera")) { // one framing per step
            this.get(index).add(kind, action);
        } else {
            this.list(index, kind).add(action);
        }
        return action;
    }

    private JsonArray list(final int index, final String kind) {
        final JsonObject step = this.get(index);
        if (!(step.get(kind) instanceof JsonArray)) {
            step.add(kind, new JsonArray());
        }
        return step.getAsJsonArray(kind);
    }

    // --- convenience authoring -------------------------------------------------------------------

    /** Places a block at {@code pos}, replacing an existing place action at the same spot. */
    public void place(final int index, final BlockPos pos, final String block) {
        final JsonObject action = new JsonObject();
        action.add("pos", pos(pos));
        action.addProperty("block", block);
        final int row = this.find(index, "place", pos);
        if (row >= 0) {
            this.list(index, "place").set(row, action);
        } else {
            this.list(index, "place").add(action);
        }
    }

    /** Erases at {@code pos}: withdraws this step's place action there, else adds a remove
     *  action unless the step already has one for that spot. */
    public void erase(final int index, final BlockPos pos) {
        final int row = this.find(index, "place", pos);
        if (row >= 0) {
            this.removeAction(index, "place", row);
        } else if (this.find(index, "remove", pos) < 0) {
            this.list(index, "remove").add(pos(pos));
        }
    }

    /** The row of a {@code kind} action at {@code pos} (array rows are positions, object rows
     *  carry "pos"), or -1. */
    private int find(final int index, final String kind, final BlockPos pos) {
        final List<JsonElement> rows = this.actions(index, kind);
        for (int i = 0; i < rows.size(); i++) {
            if (pos.equals(at(rows.get(i)))) {
                return i;
            }
        }
        return -1;
    }

    @Nullable
    private static BlockPos at(final JsonElement action) {
        // Remove rows are bare position arrays, while place rows hold the position under "pos";
        // rows that are not positions never match.
        final JsonElement pos = action instanceof JsonObject obj ? obj.get("pos") : action;
        final Vec3 at = SceneKeys.vec(pos);
        return at == null ? null : BlockPos.containing(at);
    }

    private static JsonArray pos(final BlockPos pos) {
        return SceneKeys.block(Vec3.atLowerCornerOf(pos));
    }

    public void removeAction(final int index, final String kind, final int row) {
        final JsonObject step = this.get(index);
        if (step.get(kind) instanceof JsonArray array) {
            array.remove(row);
            // An array that becomes empty is removed entirely; a single object action is always
            // removed whole, whatever row is given.
            if (array.isEmpty()) { // drop the empty list to keep the file clean
                step.remove(kind);
            }
        } else {
            step.remove(kind);
        }
    }

    // --- timing ----------------------------------------------------------------------------------

    /** When a step starts, or, past the last step, where the last one ends. */
    public int stepStart(final int index) {
        final int n = this.steps.size();
        final List<Integer> starts = SceneSampler.stepStarts(n, this::ticks, i -> number(this.get(i), "t"));
        // Past the last step, this returns the end of the last step; with no steps it returns 0.
        return index < n ? starts.get(index)
                : n == 0 ? 0 : SceneSampler.after(starts.get(n - 1), this.ticks(n - 1), Optional.empty());
    }

    /** Moves step {@code index}'s end to {@code tick}: an explicit {@code t} on the next step
     *  moves there (never before this step's start); otherwise this step's {@code ticks} takes
     *  the gap, at least one tick. */
    public void setEnd(final int index, final int tick) {
        // If the next step has an explicit start, that start is moved to the tick instead, so this
        // step's ticks stay the same.
        if (index + 1 < this.steps.size() && number(this.get(index + 1), "t").isPresent()) {
            this.set(index + 1, "t", new JsonPrimitive(Math.max(this.stepStart(index), tick)));
        } else {
            // Without an explicit start on the next step, ticks is at least 1, so a step never
            // collapses to zero length.
            this.set(index, "ticks", new JsonPrimitive(Math.max(1,
                    tick - this.stepStart(index))));
        }
    }

    private int ticks(final int index) {
        return number(this.get(index), "ticks").orElse(20);
    }

    private static Optional<Integer> number(final JsonObject step, final String key) {
        return step.get(key) instanceof JsonElement e && e.isJsonPrimitive()
                && e.getAsJsonPrimitive().isNumber() ? Optional.of(e.getAsInt()) : Optional.empty();
    }

    public int totalTicks() {
        return this.stepStart(this.steps.size()); // the end of the last step
    }

    /** The live array, edited in place. */
    public JsonArray array() {
        return this.steps;
    }

    public JsonArray json() {
        return this.steps.deepCopy();
    }

    public void write(final JsonObject content) {
        content.add("steps", this.json());
    }

    /** Parses the steps. */
    public DataResult<List<SceneContent.Step>> parse() {
        return SceneContent.Step.CODEC.listOf().parse(JsonOps.INSTANCE, this.steps);
    }

    /**
     * The content cut at step {@code index}: steps before it run in one tick each (their camera
     * too, and their transform sounds dropped), steps after it are left out, any explicit
     * {@code t} is dropped, and looping is off.
     */
    public JsonObject scrub(final JsonObject content, final int index) {
        final JsonObject out = content.deepCopy();
        final JsonArray shown = new JsonArray();
        // Steps before the cut are squeezed to one tick so the scene reaches the chosen step's
        // state almost at once; their transform sounds are dropped so they do not all fire
        // together.
        for (int i = 0; i <= Math.min(index, this.steps.size() - 1); i++) {
            final JsonObject step = this.get(i).deepCopy();
            // The explicit t is removed so that one-tick steps are not pushed later by their
            // original start times.
            step.remove("t");
            if (i < index) {
                step.addProperty("ticks", 1);
                if (step.get("camera") instanceof JsonObject camera) {
                    camera.addProperty("ticks", 1);
                }
                if (step.get("transform") instanceof JsonArray transforms) {
                    transforms.forEach(t -> {
                        if (t instanceof JsonObject transform) {
                            transform.remove("sound");
                        }
                    });
                }
            }
            shown.add(step);
        }
        out.add("steps", shown);
        out.addProperty("loop", false);
        return out;
    }

    public static JsonElement defaults(final String kind) {
        return JsonParser.parseString(DEFAULTS.get(kind));
    }

    /** A step's caption excerpt for the timeline blocks. */
    public static String excerpt(final JsonObject step, final int max) {
        final String caption = step.get("caption") instanceof JsonElement e && e.isJsonPrimitive()
                ? e.getAsString() : "";
        // Three characters are kept for the ellipsis; a max below 3 leaves only "...".
        return caption.length() <= max ? caption : caption.substring(0, Math.max(0, max - 3)) + "...";
    }
}
