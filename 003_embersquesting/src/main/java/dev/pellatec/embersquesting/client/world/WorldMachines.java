package dev.pellatec.embersquesting.client.world;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.platform.ClientHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.storage.TagValueInput;

import org.jetbrains.annotations.Nullable;

/**
 * Drives the block entities inside the world view: loads their saved data, hands them to the
 * per-mod hooks or ticks them, and stops any type that fails or runs too slow, keeping the reason.
 */
public final class WorldMachines {

    /** The ticks between budget checks, about 5 seconds. */
    static final int WINDOW = 100;
    /** An entity type the view may spend this much ticking in a window before it stops. */
    static final long SLOW = 100_000_000L;

    /** Whatever a block entity spawned with that needs to come back on the miniature copy. */
    public record Load(BlockPos pos, Block block, @Nullable CompoundTag nbt, @Nullable CompoundTag client) {

        /** The saved data, or null when there is none. */
        @Nullable
        public CompoundTag nbt() {
            return nbt;
        }

        /** The client render data, or null when there is none. */
        @Nullable
        public CompoundTag client() {
            return client;
        }
    }

    /**
     * Position, entity and ticker are held together, so ticking does not look the entity up again.
     */
    record Ticking(BlockPos pos, BlockEntity entity, BlockEntityTicker<BlockEntity> ticker) {
    }

    /** The ticking block entities of one type and the time they took in the current window. */
    static final class Group {
        final List<Ticking> members = new ArrayList<>();
        long spent;
    }

    /** The machine state of one world view. */
    public static final class State {
        final List<Load> loads = new ArrayList<>();
        /**
         * Placing a plain block over an entity-backed one removes the position, so only current
         * entities reach the hooks.
         */
        final Set<BlockPos> entities = new HashSet<>();
        final Set<String> mods = new HashSet<>();
        /**
         * Kept in insertion order, so types tick in the order they were first tracked.
         */
        final Map<BlockEntityType<?>, Group> ticking = new LinkedHashMap<>();
        int ticks;

        /** Remembers an entity-backed block so its mod's hooks see it when the view starts. */
        public void placed(BlockPos pos, boolean entity) {
            if (entity) entities.add(pos);
            else entities.remove(pos);
        }

        /** Queues what a block entity spawned with, to come back on its miniature copy. */
        public void load(Load load) {
            loads.add(load);
        }

        /** The number of block entities the view ticks itself. */
        public int ticking() {
            return ticking.values().stream().mapToInt(g -> g.members.size()).sum();
        }

        /** The namespaces of the block entities in the view. */
        public Set<String> mods() {
            return mods;
        }
    }

    private WorldMachines() {
    }

