package dev.pellatec.embersquesting.client.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import dev.pellatec.embersquesting.client.content.SceneCamera;
import dev.pellatec.embersquesting.quest.content.SceneAnimation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The cinematic model shared by the editor's UI and its in-world gizmos: a content's
 * {@code timeline} as lanes over the authored JSON, which the editor keeps as its truth.
 *
 * <p>Lanes live at: {@code camera: [...]}, {@code puppet: {keys: [...], actions: [...]}},
 * {@code reveal: {layers: [...], blocks: [...]}} and {@code captions: [...]}; every entry carries
 * its tick {@code t}.
 */
public final class SceneKeys {

    public static final String CAMERA = "camera";
    public static final String PUPPET = "puppet";
    public static final String ACTION = "action";
    public static final String LAYER = "layer";
    public static final String BLOCK = "block";
    public static final String CAPTION = "caption";
    public static final String REVEAL = "reveal";

    /** The timeline lanes, in editor order. */
    public static final List<String> LANES = List.of("camera", "puppet", "action", "layer", "block", "caption");

    /** A selection: a lane plus an index into it. */
    public record Ref(String lane, int index) {}

    public static final int CAMERA_COLOR = 0xFF5FB4FF;
    public static final int PUPPET_COLOR = 0xFFFFB347;
    public static final int STEP_COLOR = 0xFF8BE07A;
    public static final int ENTITY_COLOR = 0xFFE07AD8;

    private final JsonObject root;

    public SceneKeys(final JsonObject content) {
        // The constructor deep-copies the timeline, so edits never reach the content until write()
        // is called; a missing or non-object timeline starts out empty.
        this.root = content.get("timeline") instanceof JsonObject timeline ? timeline.deepCopy() : new JsonObject();
    }

    public JsonObject root() {
        return this.root;
    }

    /** The reveal object (created on demand). */
    public JsonObject reveal() {
        return child(this.root, "reveal");
    }

    // --- reads ---------------------------------------------------------------------------------

    public List<JsonObject> keys(final String lane) {
        final JsonArray array = array(lane, false);
        return array == null ? List.of()
                : array.asList().stream().filter(JsonObject.class::isInstance).map(JsonObject.class::cast).toList();
    }

    // --- edits ---------------------------------------------------------------------------------

    /** Adds an entry at {@code t} (collision-nudged to a free tick), returning its sorted index. */
    public int add(final String lane, final int t, final JsonObject key) {
        key.addProperty("t", free(lane, t, null));
        final JsonArray array = array(lane, true);
        array.add(key);
        sort(array);
        // The index is found by identity after sorting; since free() gives a unique tick, the
        // key's place among the others is fixed.
        return this.keys(lane).indexOf(key);
    }

    /** Moves the entry to a free tick; the hold window moves with it. Returns its new index. */
    public int move(final String lane, final int index, final int t) {
        // The key is looked up by its index in the sorted lane, and its new index is found again
        // after sorting, because sorting can reorder it.
        final JsonObject key = this.keys(lane).get(index);
        final int to = this.free(lane, t, key);
        if (key.get("until") instanceof JsonPrimitive until && until.isNumber()) {
            // The hold end shifts by the same delta as t and stays within 0 to 72000; for example
            // t 40, until 60 moved to 50 gives until 70.
            key.addProperty("until", Math.clamp(until.getAsInt() + to - t(key), 0, 72000));
        }
        key.addProperty("t", to);
        this.sort(this.array(lane, false));
        return this.keys(lane).indexOf(key);
    }

    public void remove(final String lane, final int index) {
        final JsonArray array = array(lane, false);
        if (array != null) {
            array.remove(this.keys(lane).get(index));
        }
    }

    /** A camera pose at {@code t}: updates a key at that tick, else adds one. Returns its index. */
    public int record(final int t, final SceneCamera.Pose pose) {
        // An existing key at exactly this tick is updated in place; a new object has no t, which
        // later picks between reusing its index and add().
        final JsonObject key = this.keys("camera").stream().filter(k -> t(k) == t).findFirst().orElseGet(JsonObject::new);
        key.add("yaw", num(pose.yaw()));
        key.add("pitch", num(pose.pitch()));
        key.add("zoom", num(pose.zoom()));
        key.add("center", vec(pose.center()));
        return key.has("t") ? this.keys("camera").indexOf(key) : this.add("camera", t, key);
    }

    /** A copy of the timeline with empty containers pruned away. */
    public JsonObject json() {
        final JsonObject out = this.root.deepCopy();
        prune(out);
        return out;
    }

    /** Parses the timeline as a {@link SceneAnimation}. */
    public DataResult<SceneAnimation> parse() {
        return SceneAnimation.CODEC.parse(JsonOps.INSTANCE, this.json());
    }

    /** Writes the timeline back into the content object (removing it when empty). */
    public void write(final JsonObject content) {
        final JsonObject out = this.json();
        // If pruning leaves the timeline empty, the key is removed from the content rather than
        // written as an empty object.
        if (out.isEmpty()) {
            content.remove("timeline");
        } else {
            content.add("timeline", out);
        }
    }

    // --- gizmos --------------------------------------------------------------------------------

