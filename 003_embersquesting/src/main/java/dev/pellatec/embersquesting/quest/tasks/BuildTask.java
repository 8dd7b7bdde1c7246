package dev.pellatec.embersquesting.quest.tasks;

import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.client.image.PackFolder;
import dev.pellatec.embersquesting.quest.Task;
import dev.pellatec.embersquesting.quest.TaskType;
import dev.pellatec.embersquesting.quest.Tasks;
import dev.pellatec.embersquesting.quest.content.Blueprint;
import dev.pellatec.embersquesting.quest.content.GuideKey;
import dev.pellatec.embersquesting.quest.content.SceneContent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.Nullable;

/**
 * A blueprint to build. Complete once every non-air cell of the blueprint
 * matches the world.
 *
 * <p>Cells come from the inline {@code layers} and {@code key}, plus an
 * optional structure NBT file under the pack's {@code assets} folder.
 */
public record BuildTask(
        List<List<String>> layers,
        Map<String, String> key,
        String structure) implements Task {

    /**
     * All three fields are optional, so an empty task decodes; with no cells it then can never
     * match, as cells(Path) only ever returns what was read.
     */
    public static final MapCodec<BuildTask> CODEC = RecordCodecBuilder.mapCodec(inst ->
            inst.group(
                    Codec.STRING.listOf().listOf().optionalFieldOf("layers", List.of())
                            .forGetter(BuildTask::layers),
                    Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("key", Map.of())
                            .forGetter(BuildTask::key),
                    Codec.STRING.optionalFieldOf("structure", "")
                            .forGetter(BuildTask::structure)
            ).apply(inst, BuildTask::new));

    /** Most cells a blueprint may have. */
    public static final int MAX_CELLS = 1 << 12;

    /** Ticks between observation checks. */
    private static final int EVERY = 10;

    /** Parsed blueprints, keyed by task instance. */
    private static final Map<BuildTask, Map<BlockPos, GuideKey>> PARSED = new IdentityHashMap<>();

    @Override
    public TaskType<?> type() {
        return Tasks.BUILD;
    }

    /** One build, done once. */
    @Override
    public long target() {
        return 1;
    }

    @Override
    public Set<Hook> hooks() {
        return EnumSet.of(Hook.PLACE_BLOCK, Hook.OBSERVE);
    }

    /** Checks the blueprint against the world around the placed block. */
    @Override
    public long onPlaceBlock(ServerPlayer player, ServerLevel level, BlockPos pos, BlockState placed, long current) {
        // Once done, no more blueprint scans on later placements.
        if (current >= target()) {
            return current;
        }
        // Progress jumps straight to 1; a failed check leaves it as it was rather than resetting
        // it.
        return Blueprint.built(cells(), loaded(level), pos) ? 1 : current;
    }

    /**
     * Every {@link #EVERY} ticks, a non-creative player looking at a block
     * of a finished build counts as having built it.
     */
    @Override
    public boolean observes(ServerPlayer player, HitResult hit) {
        // Throttles the blueprint scan to one tick in ten per player; creative players are
        // excluded so placing with unlimited blocks does not count as looking at a finished build.
        if (player.tickCount % EVERY != 0 || player.isCreative()) {
            return false;
        }

        // Misses and entity hits carry no block position to anchor the blueprint on.
        if (!(hit instanceof BlockHitResult) || hit.getType() != HitResult.Type.BLOCK) {
            return false;
        }

        return Blueprint.built(cells(), loaded(player.level()),
                ((BlockHitResult) hit).getBlockPos());
    }

    /**
     * The block state at a position, or null where the chunk is not loaded.
     */
    private static java.util.function.Function<BlockPos, BlockState> loaded(Level level) {
        // A null for unloaded chunks lets the blueprint check avoid loading chunks just to compare
        // cells.
        return pos -> level.isLoaded(pos) ? level.getBlockState(pos) : null;
    }

    @Override
    public long onObserve(long held, long ignored) {
        // Any successful observation completes the task at the target of 1.
        return 1;
    }

    // -----------------------------------------------------------------
    // The blueprint
    // -----------------------------------------------------------------

    private Map<BlockPos, GuideKey> cells() {
        // Keyed by identity, so two equal tasks each parse their own copy, and an entry lives
        // until forget() clears the map.
        return PARSED.computeIfAbsent(this, task -> task.cells(PackFolder.root()));
    }

    /** Drop what has been parsed, so edited blueprints are read again. */
    public static void forget() {
        // Clears every task's entry, not one task's; the next cells() call re-reads from
        // PackFolder.root().
        PARSED.clear();
    }

    /**
     * The inline cells, then those of the structure file, with air cells
     * dropped, rarest first.
     *
     * @return empty if the blueprint cannot be read.
     */
    public Map<BlockPos, GuideKey> cells(Path pack) {
        try {
            // Inline cells first, so cells from the structure file overwrite inline ones at the
            // same position.
            Map<BlockPos, GuideKey> cells = Blueprint.keys(layers, key, List.of());

            Path file = file(pack);

            // A missing or refused structure path is skipped silently, leaving only the inline
            // cells.
            if (file != null && Files.isRegularFile(file)) {
                cells.putAll(read(file));
            }
            // Air is removed after merging, so a structure's air cell also removes an inline cell
            // at that position.
            cells.values().removeIf(cell -> cell.shown().isAir());

            // See Blueprint.rarestFirst for the order.
            return Blueprint.rarestFirst(cells);
        } catch (IOException | RuntimeException e) {
            // Any read or parse failure, runtime ones included, yields an empty map, which is then
            // cached like a good result.
            Constants.LOGGER.warn("Build task blueprint {} can never match",
                    structure.isEmpty() ? key.values() : structure, e);
            return Map.of();
        }
    }

    /** Reads the cells of a compressed structure NBT file. */
    public static Map<BlockPos, GuideKey> read(Path file) throws IOException {
        Map<BlockPos, GuideKey> cells = new LinkedHashMap<>();

        // Reading goes through Blueprint's NBT budget, which bounds how much the file may
        // allocate.
        net.minecraft.nbt.NbtAccounter tank = Blueprint.budget();
        Blueprint.structure(NbtIo.readCompressed(file, tank), cells);

        return cells;
    }

    /**
     * The structure file under the pack's own {@code assets} folder, or null
     * if there is none.
     */
    @Nullable
    public Path file(Path pack) {
        // An empty or unparsable structure id means there is no file.
        Identifier id = structure.isEmpty()
                ? null
                : Identifier.tryParse(structure);
        if (id == null) {
            return null;
        }

        // Paths that leave the namespace folder are refused.
        Path root = pack.resolve("assets/" + id.getNamespace()).normalize();
        // Normalizing before the prefix check collapses "..", so a path like "../x" lands outside
        // root and is refused.
        Path file = root.resolve(id.getPath()).normalize();

        return file.startsWith(root) ? file : null;
    }

    /** This blueprint as scene content, by re-encoding the task. */
    public SceneContent scene() {
        // Round-trips through JSON, so SceneContent must accept the same field names; either parse
        // throws if it does not.
        return SceneContent.CODEC.codec()
                .parse(JsonOps.INSTANCE, CODEC.codec().encodeStart(
                        JsonOps.INSTANCE, this).getOrThrow()).getOrThrow();
    }

    @Override
    public ItemStack icon() {
        return new ItemStack(Items.SCAFFOLDING);
    }
}
