package dev.pellatec.embersquesting.client.guide;

import com.mojang.serialization.Codec;

import dev.pellatec.embersquesting.client.content.SceneMaterials;
import dev.pellatec.embersquesting.quest.content.GuideKey;
import dev.pellatec.embersquesting.quest.content.SceneContent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalInt;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.util.Mth;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** The blocks of a guide grouped by height, with the offset that lines a guide up against the world. */
public final class GuidePlan {

    public enum Mode implements StringRepresentable {
        LAYER, WHOLE;

        public static final Codec<Mode> CODEC = StringRepresentable.fromEnum(Mode::values);

        public Mode next() {
            return this == LAYER ? WHOLE : LAYER;
        }

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final Map<BlockPos, GuideKey> cells;
    private final BlockPos pivot;
    private final int height;

    /**
     * An empty map leaves every bound at 0, so height is 1 and the pivot is the origin.
     */
    public GuidePlan(Map<BlockPos, GuideKey> cells) {
        this.cells = Map.copyOf(cells);
        int minX = cells.keySet().stream().mapToInt(Vec3i::getX).min().orElse(0);
        int maxX = cells.keySet().stream().mapToInt(Vec3i::getX).max().orElse(0);
        int minZ = cells.keySet().stream().mapToInt(Vec3i::getZ).min().orElse(0);
        int maxZ = cells.keySet().stream().mapToInt(Vec3i::getZ).max().orElse(0);
        int minY = cells.keySet().stream().mapToInt(Vec3i::getY).min().orElse(0);
        int maxY = cells.keySet().stream().mapToInt(Vec3i::getY).max().orElse(0);
        this.height = maxY - minY + 1;
        // The pivot is the middle of the footprint on the lowest layer, so rotation turns the
        // guide about its centre. floorDiv rounds down even below zero: x from 0 to 3 gives 1, and
        // x from -3 to 0 gives -2.
        this.pivot = new BlockPos(Math.floorDiv(minX + maxX, 2), minY, Math.floorDiv(minZ + maxZ, 2));
    }

    /** What the plan becomes once a scene has played - {@code removes} are stripped out, {@code places} filled in. */
    public static Map<BlockPos, GuideKey> built(Map<BlockPos, GuideKey> cells, List<SceneContent.Step> steps) {
        // Steps apply in order, and within a step removals come before placements. A position
        // removed early can be filled again by a later step.
        Map<BlockPos, GuideKey> built = new LinkedHashMap<>(cells);
        for (var step : steps) {
            step.remove().forEach(built::remove);
            for (var place : step.place()) {
                GuideKey block = GuideKey.parse(place.block());
                // Block names that do not parse are skipped, so they neither add nor overwrite a
                // cell.
                if (block != null) built.put(place.pos(), block);
            }
        }
        return built;
    }

    public Map<BlockPos, GuideKey> cells() {
        return cells;
    }

    public int height() {
        return height;
    }

    public static final int AUTO = 0;

    /**
     * The height to show after an explicit layer step, from the height currently shown - which is {@code auto} when
     * no layer has been picked yet.
     */
    public int step(int layer, int auto, int delta) {
        // AUTO (0) means no layer was picked yet. The first step returns the current auto height
        // and ignores delta. Later steps stay inside 1..height, so with height 5, layer 5 and
        // delta +1 the result stays 5.
        return Mth.clamp(layer == AUTO ? auto : layer + delta, 1, height);
    }

