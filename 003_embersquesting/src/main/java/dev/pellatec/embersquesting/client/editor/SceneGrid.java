package dev.pellatec.embersquesting.client.editor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The stage grid's pure rules: cells <-> layer strings, snapshot capture, optional
 * handling, unique 1-char ids, standing positions, snapping and entity looks.
 */
public final class SceneGrid {

    public static final int MAX = 32;

    /** Fallback ids, tried after the letters taken from a spec's name. */
    private static final String POOL = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
            + "0123456789#@$%&*+=-~^!?/|<>()[];:,.'`_";

    /** Entity data keys that {@link #look} always drops. */
    private static final Set<String> UNSEEN = Set.of(
            "UUID", "Pos", "Motion", "Rotation", "Leash", "leash", "Passengers", "Brain",
            "Attributes", "attributes", "OnGround", "FallDistance", "fall_distance",
            "Fire", "Air", "PortalCooldown", "HurtByTimestamp");

    /** Capture order: y, then z, then x. */
    private static final Comparator<BlockPos> SCAN = Comparator
            .comparingInt(BlockPos::getY).thenComparingInt(BlockPos::getZ).thenComparingInt(BlockPos::getX);

    /** {@code layers}: one list of row strings per y, bottom layer first; {@code key}: id -> spec. */
    public record Layout(List<List<String>> layers, Map<String, String> key) {}

    private SceneGrid() {}

    /** Layers -> cells; a space is an empty cell. */
    public static Map<BlockPos, String> cells(List<List<String>> layers) {
        var cells = new LinkedHashMap<BlockPos, String>();
        for (int y = 0; y < layers.size(); y++) {
            var rows = layers.get(y);
            for (int z = 0; z < rows.size(); z++) {
                // Code points keep supplementary characters as a single cell.
                var row = rows.get(z).codePoints().toArray();
                for (int x = 0; x < row.length; x++) {
                    if (row[x] != ' ') cells.put(new BlockPos(x, y, z), Character.toString(row[x]));
                }
            }
        }
        return cells;
    }

    /** Cells -> layers sized to the largest coordinates; gaps become spaces and cells with
     *  negative coordinates are skipped. */
    public static List<List<String>> layers(Map<BlockPos, String> cells) {
        // An empty map gives -1 + 1 = 0 in every dimension, so the result is an empty list.
        int width = cells.keySet().stream().mapToInt(Vec3i::getX).max().orElse(-1) + 1;
        int height = cells.keySet().stream().mapToInt(Vec3i::getY).max().orElse(-1) + 1;
        int depth = cells.keySet().stream().mapToInt(Vec3i::getZ).max().orElse(-1) + 1;
        int[][][] grid = new int[height][depth][width];
        for (var layer : grid) for (var row : layer) Arrays.fill(row, ' ');
        cells.forEach((pos, id) -> {
            if (pos.getX() >= 0 && pos.getY() >= 0 && pos.getZ() >= 0) {
                // Only the first code point of an id is kept.
                grid[pos.getY()][pos.getZ()][pos.getX()] = id.codePointAt(0);
            }
        });
        var out = new ArrayList<List<String>>();
        for (var layer : grid) {
            var rows = new ArrayList<String>();
            for (var row : layer) rows.add(new String(row, 0, row.length));
            out.add(rows);
        }
        return out;
    }

    /**
     * Captures specs into a layout: equal specs share one assigned id, handed out in
     * {@link #SCAN} order.
     */
    public static Layout capture(Map<BlockPos, String> specs) {
        var key = new LinkedHashMap<String, String>();
        var chars = new LinkedHashMap<String, String>();
        var cells = new LinkedHashMap<BlockPos, String>();
        // Sorting first makes id assignment independent of the map's iteration order.
        specs.entrySet().stream().sorted(Map.Entry.comparingByKey(SCAN)).forEach(e -> {
            // Equal spec strings map to one id, so a repeated spec gets no second letter.
            var c = chars.computeIfAbsent(e.getValue(), spec -> {
                var next = assign(spec, key.keySet());
                key.put(next, spec);
                return next;
            });
            cells.put(e.getKey(), c);
        });
        return new Layout(layers(cells), key);
    }

    // ─── optional ──────────────────────────────────────────────────────────────

