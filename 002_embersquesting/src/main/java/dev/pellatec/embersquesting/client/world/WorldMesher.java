/*
 * Builds the meshes for a diorama on one background daemon thread while the game keeps running.
 * Snapshot copies the non-air sections that cover the planned positions, padded by one block, so
 * the worker reads frozen block states; lighting, tint and brightness queries still go to the live
 * region. start builds that snapshot on the calling thread, then queues mesh on the worker. mesh
 * walks every planned position, writes fluids and baked models into per-layer builders backed by
 * one buffer pack, records block entities that need live rendering, and sorts the translucent
 * layer. The caller gets a Pending and must either take the Mesh and close it, or call discard.
 */
package dev.pellatec.embersquesting.client.world;

import com.lowdragmc.lowdraglib2.client.scene.WorldSceneRenderer;
import com.lowdragmc.lowdraglib2.utils.virtuallevel.DummyWorld;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import dev.pellatec.embersquesting.platform.ClientHelper;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SectionBufferBuilderPack;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.BlockModelLighter;
import net.minecraft.client.renderer.block.BlockQuadOutput;
import net.minecraft.client.renderer.block.FluidRenderer;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Off-thread world mesher: freezes a snapshot of the sections under a set of blocks and runs the
 * vanilla baked-model and fluid tesselation on a daemon worker. Block entities never enter the mesh;
 * the mesher records which ones must still render live ({@link Mesh#tiles}). Results come back as
 * {@link MeshData} per layer, with translucent quads sorted back-to-front from the given eye position.
 */
public final class WorldMesher {

    /** Single-threaded: jobs run one at a time in submission order. */
    private static final ExecutorService MESHER = Executors.newSingleThreadExecutor(r -> {
        var thread = new Thread(r, "Ember's Questing world mesher");
        // A daemon thread does not keep the JVM alive at shutdown while jobs are still queued.
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Per-layer quad output, released as a unit: the vanilla {@link SectionBufferBuilderPack} owns the
     * scratch buffers every {@link BufferBuilder} draws into, so every caller must {@link #close()}.
     */
    public static final class Mesh implements AutoCloseable {
        /**
         * Only layers whose builder produced data appear here, and the map is emptied again by
         * close.
         */
        public final Map<ChunkSectionLayer, MeshData> layers;
        /** positions of block entities whose renderers still have to be drawn live */
        public final Set<BlockPos> tiles;
        public final SectionBufferBuilderPack pack;

        Mesh(Map<ChunkSectionLayer, MeshData> layers, Set<BlockPos> tiles, SectionBufferBuilderPack pack) {
            this.layers = layers;
            this.tiles = tiles;
            this.pack = pack;
        }

        @Override
        public void close() {
            // The MeshData entries are closed before the pack that owns their backing buffers is
            // closed.
            this.layers.values().forEach(MeshData::close);
            this.layers.clear();
            this.pack.close();
        }
    }

    /** a submitted mesh job: {@link #take} it once done, {@link #discard} to retire it */
    public static final class Pending {
        /**
         * Shared with the worker's lambda, which polls it between positions and again after
         * building.
         */
        private final AtomicBoolean cancelled = new AtomicBoolean();
        /**
         * Assigned by start straight after construction, so it is set before the caller can reach
         * any method here.
         */
        private Future<@Nullable Mesh> future;

        public boolean isDone() {
            return this.future.isDone();
        }

        @Nullable
        public Mesh take() throws ExecutionException, InterruptedException {
            // Blocks until the job ends and hands ownership of the mesh to the caller. It returns
            // null when the worker saw the cancel flag, and a failure inside mesh arrives as
            // ExecutionException.
            return this.future.get();
        }

        /** cancel, or close whatever came back before the cancellation check saw it */
        public void discard() {
            // The flag is set first so that a job already running stops at its next check and
            // closes its own buffers.
            this.cancelled.set(true);
            // cancel(false) succeeds for any job not yet completed, including a running one, and
            // that job then cleans up through the flag. Only an already-completed job reaches the
            // get below.
            if (this.future.cancel(false)) return;
            try {
                // The job has completed here, so get does not block; a failed job already closed
                // its mesh before rethrowing.
                var mesh = this.future.get();
                if (mesh != null) mesh.close();
            } catch (InterruptedException | ExecutionException ignored) {}
        }
    }

    /** detached copy of the sections under the plan, padded by one block around each position */
    private static final class Snapshot implements BlockAndTintGetter {
        private final WorldView.Diorama world;
        private final BlockAndTintGetter region;
        private final LongOpenHashSet veiled;
        private final Long2IntOpenHashMap floors;
        private final Set<BlockPos> skip;
        @Nullable
        private final Set<BlockPos> only;
        private final Map<BlockPos, BlockEntity> entities = new HashMap<>();
        /**
         * Chunk X/Z and section-index origin of the captured box, with its size in sections along
         * each axis.
         */
        private final int minCx, minIdx, minCz, sizeX, sizeY, sizeZ;
        /**
         * Flat array indexed by (cx * sizeY + idx) * sizeZ + cz; a null slot means an all-air
         * section.
         */
        private final PalettedContainer<BlockState>[] sections;

        @SuppressWarnings("unchecked")
        Snapshot(WorldView.Diorama world, List<Set<BlockPos>> blocks,
                 Set<BlockPos> skip, @Nullable Set<BlockPos> only) {
            this.world = world;
            this.region = DummyWorld.ClientSupport.asClientWorld(world);
            this.veiled = new LongOpenHashSet(world.veiled);
            this.floors = new Long2IntOpenHashMap(world.floors);
            this.skip = skip;
            this.only = only;
            // The box is padded by one block so that the neighbour states the renderer reads
            // around each planned block are also captured.
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
            for (var group : blocks) {
                for (var pos : group) {
                    minX = Math.min(minX, pos.getX() - 1);
                    minY = Math.min(minY, pos.getY() - 1);
                    minZ = Math.min(minZ, pos.getZ() - 1);
                    maxX = Math.max(maxX, pos.getX() + 1);
                    maxY = Math.max(maxY, pos.getY() + 1);
                    maxZ = Math.max(maxZ, pos.getZ() + 1);
                }
            }
            // With no positions at all, min stays above max; every size becomes zero, so
            // getBlockState returns air everywhere.
            if (minX > maxX) { // empty plan: build nothing
                this.minCx = this.minIdx = this.minCz = 0;
                this.sizeX = this.sizeY = this.sizeZ = 0;
                this.sections = new PalettedContainer[0];
                return;
            }
            // Shifting right by 4 floors toward negative infinity; for example, planned x values
            // 15 and 16 pad to 14..17, which gives chunks 0..1 and sizeX 2, while x = -1 lands in
            // chunk -1.
            this.minCx = minX >> 4;
            this.minCz = minZ >> 4;
            // Y is clamped to the build height before conversion, so padding at the top or bottom
            // never asks for a section that does not exist.
            this.minIdx = world.getSectionIndex(Math.max(minY, world.getMinY()));
            var maxIdx = world.getSectionIndex(Math.min(maxY, world.getMaxY()));
            this.sizeX = (maxX >> 4) - this.minCx + 1;
            this.sizeZ = (maxZ >> 4) - this.minCz + 1;
            this.sizeY = maxIdx - this.minIdx + 1;
            this.sections = new PalettedContainer[this.sizeX * this.sizeY * this.sizeZ];
            for (var cx = 0; cx < this.sizeX; cx++) {
                for (var cz = 0; cz < this.sizeZ; cz++) {
                    var chunk = world.getChunk(this.minCx + cx, this.minCz + cz);
                    // The map is new, but it holds each chunk's own block entity objects, and it
                    // covers every entity in those chunks, not only those in the box.
                    this.entities.putAll(chunk.getBlockEntities());
                    for (var idx = 0; idx < this.sizeY; idx++) {
                        var section = chunk.getSection(this.minIdx + idx);
                        // All-air sections are left null and read back as air.
                        if (!section.hasOnlyAir()) {
                            // copies: the level may change the section while meshing
                            this.sections[(cx * this.sizeY + idx) * this.sizeZ + cz] = section.getStates().copy();
                        }
                    }
                }
            }
        }

        @Override
        public BlockState getBlockState(BlockPos pos) {
            // Positions outside the captured chunk columns or the build height read as air instead
            // of indexing out of range.
            var cx = (pos.getX() >> 4) - this.minCx;
            var cz = (pos.getZ() >> 4) - this.minCz;
            if (cx < 0 || cx >= this.sizeX || cz < 0 || cz >= this.sizeZ || this.world.isOutsideBuildHeight(pos.getY())) {
                return Blocks.AIR.defaultBlockState();
            }
            var idx = this.world.getSectionIndex(pos.getY()) - this.minIdx;
            if (idx < 0 || idx >= this.sizeY) return Blocks.AIR.defaultBlockState();
            var section = this.sections[(cx * this.sizeY + idx) * this.sizeZ + cz];
            // The diorama's hiding rule, skip and only also turn positions into air. Because the
            // renderer reads neighbours through this method, hidden blocks also affect which faces
            // are drawn.
            if (section == null || WorldView.Diorama.hides(pos, this.veiled, this.floors)
                    || this.skip.contains(pos) || (this.only != null && !this.only.contains(pos))) {
                return Blocks.AIR.defaultBlockState();
            }
            // & 15 gives the position inside its 16×16×16 section.
            return section.get(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
        }

        @Override
        public FluidState getFluidState(BlockPos pos) {
            // The fluid comes from the filtered state, so hidden or skipped positions carry no
            // fluid either.
            return getBlockState(pos).getFluidState();
        }

        @Override
        @Nullable
        public BlockEntity getBlockEntity(BlockPos pos) {
            // Not filtered; mesh only asks for it after the filtered state reports a block entity.
            return this.entities.get(pos);
        }

        @Override
        public CardinalLighting cardinalLighting() {
            // This and the lighting, tint and brightness methods below are not part of the
            // snapshot; they read the live region each time they are called.
            return this.region.cardinalLighting();
        }

        @Override
        public LevelLightEngine getLightEngine() {
            return this.region.getLightEngine();
        }

        @Override
        public int getBlockTint(BlockPos pos, ColorResolver resolver) {
            return this.region.getBlockTint(pos, resolver);
        }

        @Override
        public int getBrightness(LightLayer type, BlockPos pos) {
            return this.region.getBrightness(type, pos);
        }

        @Override
        public int getRawBrightness(BlockPos pos, int ambientDarkening) {
            return this.region.getRawBrightness(pos, ambientDarkening);
        }

        @Override
        public boolean canSeeSky(BlockPos pos) {
            return this.region.canSeeSky(pos);
        }

        @Override
        public int getHeight() {
            return this.world.getHeight();
        }

        @Override
        public int getMinY() {
            return this.world.getMinY();
        }
    }

    private WorldMesher() {}

    /**
     * A {@link BlockAndTintGetter} over a snapshot of the currently-rendered blocks only; every other
     * position reads as air.
     */
    public static BlockAndTintGetter view(WorldView.Diorama world, Set<BlockPos> rendered) {
        // Runs synchronously on the caller's thread: the box comes from rendered alone, and
        // only=rendered makes every other position read as air.
        return new Snapshot(world, List.of(rendered), Set.of(), rendered);
    }

    /** one serial job on the mesher worker */
    public static <T> Future<T> submit(Callable<T> job) {
        // Shares the single worker with mesh jobs, so the job runs after every job already queued.
        return MESHER.submit(job);
    }

    /**
     * Snapshot the sections under {@code blocks} and queue a mesh for that capture. Positions in
     * {@code skip} read as air; translucent quads are sorted by distance from {@code sortEye}.
     */
    public static Pending start(WorldView.Diorama world, List<Set<BlockPos>> blocks,
                                Set<BlockPos> skip, Vector3f sortEye) {
        // The snapshot is built here, on the calling thread, so it captures the sections as they
        // are at the time of the call; only is null, so just skip and the diorama's hiding rule
        // filter.
        var level = new Snapshot(world, blocks, skip, null);
        // The sort order is fixed at the time of submission; moving the eye later needs a new job.
        var sort = VertexSorting.byDistance(sortEye.x, sortEye.y, sortEye.z);
        var pending = new Pending();
        pending.future = MESHER.submit(() -> mesh(level, blocks, sort, pending.cancelled));
        return pending;
    }

    @Nullable
    private static Mesh mesh(Snapshot level, List<Set<BlockPos>> blocks,
                             VertexSorting sort, AtomicBoolean cancelled) {
        // Models, renderers and options are read on the worker at the start of each job.
        var mc = Minecraft.getInstance();
        var models = mc.getModelManager().getBlockStateModelSet();
        var fluidModels = mc.getModelManager().getFluidStateModelSet();
        var renderer = new ModelBlockRenderer(mc.options.ambientOcclusion().get(), true, mc.getBlockColors());
        var fluids = new FluidRenderer(fluidModels);
        var tiles = mc.getBlockEntityRenderDispatcher();
        var cutout = mc.options.cutoutLeaves().get();

        // A fresh pack for every job; the Mesh takes ownership of it.
        var pack = new SectionBufferBuilderPack();
        Map<ChunkSectionLayer, BufferBuilder> builders = new EnumMap<>(ChunkSectionLayer.class);
        Map<ChunkSectionLayer, MeshData> layers = new EnumMap<>(ChunkSectionLayer.class);
        // Each quad goes to the builder for its own material layer, and builders are created on
        // first use, so layers that never receive a quad never get a builder.
        BlockQuadOutput quads = (x, y, z, quad, instance) ->
                builder(builders, pack, quad.materialInfo().layer()).putBlockBakedQuad(x, y, z, quad, instance);
        // sink for blocks forced opaque by the cutout-leaves setting
        BlockQuadOutput opaque = (x, y, z, quad, instance) ->
                builder(builders, pack, ChunkSectionLayer.SOLID).putBlockBakedQuad(x, y, z, quad, instance);
        Set<BlockPos> tileSet = new HashSet<>();
        // Created up front so that every exit path, including cancellation and exceptions, can
        // free the pack.
        var mesh = new Mesh(layers, tileSet, pack);

        // Paired with clearCache in the finally block, so the cache is cleared on every exit path.
        BlockModelLighter.enableCaching();
        try {
            for (var group : blocks) {
                for (var pos : group) {
                    // Checked before every position, so a retired job stops within one block.
                    if (cancelled.get()) { // retired mid-flight: its buffers are worthless
                        mesh.close();
                        return null;
                    }
                    var state = level.getBlockState(pos);
                    // This also drops positions the snapshot filtered out.
                    if (state.isAir()) continue;

                    var entity = state.hasBlockEntity() ? level.getBlockEntity(pos) : null;
                    // Block entities of a type marked as failed are never queued for live
                    // rendering; the others are queued only when a renderer exists and
                    // shouldRenderOffScreen is false.
                    if (entity != null && !WorldMachines.failed(entity.getType())) {
                        var tile = tiles.getRenderer(entity);
                        if (tile != null && !tile.shouldRenderOffScreen()) tileSet.add(pos);
                    }

                    var fluid = state.getFluidState();
                    if (!fluid.isEmpty()) {
                        // section origin, added back to the fluid's section-local vertices
                        var ox = pos.getX() - (pos.getX() & 15);
                        var oy = pos.getY() - (pos.getY() & 15);
                        var oz = pos.getZ() - (pos.getZ() & 15);
                        // Each fluid layer gets a wrapper around that layer's builder, shifted by
                        // the section origin.
                        ClientHelper.getInstance().renderFluid(fluids, fluidModels, fluid, level, pos, layer -> {
                            var wrapper = new WorldSceneRenderer.VertexConsumerWrapper(builder(builders, pack, layer));
                            wrapper.addOffset(ox, oy, oz);
                            return wrapper;
                        }, state);
                    }

                    if (state.getRenderShape() == RenderShape.MODEL) {
                        // A failed block still keeps the fluid and block entity handling above;
                        // only its model is skipped.
                        if (WorldMachines.failed(state.getBlock())) continue;
                        try {
                            // With forceOpaque true, every quad goes to SOLID whatever its own
                            // layer is.
                            renderer.tesselateBlock(ModelBlockRenderer.forceOpaque(cutout, state) ? opaque : quads,
                                    pos.getX(), pos.getY(), pos.getZ(), level, pos, state,
                                    models.get(state), state.getSeed(pos));
                        } catch (LinkageError | RuntimeException e) {
                            // mark the block as failed so later meshes skip it
                            WorldMachines.fail(state.getBlock(), WorldMachines.id(state.getBlock()), "model", e);
                        }
                    }
                }
            }
            builders.forEach((layer, builder) -> {
                // A builder that received no vertices builds null and is left out of layers.
                var data = builder.build();
                if (data != null) {
                    layers.put(layer, data);
                    if (layer == ChunkSectionLayer.TRANSLUCENT) {
                        // Only the translucent layer is reordered back-to-front from the eye
                        // captured in start.
                        data.sortQuads(pack.buffer(layer), sort);
                    }
                }
            });
            // Catches a discard that arrived while the layers were being built.
            if (cancelled.get()) { // cancelled while building: drop the finished layers
                mesh.close();
                return null;
            }
            return mesh;
        } catch (Throwable throwable) {
            // The exception is rethrown after cleanup, so take reports it as ExecutionException.
            mesh.close(); // every layer built so far frees its buffers back to the pack
            throw throwable;
        } finally {
            BlockModelLighter.clearCache();
        }
    }

    private static BufferBuilder builder(Map<ChunkSectionLayer, BufferBuilder> builders,
                                         SectionBufferBuilderPack pack, ChunkSectionLayer layer) {
        // One builder per layer per job, writing into the pack's buffer for that layer.
        return builders.computeIfAbsent(layer,
                l -> new BufferBuilder(pack.buffer(l), VertexFormat.Mode.QUADS, l.vertexFormat()));
    }
}
