/*
 * Builds block meshes of a diorama world on one background thread. start copies the chunk sections
 * around the requested positions into a Snapshot on the calling thread. It then queues a job that
 * groups each block group by chunk section and passes every section to the caller's tessellate
 * function, merging the results into a Mesh. The returned Pending lets the client thread poll,
 * take or discard the job, and the flag they share lets a discard stop the job between sections.
 * view reuses Snapshot to expose only a chosen set of positions.
 */
package dev.pellatec.embersquesting.client.world;

import com.lowdragmc.lowdraglib2.client.scene.WorldSceneRenderer;
import com.lowdragmc.lowdraglib2.utils.virtuallevel.DummyWorld;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;

import org.jetbrains.annotations.Nullable;

/** Builds static meshes of the world off the client thread. */
public final class WorldMesher {
    /** A single daemon thread that runs all meshing work. */
    private static final ExecutorService MESHER = Executors.newSingleThreadExecutor(task -> {
        // With a single thread, queued jobs run one at a time in submission order. As a daemon
        // thread it does not keep the JVM alive on exit.
        Thread thread = new Thread(task, "Ember's Questing world mesher");
        thread.setDaemon(true);
        return thread;
    });

    private WorldMesher() {}

    /**
     * Tessellation results for a set of block groups, merged by render layer. Closing releases
     * every underlying result.
     */
    public static final class Mesh implements AutoCloseable {
        /**
         * Each layer's list collects the entries of every added result, in the order the results
         * were added.
         */
        public final Map<ChunkSectionLayer, List<Object>> layers = new EnumMap<>(ChunkSectionLayer.class);
        /** Positions of rendered block entities whose machines have not failed. */
        public final Set<BlockPos> tiles = new HashSet<>();
        /** Kept so their buffers can be released on close. */
        private final List<WorldSceneRenderer.Results> results = new ArrayList<>();

        void add(WorldSceneRenderer.Results result) {
            results.add(result);
            Map<ChunkSectionLayer, ? extends List<?>> rendered = result.renderedLayers;
            rendered.forEach((layer, list) -> layers.computeIfAbsent(layer, k -> new ArrayList<>()).addAll(list));
            result.blockEntities.stream().filter(tile -> !WorldMachines.failed(tile.getType()))
                    .forEach(tile -> tiles.add(tile.getBlockPos()));
        }

        @Override
        public void close() {
            // The results list is emptied after release, so a second close releases nothing twice.
            results.forEach(WorldSceneRenderer.Results::release);
            results.clear();
            layers.clear();
        }
    }

    /** A submitted meshing job, poll-able from the client thread. */
    public static final class Pending {
        /**
         * start hands this same flag to the mesh job, which polls it before each section.
         */
        private final AtomicBoolean cancelled = new AtomicBoolean();
        /**
         * Only start assigns this, so a Pending has a job to poll or take only when start returned
         * it.
         */
        private Future<@Nullable Mesh> future;

        public boolean isDone() {
            return future.isDone();
        }

        /** The finished mesh, or null if the job was discarded before it finished. */
        public @Nullable Mesh take() throws ExecutionException, InterruptedException {
            // This blocks until the job ends, and a throwable from tessellate arrives wrapped in
            // ExecutionException. If discard cancelled the job before it ran, get throws
            // CancellationException rather than returning.
            return future.get();
        }

        /** Cancels the job and closes its mesh if one gets built anyway. */
        public void discard() {
            // The flag is set before cancelling, so a job that is already running stops at its
            // next section check and returns null.
            cancelled.set(true);
            // cancel(false) never interrupts a running job. When the job is running, the wait
            // below blocks the caller until the job reaches its next check. When the job is
            // already done, the finished mesh is fetched and closed here. A job that threw has
            // already closed its own mesh.
            if (!future.cancel(false)) {
                // Already running or done: wait for the mesh and close it.
                try {
                    Mesh mesh = future.get();
                    if (mesh != null) mesh.close();
                } catch (InterruptedException | ExecutionException ignored) {}
            }
        }
    }

    /** Runs a job on the mesher thread. */
    public static <T> Future<T> submit(Callable<T> job) {
        // These jobs share the mesher thread, so they queue in order with the meshing jobs.
        return MESHER.submit(job);
    }

