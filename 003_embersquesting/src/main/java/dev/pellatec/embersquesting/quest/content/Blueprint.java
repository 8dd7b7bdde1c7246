package dev.pellatec.embersquesting.quest.content;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Build guide helpers: the cells of an authored grid, the guide keys of a
 * structure NBT, the order the cells are shown in, and whether a build stands.
 */
public final class Blueprint {
    /** Read limit for structure NBT. */
    private static final long MAX_BYTES = 64L << 20;

    private Blueprint() {
    }

    /** The block states of the layer grid, by position. */
    public static Map<BlockPos, String> cells(List<List<String>> layers, Map<String, String> key) {
        return cells(layers, key, List.of());
    }

    /** The block states of the layer grid, by position, leaving out the
     * characters in {@code skip}. */
    public static Map<BlockPos, String> cells(List<List<String>> layers, Map<String, String> key,
            Collection<String> skip) {
        // Insertion order keeps the layer, row and column order of the grid.
        Map<BlockPos, String> cells = new LinkedHashMap<>();
        for (int y = 0; y < layers.size(); y++) {
            List<String> rows = layers.get(y);
            for (int z = 0; z < rows.size(); z++) {
                int[] row = rows.get(z).codePoints().toArray();
                for (int x = 0; x < row.length; x++) {
                    String c = Character.toString(row[x]);
                    String state = key.get(c);
                    if (state != null && !skip.contains(c)) {
                        cells.put(new BlockPos(x, y, z), state);
                    }
                }
            }
        }
        return cells;
    }

    /**
     * The same cells as guide keys, each state parsed once. A state that does
     * not parse throws.
     */
    public static Map<BlockPos, GuideKey> keys(List<List<String>> layers, Map<String, String> key,
            Collection<String> skip) {
        // Many cells share a state string, so each string is parsed once and the same key object
        // is reused.
        Map<String, GuideKey> parsed = new HashMap<>();
        Map<BlockPos, GuideKey> keys = new LinkedHashMap<>();
        cells(layers, key, skip).forEach((pos, state) ->
                keys.put(pos, parsed.computeIfAbsent(state, Blueprint::key)));
        return keys;
    }

    private static GuideKey key(String state) {
        GuideKey key = GuideKey.parse(state);
        if (key == null) {
            throw new IllegalArgumentException("Bad block key " + state);
        }

        return key;
    }

    /** Whether the cells stand built around {@code at}, in any rotation. */
    public static boolean built(Map<BlockPos, GuideKey> cells, Function<BlockPos, BlockState> world, BlockPos at) {
        BlockState hit = world.apply(at);
        if (hit == null) {
            return false;
        }

        for (Rotation rotation : Rotation.values()) {
            for (Map.Entry<BlockPos, GuideKey> cell : cells.entrySet()) {
                if (cell.getValue().matches(hit, rotation)
                        && fits(cells, world, at.subtract(cell.getKey().rotate(rotation)), rotation)) {
                    return true;
                }
            }
        }

        return false;
    }

    private static boolean fits(Map<BlockPos, GuideKey> cells, Function<BlockPos, BlockState> world,
                                BlockPos origin, Rotation rotation) {
        for (Map.Entry<BlockPos, GuideKey> cell : cells.entrySet()) {
            // A null state from the world fails the fit.
            BlockState state = world.apply(origin.offset(cell.getKey().rotate(rotation)));
            if (state == null || !cell.getValue().matches(state, rotation)) {
                return false;
            }
        }

        return true;
    }

    /** The non-air blocks of a structure NBT as exact guide keys. */
    public static void structure(CompoundTag tag, Map<BlockPos, GuideKey> into) {
        // A structure with several palettes uses the first.
        ListTag palette = tag.getList("palettes").map(palettes -> palettes.getListOrEmpty(0))
                .orElseGet(() -> tag.getListOrEmpty("palette"));
        List<GuideKey> keys = new ArrayList<>();
        for (int i = 0; i < palette.size(); i++) {
            String name = palette.getCompoundOrEmpty(i).getStringOr("Name", "");
            // The name is checked first so that an unknown block throws here rather than being
            // read as some other state.
            if (!BuiltInRegistries.BLOCK.containsKey(Identifier.parse(name))) {
                throw new IllegalArgumentException("Unknown block " + name);
            }

            keys.add(GuideKey.exact(NbtUtils.readBlockState(BuiltInRegistries.BLOCK, palette.getCompoundOrEmpty(i))));
        }

        ListTag blocks = tag.getListOrEmpty("blocks");
        for (int i = 0; i < blocks.size(); i++) {
            ListTag pos = blocks.getCompoundOrEmpty(i).getListOrEmpty("pos");
            // A missing state index reads as 0. Entries with an index out of range, a pos that is
            // not three numbers long, or an air state are skipped.
            int index = blocks.getCompoundOrEmpty(i).getIntOr("state", 0);
            if (index >= 0 && index < keys.size() && pos.size() == 3
                    && !keys.get(index).shown().isAir()) {
                into.put(new BlockPos(pos.getIntOr(0, 0), pos.getIntOr(1, 0), pos.getIntOr(2, 0)),
                        keys.get(index));
            }
        }
    }

    /**
     * A fresh accounter on each call, so each read has its own 64 MiB limit.
     */
    public static NbtAccounter budget() {
        return NbtAccounter.create(MAX_BYTES);
    }

    /** The cells grouped by key, rarest keys first. */
    public static Map<BlockPos, GuideKey> rarestFirst(Map<BlockPos, GuideKey> cells) {
        Map<GuideKey, List<BlockPos>> groups = new LinkedHashMap<>();
        cells.forEach((pos, key) -> groups.computeIfAbsent(key, k -> new ArrayList<>()).add(pos));

        Map<BlockPos, GuideKey> ordered = new LinkedHashMap<>();
        // The sort is stable, so groups of equal size keep the order they first appeared in. For
        // example, 1 gold and 4 stone put the gold first.
        groups.entrySet().stream().sorted(Comparator.comparingInt(group -> group.getValue().size()))
                .forEach(group -> group.getValue().forEach(pos -> ordered.put(pos, group.getKey())));
        return ordered;
    }
}
