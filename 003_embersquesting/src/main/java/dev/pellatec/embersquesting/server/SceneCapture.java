package dev.pellatec.embersquesting.server;

import dev.pellatec.embersquesting.edit.QuestEditor;
import dev.pellatec.embersquesting.platform.PlatformHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Scene selection and capture helpers: keeps the player's selected volume in their persistent
 * data, captures it as a structure template and saves it into the pack.
 */
public final class SceneCapture {
    /**
     * Largest allowed edge length on each axis, so a selection can span at most 48x48x48 blocks.
     */
    public static final int MAX = 48;

    public static final int REACH = 32;
    /**
     * Persistent data keys: the two corners as packed longs and the dimension id of corner one.
     */
    public static final String A = "eq_scene_a", B = "eq_scene_b", DIM = "eq_scene_dim";
    public static final String CLIENT = "client";
    private static final Pattern NAME = Pattern.compile("[a-z0-9_]+");

    private SceneCapture() {
    }

    /** Inclusive volume: minimum corner plus size. */
    public record Selection(BlockPos min, Vec3i size) {
        /**
         * Corners may come in any order; each axis is normalised so size is at least 1, e.g. x 5
         * and 2 give min 2 and size 4.
         */
        public static Selection of(BlockPos a, BlockPos b) {
            return new Selection(
                    new BlockPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ())),
                    new Vec3i(Math.abs(a.getX() - b.getX()) + 1, Math.abs(a.getY() - b.getY()) + 1, Math.abs(a.getZ() - b.getZ()) + 1));
        }

        public BlockPos max() {
            // Inverse of of(): size 4 from min 2 gives max 5, the inclusive far corner.
            return this.min.offset(this.size.getX() - 1, this.size.getY() - 1, this.size.getZ() - 1);
        }

        public boolean fits() {
            return this.size.getX() <= MAX && this.size.getY() <= MAX && this.size.getZ() <= MAX;
        }

        public String text() {
            return this.size.getX() + "x" + this.size.getY() + "x" + this.size.getZ();
        }
    }

    public record Fill(Selection selection, boolean clamped) {
    }

    /** BFS from {@code start} through solid cells at or above {@code floor}, growing the selection
     *  as long as it stays within {@link #MAX}. */
    public static Fill fill(BlockPos start, int floor, Predicate<BlockPos> solid) {
        // The bounding box starts as the single start cell, even when that cell is not solid.
        BlockPos min = start, max = start;
        boolean clamped = false;
        // A cell is marked seen before it is tested, so each neighbour is checked at most once,
        // including ones later rejected for size.
        Set<BlockPos> seen = new HashSet<>(Set.of(start));
        ArrayDeque<BlockPos> queue = new ArrayDeque<>(seen);
        while (!queue.isEmpty()) {
            BlockPos at = queue.poll();
            for (Direction side : Direction.values()) {
                BlockPos next = at.relative(side);
                // Cells below the floor are skipped without being added to seen.
                if (next.getY() < floor || !seen.add(next) || !solid.test(next)) {
                    continue;
                }
                BlockPos newMin = BlockPos.min(min, next), newMax = BlockPos.max(max, next);
                // A cell is only queued when the grown box still fits, so the flood never expands
                // past MAX on any axis; earlier cells win over later ones.
                if (Selection.of(newMin, newMax).fits()) {
                    min = newMin;
                    max = newMax;
                    queue.add(next);
                } else {
                    clamped = true; // skip cells that would make the selection too large
                }
            }
        }
        return new Fill(Selection.of(min, max), clamped);
    }

    /** Floods over solid blocks, never below the lower of {@code start} and the player's feet. */
    public static Fill fill(Level level, BlockPos start, Player player) {
        // Using the lower of the two heights lets the flood reach the player's feet when the start
        // is above them.
        return fill(start, Math.min(start.getY(), player.getBlockY()),
                pos -> !level.getBlockState(pos).canBeReplaced());
    }

    /** Blocks that cannot be replaced count as solid. */
    public static boolean solid(BlockState state) {
        return !state.canBeReplaced();
    }

    /** Selects the solid blocks connected to {@code eye} and returns the feedback. */
    public static Component here(ServerPlayer player, BlockPos eye) {
        // Overwrites any existing corners at once, so an earlier two-click selection is replaced.
        Fill fill = fill(player.level(), eye, player);
        CompoundTag data = PlatformHelper.getInstance().persistentData(player);
        data.putLong(A, fill.selection().min().asLong());
        data.putLong(B, fill.selection().max().asLong());
        data.putString(DIM, player.level().dimension().identifier().toString());
        return fill.clamped()
                ? Component.translatable("embersquesting.scene.here_clamped", fill.selection().text(), MAX)
                : Component.translatable("embersquesting.scene.here", fill.selection().text());
    }

    public static boolean validName(String name) {
        return NAME.matcher(name).matches();
    }

    /** Whether the player holds the quest editor permission. */
    public static boolean allowed(ServerPlayer player) {
        return player.permissions().hasPermission(QuestEditor.PERMISSION);
    }

    /** Sets corner one, or closes the selection on corner two, returning the feedback. A corner
     *  taken in another dimension than corner one starts the selection over. */
    public static Component corner(ServerPlayer player, BlockPos pos) {
        CompoundTag data = PlatformHelper.getInstance().persistentData(player);
        String dim = player.level().dimension().identifier().toString();
        // A stored corner one from another dimension forces a restart; a missing DIM counts as
        // another dimension.
        boolean restart = data.contains(A) && !dim.equals(data.getStringOr(DIM, "")),
                setB = data.contains(A) && !data.contains(B) && !restart;
        if (setB) {
            // Corner two is stored even when the volume is too large; callers must check fits()
            // again.
            data.putLong(B, pos.asLong());
            Selection volume = Selection.of(BlockPos.of(data.getLongOr(A, 0L)), pos);
            return volume.fits()
                    ? Component.translatable("embersquesting.scene.selection", volume.text())
                    : Component.translatable("embersquesting.scene.too_large", volume.text(), MAX);
        }
        data.putLong(A, pos.asLong());
        data.putString(DIM, dim);
        // Removing B keeps a stale corner two from pairing with the new corner one.
        data.remove(B);
        return restart
                ? Component.translatable("embersquesting.scene.other_dimension").withStyle(ChatFormatting.RED)
                : Component.translatable("embersquesting.scene.corner_a");
    }

    /** Drops the current selection so {@code corner} starts fresh on the next use. */
    public static void clear(ServerPlayer player) {
        CompoundTag data = PlatformHelper.getInstance().persistentData(player);
        data.remove(A);
        data.remove(B);
        data.remove(DIM);
    }

    public static Optional<Selection> selection(ServerPlayer player) {
        CompoundTag data = PlatformHelper.getInstance().persistentData(player);
        // All three keys must exist; a selection from here() or a completed corner() pair
        // qualifies.
        if (!data.contains(A) || !data.contains(B) || !data.contains(DIM)) {
            return Optional.empty();
        }
        return Optional.of(Selection.of(BlockPos.of(data.getLongOr(A, 0L)), BlockPos.of(data.getLongOr(B, 0L))));
    }

    public static Optional<ResourceKey<Level>> dimension(ServerPlayer player) {
        // An absent DIM gives an empty string, which is passed to tryParse as is.
        Identifier id = Identifier.tryParse(
                PlatformHelper.getInstance().persistentData(player).getStringOr(DIM, ""));
        return id == null ? Optional.empty() : Optional.of(ResourceKey.create(Registries.DIMENSION, id));
    }

    /** Captures the volume as a {@link StructureTemplate} tag, adding a {@link #CLIENT} tag with the
     *  block entity's update tag wherever that differs from the saved block entity data. */
    public static CompoundTag capture(ServerLevel level, Selection volume, boolean includeEntities) {
        StructureTemplate result = new StructureTemplate();
        result.fillFromWorld(level, volume.min(), volume.size(), includeEntities, List.of());
        CompoundTag root = result.save(new CompoundTag());
        ListTag blocks = root.getListOrEmpty("blocks");
        // Block positions in the saved tag are relative to the selection minimum, so they are
        // offset back to world space.
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag entry = blocks.getCompoundOrEmpty(i);
            ListTag pos = entry.getListOrEmpty("pos");
            // only blocks with saved block entity data and a full relative position are looked up
            BlockEntity blockEntity = entry.getCompound("nbt").isPresent() && pos.size() == 3
                    ? level.getBlockEntity(volume.min().offset(
                    pos.getIntOr(0, 0), pos.getIntOr(1, 0), pos.getIntOr(2, 0))) : null;
            if (blockEntity == null) {
                continue;
            }
            CompoundTag client = blockEntity.getUpdateTag(level.registryAccess());
            // Copied so removing the id does not change the saved entry.
            CompoundTag world = entry.getCompoundOrEmpty("nbt").copy();
            world.remove("id"); // compare without the id
            // The client tag is only added when it holds data the saved tag lacks or differs from,
            // which keeps files small for plain block entities.
            if (!client.isEmpty() && !client.equals(world)) {
                entry.put(CLIENT, client);
            }
        }
        return root;
    }

    /** Path of a saved structure inside the pack's {@code eqpack} structures folder. */
    public static Path file(Path config, String name) {
        // The name is not checked here; callers should pass it through validName first.
        return config.resolve("embersquesting/pack/assets/eqpack/structures/" + name + ".nbt");
    }

    /** Writes the clip to the resolved pack path, creating the directories first. */
    public static Path write(String name, CompoundTag nbt) throws IOException {
        Path path = file(PlatformHelper.getInstance().getConfigDir(), name);
        // Parent folders are created on every write so the first save into a new pack works.
        Files.createDirectories(path.getParent());
        NbtIo.writeCompressed(nbt, path);
        return path;
    }
}