    /**
     * Snapshots the world now and meshes the given block groups on the mesher thread, one chunk
     * section at a time.
     */
    public static Pending start(WorldView.Diorama world, List<Set<BlockPos>> blocks, Set<BlockPos> skip,
            BiFunction<BlockAndTintGetter, Collection<BlockPos>, WorldSceneRenderer.Results> tessellate) {
        // The snapshot is taken here, on the caller's thread, so block states are fixed at the
        // moment of the call. Passing null for the selection leaves every position readable except
        // skipped and hidden ones.
        Snapshot snapshot = new Snapshot(world, blocks, skip, null);
        Pending pending = new Pending();
        // The job reads only pending.cancelled, so assigning future after submit returns is
        // enough.
        pending.future = MESHER.submit(() -> mesh(snapshot, blocks, tessellate, pending.cancelled));
        return pending;
    }

    private static @Nullable Mesh mesh(Snapshot level, List<Set<BlockPos>> blocks,
            BiFunction<BlockAndTintGetter, Collection<BlockPos>, WorldSceneRenderer.Results> tessellate,
            AtomicBoolean cancelled) {
        Mesh mesh = new Mesh();
        try {
            for (Set<BlockPos> group : blocks) {
                // Insertion order keeps sections in the order they are first met in the group. For
                // example, (17, 64, -1) and (31, 79, -16) share section (1, 4, -1).
                Map<Long, List<BlockPos>> bySection = new LinkedHashMap<>();
                for (BlockPos pos : group) {
                    bySection.computeIfAbsent(SectionPos.asLong(pos), k -> new ArrayList<>()).add(pos);
                }
                for (List<BlockPos> section : bySection.values()) {
                    // Stop early once the job has been discarded.
                    if (cancelled.get()) {
                        mesh.close();
                        return null;
                    }
                    // Each call gets the whole snapshot, not just this section, so lookups just
                    // outside the section still see the copied states.
                    mesh.add(tessellate.apply(level, section));
                }
            }
            // This catches a discard that arrived during the last tessellate call. A discard after
            // this point gets the mesh through get and closes it.
            if (cancelled.get()) {
                mesh.close();
                return null;
            }
            return mesh;
        } catch (Throwable t) {
            mesh.close();
            throw t;
        }
    }

    /**
     * A copy of the block states around the meshed positions, taken at creation. Veiled, skipped
     * and (when a selection is given) unselected positions read as air.
     */
    private static final class Snapshot implements BlockAndTintGetter {
        private final WorldView.Diorama world;
        private final ClientLevel client;
        private final LongOpenHashSet veiled;
        private final Long2IntOpenHashMap floors;
        /** Positions that read as air. */
        private final Set<BlockPos> skip;
        /** If set, only these positions are visible. */
        private final @Nullable Set<BlockPos> only;
        /**
         * These entries are the block entity objects taken from the chunk maps, not copies of
         * them.
         */
        private final Map<BlockPos, BlockEntity> entities = new HashMap<>();
        /**
         * Coordinates are in chunk units. minIdx is a section index from getSectionIndex, not a
         * section Y.
         */
        private final int minCx, minIdx, minCz, sizeX, sizeY, sizeZ;
        /** Indexed (cx, idx, cz); see {@link WorldView.Diorama#getSectionIndex}. */
        private final PalettedContainer<BlockState>[] sections;

        @SuppressWarnings("unchecked")
        Snapshot(WorldView.Diorama world, List<Set<BlockPos>> blocks, Set<BlockPos> skip,
                @Nullable Set<BlockPos> only) {
            this.world = world;
            this.client = DummyWorld.ClientSupport.asClientWorld(world);
            // Copying these keeps later veil changes to the world from reaching the mesher thread.
            this.veiled = new LongOpenHashSet(world.veiled);
            this.floors = new Long2IntOpenHashMap(world.floors);
            this.skip = skip;
            this.only = only;

            // The bounds grow by one block on each side so every meshed block's neighbours are
            // captured. For example, a block at x=15 gives maxX=16 and pulls chunk column 1 into
            // the snapshot.
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
            for (Set<BlockPos> group : blocks) {
                for (BlockPos pos : group) {
                    minX = Math.min(minX, pos.getX() - 1);
                    minY = Math.min(minY, pos.getY() - 1);
                    minZ = Math.min(minZ, pos.getZ() - 1);
                    maxX = Math.max(maxX, pos.getX() + 1);
                    maxY = Math.max(maxY, pos.getY() + 1);
                    maxZ = Math.max(maxZ, pos.getZ() + 1);
                }
            }
            // With no positions the minimums stay above the maximums. Every size becomes zero, so
            // getBlockState returns air everywhere.
            if (minX > maxX) {
                this.minCx = this.minIdx = this.minCz = 0;
                this.sizeX = this.sizeY = this.sizeZ = 0;
                this.sections = new PalettedContainer[0];
                return;
            }
            this.minCx = minX >> 4;
            this.minCz = minZ >> 4;
            // Clamping to the build height keeps the margin from asking for a section index below
            // or above the world.
            this.minIdx = world.getSectionIndex(Math.max(minY, world.getMinY()));
            int maxIdx = world.getSectionIndex(Math.min(maxY, world.getMaxY()));
            // For example, minX=-1 and maxX=16 give minCx=-1, maxX>>4=1 and sizeX=3.
            this.sizeX = (maxX >> 4) - this.minCx + 1;
            this.sizeZ = (maxZ >> 4) - this.minCz + 1;
            this.sizeY = maxIdx - this.minIdx + 1;
            this.sections = new PalettedContainer[this.sizeX * this.sizeY * this.sizeZ];
            for (int cx = 0; cx < this.sizeX; cx++) {
                for (int cz = 0; cz < this.sizeZ; cz++) {
                    // Block entities are gathered from every chunk column in range, including ones
                    // outside the requested positions.
                    LevelChunk chunk = world.getChunk(this.minCx + cx, this.minCz + cz);
                    this.entities.putAll(chunk.getBlockEntities());
                    for (int idx = 0; idx < this.sizeY; idx++) {
                        LevelChunkSection section = chunk.getSection(this.minIdx + idx);
                        // All-air sections stay null, and getBlockState reads a null slot as air.
                        if (!section.hasOnlyAir()) {
                            // The copy lets the mesher thread read states that later edits to the
                            // live section cannot change.
                            this.sections[(cx * this.sizeY + idx) * this.sizeZ + cz] =
                                    section.getStates().copy();
                        }
                    }
                }
            }
        }