    public static Rotation rotation(Direction facing) {
        var rotation = switch (facing) {
            case EAST -> Rotation.CLOCKWISE_90;
            case SOUTH -> Rotation.CLOCKWISE_180;
            case WEST -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
        return rotation;
    }

    /** A cell's position relative to the guide's anchor, for the viewer's orientation. */
    public BlockPos offset(BlockPos local, Rotation rotation) {
        // Subtracting the pivot before rotating keeps the turn about the pivot rather than the
        // plan's origin.
        return local.subtract(pivot).rotate(rotation);
    }

    public AABB bounds(Rotation rotation) {
        AABB box = null;
        for (var local : cells.keySet()) {
            var cell = new AABB(offset(local, rotation));
            box = box == null ? cell : box.minmax(cell);
        }
        // An empty plan still gets a one-block box at the origin, so callers never see null.
        return box == null ? new AABB(BlockPos.ZERO) : box;
    }

    /** What a check against the live world found. */
    public Progress progress(Function<BlockPos, BlockState> world, BlockPos anchor, Rotation rotation) {
        Map<BlockPos, BlockState> missing = new LinkedHashMap<>();
        Map<BlockPos, BlockState> wrong = new LinkedHashMap<>();
        Map<BlockPos, GuideKey> needed = new LinkedHashMap<>();
        int done = 0;
        for (var cell : cells.entrySet()) {
            BlockPos at = anchor.offset(offset(cell.getKey(), rotation));
            BlockState state = world.apply(at);
            GuideKey key = cell.getValue();
            if (key.matches(state, rotation)) {
                done++;
            } else {
                (state.canBeReplaced() ? missing : wrong).put(at, key.shown(rotation));
                needed.put(at, key);
            }
        }
        // The anchor's Y is the floor. Every layer number below counts up from it, starting at 1.
        return new Progress(done, cells.size(), anchor.getY(), missing, wrong, needed);
    }

    public record Progress(int done, int total, int floor, Map<BlockPos, BlockState> missing,
                           Map<BlockPos, BlockState> wrong,
                           Map<BlockPos, GuideKey> needed) {

        public boolean complete() {
            // An empty plan is never complete.
            return total > 0 && done == total;
        }

        /** The layer to show by default - the lowest one that still needs a block, so it works up the build. */
        public int auto() {
            // With floor 64 and the lowest needed block at y 66, this gives layer 3. With nothing
            // needed it gives 1.
            return needed.keySet().stream().mapToInt(Vec3i::getY).min().orElse(floor) - floor + 1;
        }

        /** The layer after the given one - the next above it, wrapping to the lowest still missing. */
        public int advance(int layer) {
            int y = floor + layer - 1;
            // With floor 64 and layer 2 (y 65), and needed blocks at y 64 and 67, this gives layer
            // 4. With none above it wraps to y 64, layer 1. With nothing needed the layer comes
            // back unchanged.
            return needed.keySet().stream().mapToInt(Vec3i::getY).filter(v -> v > y).min()
                    .orElse(needed.keySet().stream().mapToInt(Vec3i::getY).min().orElse(y)) - floor + 1;
        }

        /** Only what is missing or wrong on the given layer; {@code AUTO} keeps everything. */
        public Progress on(int layer) {
            if (layer == AUTO) return this;
            int y = floor + layer - 1;
            // done and total stay whole-plan counts. Only the cell maps are filtered to the layer.
            return new Progress(done, total, floor,
                    only(missing, y), only(wrong, y), only(needed, y));
        }

        private static <T> Map<BlockPos, T> only(Map<BlockPos, T> cells, int y) {
            Map<BlockPos, T> layer = new LinkedHashMap<>();
            cells.forEach((pos, value) -> {
                if (pos.getY() == y) layer.put(pos, value);
            });
            return layer;
        }

        /** The lowest layer with a missing block, or with a wrong one once nothing is missing. */
        public OptionalInt layer() {
            // The result is an absolute world Y, not a floor-relative layer number.
            return (missing.isEmpty() ? wrong : missing).keySet().stream().mapToInt(Vec3i::getY).min();
        }

        /** What the lowest unbuilt layer still needs, biggest count first. */
        public List<Map.Entry<SceneMaterials.Need, Integer>> next() {
            OptionalInt layer = layer();
            if (layer.isEmpty()) return List.of();
            List<GuideKey> keys = needed.entrySet().stream()
                    .filter(cell -> cell.getKey().getY() == layer.getAsInt())
                    .map(Map.Entry::getValue)
                    .toList();
            return SceneMaterials.needs(keys).entrySet().stream()
                    .sorted(Map.Entry.<SceneMaterials.Need, Integer>comparingByValue().reversed())
                    .toList();
        }
    }
}