    /** Draggable points: camera framings, puppet keys, the authored step actions and the
     *  entities. */
    public List<SceneGizmos.Handle> handles(final JsonArray steps, final JsonArray entities) {
        final List<SceneGizmos.Handle> out = new ArrayList<>();
        final List<JsonObject> cameras = this.keys("camera");
        for (int i = 0; i < cameras.size(); i++) {
            handle(out, "camera:" + i, cameras.get(i), "center", false, CAMERA_COLOR);
        }
        final List<JsonObject> puppets = this.keys("puppet");
        for (int i = 0; i < puppets.size(); i++) {
            handle(out, "puppet:" + i, puppets.get(i), "pos", false, PUPPET_COLOR);
        }
        for (int s = 0; s < steps.size(); s++) {
            if (!(steps.get(s) instanceof JsonObject step)) {
                continue;
            }
            final String prefix = "step:" + s + ":";
            entries(out, prefix + "place:", step.get("place"), "pos", true);
            entries(out, prefix + "spawn:", step.get("spawn"), "pos", false);
            entries(out, prefix + "transform:", step.get("transform"), "at", false);
            entries(out, prefix + "puppet:", step.get("puppet"), "to", false);
            if (step.get("camera") instanceof JsonObject camera) {
                handle(out, prefix + "camera", camera, "center", false, STEP_COLOR);
            }
        }
        for (int j = 0; j < entities.size(); j++) {
            if (entities.get(j) instanceof JsonObject entity) {
                handle(out, "entity:" + j, entity, "pos", false, ENTITY_COLOR);
            }
        }
        return out;
    }

    /** Applies a gizmo drag to the authored key behind the handle. */
    public void moveHandle(final String id, final Vec3 at, final JsonArray steps, final JsonArray entities) {
        // Handle ids come from handles(): camera:i, puppet:i, entity:j, step:s:camera, or
        // step:s:kind:j. Indexes refer to the lists as they were when the handles were built.
        final String[] parts = id.split(":");
        switch (parts[0]) {
            case "camera" -> put(nth(this.keys("camera"), parts[1]), "center", vec(at));
            case "puppet" -> put(nth(this.keys("puppet"), parts[1]), "pos", vec(at));
            case "entity" -> put(nth(entities, parts[1]), "pos", vec(at));
            case "step" -> {
                final JsonObject step = nth(steps, parts[1]);
                if (step == null) {
                    return;
                }
                if (parts[2].equals("camera")) {
                    put(step.get("camera") instanceof JsonObject camera ? camera : null, "center", vec(at));
                    return;
                }
                final JsonObject row = step.get(parts[2]) instanceof JsonArray rows ? nth(rows, parts[3]) : null;
                switch (parts[2]) {
                    // Place actions are stored as whole block coordinates, matching how SceneSteps
                    // writes and finds them.
                    case "place" -> put(row, "pos", block(at)); // snaps to the block grid
                    case "transform" -> put(row, "at", vec(at));
                    case "puppet" -> put(row, "to", vec(at));
                    default -> put(row, "pos", vec(at));
                }
            }
            default -> {}
        }
    }

    /** The transform-gizmo selection id for a track key. */
    public static String id(final Ref ref) {
        return ref.lane() + ":" + ref.index();
    }

    @Nullable
    public static Ref ref(final String id) {
        final String[] parts = id.split(":");
        // Only two-part camera and puppet ids become lane selections; step and entity ids give
        // null.
        return parts.length == 2 && (parts[0].equals("camera") || parts[0].equals("puppet"))
                ? new Ref(parts[0], Integer.parseInt(parts[1])) : null;
    }

    /** The step index a {@code step:N:...} handle belongs to, or -1 for other handles. */
    public static int step(final String id) {
        return id.startsWith("step:") ? Integer.parseInt(id.split(":")[1]) : -1;
    }

    public static int t(final JsonObject key) {
        // A missing or non-numeric t counts as tick 0, both for sorting and for collision checks.
        return key.get("t") instanceof JsonPrimitive p && p.isNumber() ? p.getAsInt() : 0;
    }

    /** A {@code [x, y, z]} JSON array, or null when the element is not one. */
    @Nullable
    public static Vec3 vec(@Nullable final JsonElement value) {
        if (!(value instanceof JsonArray array)
                || array.size() != 3 || !array.asList().stream().allMatch(
                        e -> e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber())) {
            return null;
        }
        return new Vec3(array.get(0).getAsDouble(), array.get(1).getAsDouble(), array.get(2).getAsDouble());
    }

    public static JsonArray vec(final Vec3 at) {
        final JsonArray out = new JsonArray();
        out.add(num(at.x));
        out.add(num(at.y));
        out.add(num(at.z));
        return out;
    }

    /** A clean JSON number: 4-decimal precision, integers for whole doubles. */
    public static JsonPrimitive num(final double value) {
        final double rounded = Math.round(value * 10_000.0) / 10_000.0;
        // Rounding to 4 decimals and writing whole results as longs keeps JSON such as 2 rather
        // than 2.0; for example 1.99999 becomes 2 and 0.123456 becomes 0.1235.
        return rounded == Math.rint(rounded) ? new JsonPrimitive((long) rounded) : new JsonPrimitive(rounded);
    }