    /** Loads the spawn and client data in, hands the entities to their mods' hooks, and starts the ticks. */
    public static void start(Level level, State state) {
        Set<BlockPos> captured = new HashSet<>();
        for (Load load : state.loads) {
            BlockEntity entity = level.getBlockEntity(load.pos());
            // Data is skipped when the block there changed or its type has already failed.
            if (entity == null || entity.getBlockState().getBlock() != load.block() || failed(entity.getType()))
                continue;
            // Positions whose saved data matched are passed to the hooks as captured, even if
            // loading then threw.
            captured.add(load.pos());
            try {
                if (load.nbt() != null) {
                    // Copies are loaded, so the queued tags stay unchanged.
                    entity.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING,
                            level.registryAccess(), load.nbt().copy()));
                }
                if (load.client() != null) {
                    ClientHelper.getInstance().loadClientTag(entity, load.client().copy(),
                            level.registryAccess());
                }
            } catch (LinkageError | RuntimeException e) {
                fail(entity.getType(), id(entity.getType()), "load", e);
            }
        }
        // Loads run only once per view; later starts find the queue empty.
        state.loads.clear();
        Map<String, List<BlockPos>> byMod = new LinkedHashMap<>();
        for (BlockPos pos : state.entities) {
            BlockEntity entity = level.getBlockEntity(pos);
            if (entity != null) {
                // Entities are grouped by the namespace of their block, not of their entity type.
                byMod.computeIfAbsent(BuiltInRegistries.BLOCK.getKey(entity.getBlockState().getBlock()).getNamespace(),
                        k -> new ArrayList<>()).add(pos);
            }
        }
        state.mods.addAll(byMod.keySet());
        for (Map.Entry<String, List<BlockPos>> e : byMod.entrySet()) {
            WorldHooks.Mod mod = WorldHooks.of(e.getKey());
            if (mod != null) {
                try {
                    mod.power(level, e.getValue(), captured);
                } catch (LinkageError | RuntimeException ex) {
                    // A failing hook is logged and skipped, and nothing is put in the failure map,
                    // so the others still start.
                    Constants.LOGGER.warn("Could not set up the {} machines in the world view, "
                            + "this {} version differs from the supported one", e.getKey(), e.getKey(), ex);
                }
            } else if (!e.getKey().equals("minecraft")) {
                for (BlockPos pos : e.getValue()) track(level, state, pos);
            }
        }
    }

    private static void track(Level level, State state, BlockPos pos) {
        BlockEntity entity = level.getBlockEntity(pos);
        if (entity == null || failed(entity.getType())) return;
        BlockEntityTicker<BlockEntity> ticker;
        try {
            ticker = entity.getBlockState().getTicker(level, entity.getType());
        } catch (LinkageError | RuntimeException e) {
            fail(entity.getType(), id(entity.getType()), "tick", e);
            return;
        }
        if (ticker != null) {
            // Only immutable positions are stored, since a mutable one could change under the
            // ticker.
            state.ticking.computeIfAbsent(entity.getType(), t -> new Group()).members
                    .add(new Ticking(pos.immutable(), entity, ticker));
        }
    }

    /** Runs one client tick of every ticking entity, measuring it against its budget. */
    public static void tick(Level level, State state) {
        if (state.ticking.isEmpty()) return;
        // Time is tallied per type and checked once per window; the first window is never judged.
        boolean window = ++state.ticks % WINDOW == 0;
        state.ticking.entrySet().removeIf(e -> {
            BlockEntityType<?> type = e.getKey();
            Group group = e.getValue();
            if (failed(type)) return true;
            long start = System.nanoTime();
            for (Ticking t : group.members) {
                // A removed entity is skipped but stays in its group.
                if (t.entity().isRemoved()) continue;
                try {
                    // One throwing member fails its whole type, and the group is dropped at once.
                    t.ticker().tick(level, t.pos(), t.entity().getBlockState(), t.entity());
                } catch (LinkageError | RuntimeException ex) {
                    fail(type, id(type), "tick", ex);
                    return true;
                }
            }
            // The time covers the whole group, so a type with many cheap members can still go over
            // the budget.
            group.spent += System.nanoTime() - start;
            if (window) {
                // The budget is 100 ms across 100 ticks, about 1 ms per tick; 150 ms in a window
                // reads "slow, 1.5 ms per tick".
                if (state.ticks > WINDOW && group.spent > SLOW) {
                    fail(type, id(type), String.format(Locale.ROOT, "slow, %.1f ms per tick",
                            group.spent / 1_000_000D / WINDOW), null);
                    return true;
                }
                // The tally restarts each window, so a slow spell must fall inside one window to
                // count.
                group.spent = 0L;
            }
            return false;
        });
    }

    /**
     * Once per frame, across every open world view: runs the frame hook of the mods shown and
     * prunes the rest.
     */
    public static void frame(Collection<? extends Level> live, Set<String> shown) {
        WorldHooks.all().forEach((id, mod) -> {
            // Each mod gets exactly one of frame or prune per call.
            if (shown.contains(id)) mod.frame(live);
            else mod.prune(live);
        });
    }

    /** Whether the hooks of the block's mod allow using the machine at a position. */
    public static boolean usable(Level level, BlockPos pos) {
        WorldHooks.Mod mod = WorldHooks.of(
                BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()).getNamespace());
        if (mod == null) return false;
        try {
            return mod.usable(level, pos);
        } catch (LinkageError | RuntimeException e) {
            // Errors here are swallowed quietly, since this check may run often.
            return false;
        }
    }

    /** Trips the mechanism in a mod's own way, through its hooks. */
    public static boolean use(Level level, BlockPos pos) {
        Block block = level.getBlockState(pos).getBlock();
        WorldHooks.Mod mod = WorldHooks.of(
                BuiltInRegistries.BLOCK.getKey(block).getNamespace());
        if (mod == null) return false;
        try {
            return mod.use(level, pos);
        } catch (LinkageError | RuntimeException e) {
            Constants.LOGGER.warn("Could not use {} at {} in the world view",
                    BuiltInRegistries.BLOCK.getKey(block), pos, e);
            return false;
        }
    }

    /** Forgets the failures and lets every mod drop what the closed views held. */
    public static void forget() {
        WorldHooks.all().values().forEach(WorldHooks.Mod::forget);
        // After this, types that failed are tried again.
        FAILED.clear();
    }

    // failures

    private static final Map<Object, String> FAILED = new ConcurrentHashMap<>();

    /** Whether the key has been stopped after a failure. */
    public static boolean failed(Object key) {
        return FAILED.containsKey(key);
    }

    public static void fail(Object key, String id, String reason, @Nullable Throwable error) {
        // Only the first failure of a key is kept and logged, so repeats stay silent.
        if (FAILED.putIfAbsent(key, id + "|" + reason) == null) {
            if (error != null) {
                Constants.LOGGER.warn("The world view stopped using {} for {}, it failed", reason, id, error);
            } else {
                Constants.LOGGER.warn("The world view stopped ticking {}, {}", id, reason);
            }
        }
    }

    /** The ids that stopped, each with its reasons joined. */
    public static Map<String, String> fallbacks() {
        Map<String, String> out = new TreeMap<>();
        for (String entry : FAILED.values()) {
            // The id is split at its first '|', since a registry id has none; the reason may
            // contain any text.
            int split = entry.indexOf('|');
            // Several keys with the same id have their reasons joined, for example "load, tick".
            out.merge(entry.substring(0, split), entry.substring(split + 1), (a, b) -> a + ", " + b);
        }
        return out;
    }

    /** A block entity type's registry id. */
    public static String id(BlockEntityType<?> type) {
        // valueOf gives "null" for an unregistered type instead of throwing.
        return String.valueOf(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type));
    }

    public static String id(Block block) {
        return BuiltInRegistries.BLOCK.getKey(block).toString();
    }

    static Map<Object, String> failures() {
        // A copy, so callers cannot change the failures.
        return new HashMap<>(FAILED);
    }

}