        @Override
        public BlockState getBlockState(BlockPos pos) {
            // The arithmetic shift floors negative coordinates, so x=-1 falls in chunk -1, not
            // chunk 0.
            int cx = (pos.getX() >> 4) - this.minCx;
            int cz = (pos.getZ() >> 4) - this.minCz;
            if (cx < 0 || cx >= this.sizeX || cz < 0 || cz >= this.sizeZ
                    || this.world.isOutsideBuildHeight(pos.getY())) return Blocks.AIR.defaultBlockState();
            // This runs only after the build-height check, so the section index is computed only
            // for in-world heights.
            int idx = this.world.getSectionIndex(pos.getY()) - this.minIdx;
            if (idx < 0 || idx >= this.sizeY) return Blocks.AIR.defaultBlockState();
            PalettedContainer<BlockState> section = this.sections[(cx * this.sizeY + idx) * this.sizeZ + cz];
            // The hide rules apply only to positions inside a copied non-air section. Veil and
            // floor hiding goes through Diorama.hides, then skip, then the optional selection.
            if (section == null || WorldView.Diorama.hides(pos, this.veiled, this.floors) || this.skip.contains(pos)
                    || this.only != null && !this.only.contains(pos)) return Blocks.AIR.defaultBlockState();
            // Masking with 15 gives the local coordinate for negatives as well: -1 & 15 = 15.
            return section.get(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
        }

        @Override
        public FluidState getFluidState(BlockPos pos) {
            return getBlockState(pos).getFluidState();
        }

        @Override
        public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
            // This lookup applies no skip, veil or selection filter, so it can return an entity at
            // a position whose state reads as air.
            return this.entities.get(pos);
        }

        /**
         * Lighting and tint are not snapshotted. They are read from the live client adapter at
         * tessellation time, on the mesher thread.
         */
        public CardinalLighting cardinalLighting() {
            return this.client.cardinalLighting();
        }

        public LevelLightEngine getLightEngine() {
            return this.client.getLightEngine();
        }

        public int getBlockTint(BlockPos pos, ColorResolver resolver) {
            return this.client.getBlockTint(pos, resolver);
        }

        public int getBrightness(LightLayer layer, BlockPos pos) {
            return this.client.getBrightness(layer, pos);
        }

        public int getRawBrightness(BlockPos pos, int amount) {
            return this.client.getRawBrightness(pos, amount);
        }

        public boolean canSeeSky(BlockPos pos) {
            return this.client.canSeeSky(pos);
        }

        public int getHeight() {
            return this.world.getHeight();
        }

        public int getMinY() {
            return this.world.getMinY();
        }
    }

    /** A read-only view of the world in which only the given positions are visible. */
    public static BlockAndTintGetter view(WorldView.Diorama world, Set<BlockPos> rendered) {
        // rendered sets both the copied bounds and the visible selection, so copied neighbours
        // outside it read as air. The copy happens immediately, on the calling thread.
        return new Snapshot(world, List.of(rendered), Set.of(), rendered);
    }
}