    /** {@code [x, y, z]} block coordinates for an arbitrary in-world point. */
    static JsonArray block(final Vec3 at) {
        final JsonArray out = new JsonArray();
        out.add(Math.round(at.x));
        out.add(Math.round(at.y));
        out.add(Math.round(at.z));
        return out;
    }

    // --- internals -----------------------------------------------------------------------------

    /** Searches outward from {@code t} for the nearest tick no other key in the lane claims. */
    private int free(final String lane, final int t, @Nullable final JsonObject self) {
        // The key being moved is left out of the taken set, so it can keep its own tick; keys are
        // compared by identity, not by equal JSON.
        final Set<Integer> taken = this.keys(lane).stream().filter(k -> k != self).map(SceneKeys::t)
                .collect(Collectors.toSet());
        final int want = Math.clamp(t, 0, 72000);
        // The search widens one tick each way, later first, so a tie goes forward: with 10 and 11
        // taken, a request for 10 lands on 12 rather than 9.
        for (int d = 0; d <= 72000; d++) {
            if (want + d <= 72000 && !taken.contains(want + d)) {
                return want + d;
            }
            if (want - d >= 0 && !taken.contains(want - d)) {
                return want - d;
            }
        }
        // This is reached only when every tick from 0 to 72000 is taken, and then the requested
        // tick is returned even though it collides.
        return want;
    }

    /** The lane's backing array, found or (with {@code create}) created. */
    @Nullable
    private JsonArray array(final String lane, final boolean create) {
        final JsonObject parent = switch (lane) {
            case "camera" -> this.root;
            // The puppet and action lanes share the puppet object, and layer and block share
            // reveal; these parents are made only when create is set, so reads never add empty
            // containers.
            case "puppet", "action" -> create ? child(this.root, "puppet") : this.root.get("puppet") instanceof JsonObject o ? o : null;
            case "layer", "block" -> create ? child(this.root, "reveal") : this.root.get("reveal") instanceof JsonObject o ? o : null;
            // Camera and any unknown lane read from the root, and the second switch maps camera
            // and anything unknown to the root's camera array.
            default -> this.root;
        };
        if (parent == null) {
            return null;
        }
        final String name = switch (lane) {
            case "puppet" -> "keys";
            case "action" -> "actions";
            case "layer" -> "layers";
            case "block" -> "blocks";
            case "caption" -> "captions";
            default -> "camera";
        };
        if (parent.get(name) instanceof JsonArray array) {
            return array;
        }
        if (!create) {
            return null;
        }
        final JsonArray created = new JsonArray();
        parent.add(name, created);
        return created;
    }

    private static JsonObject child(final JsonObject parent, final String name) {
        if (parent.get(name) instanceof JsonObject obj) {
            return obj;
        }
        final JsonObject created = new JsonObject();
        parent.add(name, created);
        return created;
    }

    private static void sort(@Nullable final JsonArray array) {
        if (array != null) {
            // The array's list view is sorted in place; the sort is stable, so entries with the
            // same t, and non-objects ranked as tick 0, keep their order.
            array.asList().sort(Comparator.comparingInt(e -> e instanceof JsonObject key ? t(key) : 0));
        }
    }

    private static void prune(final JsonObject obj) {
        for (final String key : List.copyOf(obj.keySet())) {
            final JsonElement value = obj.get(key);
            if (value instanceof JsonObject nested) {
                prune(nested);
            }
            // Nested objects are pruned first, so one that becomes empty after pruning is removed
            // in this same pass; key names are copied first so removing them does not disrupt the
            // loop.
            if (value instanceof JsonObject emptyObj && emptyObj.isEmpty() || value instanceof JsonArray array && array.isEmpty()) {
                obj.remove(key);
            }
        }
    }

    private static void handle(final List<SceneGizmos.Handle> out, final String id, final JsonObject obj, final String key, final boolean block, final int color) {
        final Vec3 at = vec(obj.get(key));
        if (at != null) {
            out.add(new SceneGizmos.Handle(id, at, block, color));
        }
    }

    private static void entries(final List<SceneGizmos.Handle> out, final String prefix, @Nullable final JsonElement rows, final String key, final boolean block) {
        if (!(rows instanceof JsonArray array)) {
            return;
        }
        for (int j = 0; j < array.size(); j++) {
            if (array.get(j) instanceof JsonObject row) {
                handle(out, prefix + j, row, key, block, STEP_COLOR);
            }
        }
    }

    @Nullable
    private static JsonObject nth(final List<JsonObject> keys, final String index) {
        final int i = Integer.parseInt(index);
        return i < keys.size() ? keys.get(i) : null;
    }

    @Nullable
    private static JsonObject nth(final JsonArray array, final String index) {
        final int i = Integer.parseInt(index);
        return i < array.size() && array.get(i) instanceof JsonObject obj ? obj : null;
    }

    private static void put(@Nullable final JsonObject obj, final String key, final JsonElement value) {
        if (obj != null) {
            obj.add(key, value);
        }
    }
}