    /** Toggle optional for the cell at {@code pos}: repoint it to the spec's twin id with the
     *  other optional state if one exists, else to a fresh id; drop the old optional id once
     *  no cell uses it. Returns the cell's new id, {@code null} when the cell has no spec. */
    @Nullable
    public static String toggleOptional(Map<BlockPos, String> cells, Map<String, String> key,
                                        Set<String> optional, BlockPos pos) {
        var c = cells.get(pos);
        var spec = c == null ? null : key.get(c);
        if (spec == null) return null;
        // The toggle goes to the opposite state of the cell's current id.
        boolean want = !optional.contains(c);
        var twin = key.entrySet().stream()
                .filter(e -> e.getValue().equals(spec) && optional.contains(e.getKey()) == want)
                .map(Map.Entry::getKey).findFirst().orElseGet(() -> {
                    var next = assign(spec, key.keySet());
                    key.put(next, spec);
                    if (want) optional.add(next);
                    return next;
                });
        cells.put(pos, twin);
        // Only optional ids are pruned once unused, so the key never loses its plain entry for a
        // spec.
        if (optional.contains(c) && !cells.containsValue(c)) {
            key.remove(c);
            optional.remove(c);
        }
        return twin;
    }

    // ─── ids + stationing ──────────────────────────────────────────────────────

    /** A 1-char id not in {@code taken}, preferring the lowercase letters of the spec's name
     *  and their uppercase forms, then the pool. */
    public static String assign(String spec, Collection<String> taken) {
        // For "#minecraft:logs/oak[axis=y]" the name becomes "oak", giving candidates o, O, a, A,
        // k, K.
        var id = spec.startsWith("#") ? spec.substring(1) : spec;
        for (char stop : new char[] {'[', '{'}) {
            int at = id.indexOf(stop);
            if (at >= 0) id = id.substring(0, at);
        }
        // With no colon indexOf gives -1, so the whole id is kept; the same holds for lastIndexOf
        // with no slash.
        var path = id.substring(id.indexOf(':') + 1);
        path = path.substring(path.lastIndexOf('/') + 1);
        var wanted = new StringBuilder();
        path.chars().filter(ch -> ch >= 'a' && ch <= 'z')
                .forEach(ch -> wanted.append((char) ch).append(Character.toUpperCase((char) ch)));
        wanted.append(POOL);
        for (int i = 0; i < wanted.length(); i++) {
            var c = String.valueOf(wanted.charAt(i));
            if (!taken.contains(c)) return c;
        }
        // pool exhausted: the first free letter or digit from U+00C0 on
        for (int c = 0xC0; ; c++) {
            var next = Character.toString(c);
            if (Character.isLetterOrDigit(c) && !taken.contains(next)) return next;
        }
    }

    /**
     * Where an actor stands when placed at {@code hit} on {@code face} of {@code pos}: one
     * block above for the top face, one below for the bottom face, else level with the block;
     * x and z are pushed half a block out of the face, and everything is snapped.
     */
    public static Vec3 stand(BlockPos pos, Direction face, Vec3 hit, boolean free) {
        // Y uses the block's coordinate rather than the hit, so an actor stands on whole levels
        // before snapping.
        double y = face == Direction.UP ? pos.getY() + 1
                : face == Direction.DOWN ? pos.getY() - 1
                : pos.getY();
        return new Vec3(
                snap(hit.x + face.getStepX() * 0.5, free),
                snap(y, free),
                snap(hit.z + face.getStepZ() * 0.5, free));
    }

    /** Half-block grid, or hundredths when {@code free}. */
    public static double snap(double value, boolean free) {
        // Values are rounded to the nearest half: 1.3 gives 1.5 and 1.2 gives 1.0.
        return free ? Math.round(value * 100) / 100.0 : Math.round(value * 2) / 2.0;
    }

    // ─── look ──────────────────────────────────────────────────────────────────

    /**
     * {@code data} without UNSEEN keys, without values equal to {@code fresh}'s and without
     * empty compounds.
     */
    public static CompoundTag look(CompoundTag data, CompoundTag fresh) {
        // The loop reads data but removes from the copy, so the key set is not changed while it is
        // iterated.
        var out = data.copy();
        for (var key : data.keySet()) {
            var value = data.get(key);
            if (UNSEEN.contains(key) || value.equals(fresh.get(key))
                    || value instanceof CompoundTag tag && tag.isEmpty()) {
                out.remove(key);
            }
        }
        return out;
    }
}
