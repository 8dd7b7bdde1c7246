/*
 * Adapts a scene renderer so that diorama world views are meshed on a worker thread, drawn with
 * the camera at the origin, and have their translucent layer sorted back to front. Entities and
 * block entities that throw while rendering are also contained. Each frame starts in
 * eq$beginFrame, which resets the deferral state and decides whether to resort. Cached and
 * uncached terrain passes then hold back their translucent layer, and eq$drawTranslucent draws it
 * when drawScene reaches the after-translucent hook. A new cache follows a fixed order: the worker
 * mesh is taken, the old GPU meshes are closed, upload creates writable index buffers, sort states
 * are captured before the CPU meshes close, and the next terrain pass rewrites the indices.
 */
package dev.pellatec.embersquesting.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.lowdragmc.lowdraglib2.client.scene.ISceneBlockRenderHook;
import com.lowdragmc.lowdraglib2.client.scene.WorldSceneRenderer;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.client.content.EntityAnimator;
import dev.pellatec.embersquesting.client.content.EntityClock;
import dev.pellatec.embersquesting.client.world.WorldMachines;
import dev.pellatec.embersquesting.client.world.WorldMesher;
import dev.pellatec.embersquesting.client.world.WorldView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.TextureFilteringMethod;
import net.minecraft.client.renderer.GlobalSettingsUniform;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.SectionBufferBuilderPack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.lwjgl.system.MemoryUtil;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adapts the scene renderer to {@link WorldView.Diorama} world views and keeps broken entities and
 * block entities from breaking the frame.
 *
 * <ul>
 *   <li><b>Translucency.</b> The diorama copy's translucent sections are sorted once when they
 *       are meshed, and their index buffers are rewritten in place whenever the view has moved
 *       far enough.</li>
 *   <li><b>Entities.</b> An entity or block entity that throws while rendering is caught, the
 *       pose stack is unwound, and it is skipped from then on.</li>
 * </ul>
 */
@Mixin(value = WorldSceneRenderer.class, remap = false)
public abstract class WorldSceneRendererMixin {

    /**
     * Tested against WorldView.Diorama to pick every diorama-only path in this mixin.
     */
    @Shadow
    @Final
    public Level world;

    /**
     * Picks the sort key in eq$sorting: distance from the eye when false, depth along the view
     * direction when true.
     */
    @Shadow
    protected boolean ortho;

    /**
     * CPU meshes per layer; eq$takeMesh swaps in the worker's layers, and eq$captureSorts reads
     * their translucent list.
     */
    @Shadow
    @Nullable
    protected Map<ChunkSectionLayer, ? extends List<?>> cachedMeshes;

    /**
     * Uploaded meshes per layer. Their translucent list supplies the identity keys of eq$sorts,
     * and eq$drawTranslucent draws that list.
     */
    @Shadow
    @Nullable
    protected Map<ChunkSectionLayer, ? extends List<?>> cachedGpuMeshes;

    /**
     * May be null while GPU meshes still exist, which is the case eq$reopenBuilders repairs.
     */
    @Shadow
    @Nullable
    protected SectionBufferBuilderPack cacheBuilders;

    /**
     * Compared with eq$sortedEye to detect movement, and copied into it when a resort happens.
     */
    @Shadow
    private Vector3f eyePos;

    /**
     * Combined with eyePos to give the view direction stored in eq$sortedDir.
     */
    @Shadow
    private Vector3f lookAt;

    /**
     * Passed, with viewportHeight, to the diorama's global uniforms in eq$originTerrain.
     */
    @Shadow
    protected int viewportWidth;

    @Shadow
    protected int viewportHeight;

    /**
     * Replaced with the worker mesh's tiles when that mesh is taken.
     */
    @Shadow
    protected Set<BlockPos> blockEntities;

    @Shadow
    protected int maxProgress;

    /**
     * Each entry's hook decides whether off-thread meshing is allowed, and each entry's snapshot
     * gives the worker its block group.
     */
    @Shadow
    @Final
    public Map<Collection<BlockPos>, WorldSceneRenderer.RenderedBlocksEntry>
            renderedBlocksMap;

    /**
     * Copied for the worker; a null set is passed as an empty one.
     */
    @Shadow
    private Set<BlockPos> blocked;

    /**
     * Raw reference to an enum constant, so eq$setState can switch it by constant name.
     */
    @Shadow
    protected AtomicReference cacheState;

    /**
     * Because eq$originTerrain wraps this method itself, direct calls from eq$drawTranslucent also
     * go through that wrapper.
     */
    @Shadow
    private void renderTerrain(Map<ChunkSectionLayer, ? extends List<?>> meshes) {}

    /**
     * The worker calls this for each block group, with a null hook and the builder pack that the
     * synchronous compile would have used.
     */
    @Shadow
    private WorldSceneRenderer.Results renderBlocks(
            BlockAndTintGetter region,
            Collection<BlockPos> renderedBlocks,
            @Nullable ISceneBlockRenderHook hook,
            SectionBufferBuilderPack builders) {
        // The body never runs, since the shadow binds to the target's own method.
        throw new AssertionError();
    }

    /**
     * Called directly only on the fallback path in eq$takeMesh.
     */
    @Shadow
    private void startSyncCompile(SectionBufferBuilderPack compileBuilders) {}

    /**
     * Frees the previous CPU meshes before eq$takeMesh replaces them.
     */
    @Shadow
    private static void closeCpuMeshes(
            @Nullable Map<ChunkSectionLayer, ? extends List<?>> meshes) {}

    /** The diorama mesh being built off the render thread, if any. */
    @Unique
    @Nullable
    private WorldMesher.Pending eq$mesh;

    /** Set when off-thread meshing threw, so later compiles run on the render thread. */
    @Unique
    private boolean eq$meshBroken;

    /**
     * True once the cached translucent layer has been held back this frame. It tells
     * eq$drawTranslucent to draw that layer, and both the frame start and that method clear it.
     */
    @Unique
    private boolean eq$deferred;

    /**
     * Uncached translucent meshes held from renderUncachedWorld until drawScene. This renderer
     * owns them and closes them through eq$closePending.
     */
    @Unique
    private List<Object> eq$pending;

    /**
     * Identity map keyed by GPU section objects, so each section finds its sort state by
     * reference, not by equals.
     */
    @Unique
    private Map<Object, MeshData.SortState> eq$sorts;

    /**
     * Scratch memory shared by all sorts. It is created at 4096 bytes on first capture and closed
     * in deleteCacheBuffer.
     */
    @Unique
    @Nullable
    private ByteBufferBuilder eq$sortBuffer;

    /**
     * Eye position used by the last resort; eq$sorting measures from it.
     */
    @Unique
    private Vector3f eq$sortedEye;

    /**
     * Unit view direction at the last resort, used for orthographic depth and for the turn test.
     */
    @Unique
    private Vector3f eq$sortedDir;

    /**
     * Counts frames since the last resort. A new resort needs at least 4, which limits index
     * rewrites to one every fourth frame at most.
     */
    @Unique
    private int eq$framesSinceSort;

    /**
     * Whether the cached translucent sections get new index orders this frame. It is set by
     * eq$beginFrame and forced true after eq$captureSorts.
     */
    @Unique
    private boolean eq$resort;

    /** The global uniforms the diorama's terrain is drawn under. */
    @Unique
    @Nullable
    private GlobalSettingsUniform eq$originGlobals;

    /** Entities that threw while rendering; they are not drawn again. */
    @Unique
    private static final Set<Entity> eq$failed =
            Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Entity types already logged. The set is static and never cleared, so each type is reported
     * once per game session across all renderers.
     */
    @Unique
    private static final Set<EntityType<?>> eq$reported = new HashSet<>();

    /**
     * Creates the per-instance containers at the end of each constructor, so every other handler
     * can use them without null checks.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void eq$init(Level level, CallbackInfo ci) {
        this.eq$pending = new ArrayList<>();
        this.eq$sorts = new IdentityHashMap<>();
        this.eq$sortedEye = new Vector3f();
        this.eq$sortedDir = new Vector3f();
        // Lets the very first frame resort.
        this.eq$framesSinceSort = 4;
    }

    /**
     * Resets the per-frame translucency state and decides whether this frame resorts.
     */
    @Inject(
            method = "drawWorld",
            at = @At("HEAD"))
    private void eq$beginFrame(RenderBuffers buffers, CallbackInfo ci) {
        // Clears any deferral left over from an earlier frame, so a stale flag cannot make
        // eq$drawTranslucent draw the cached layer twice.
        this.eq$deferred = false;
        // Closes uncached translucent meshes left queued when an earlier frame never reached
        // eq$drawTranslucent.
        eq$closePending();

        // The view test runs only after the counter reaches 4. After a resort sets it to 0, frames
        // 1 to 3 never resort, and from frame 4 on each frame checks movement until one qualifies.
        this.eq$resort = ++this.eq$framesSinceSort >= 4 && this.eq$viewMoved();

        if (this.eq$resort) {
            this.eq$framesSinceSort = 0;
            // Records the sort viewpoint; for example, eye (0,0,0) and lookAt (0,0,10) store
            // direction (0,0,1).
            this.eq$sortedEye.set(this.eyePos);
            this.eq$sortedDir.set(this.lookAt).sub(this.eyePos).normalize();
        }
    }

    // --- Pausing the diorama ---

    /**
     * Uses the entity clock's partial tick while the game is paused, so the world view does not
     * keep animating off the wall clock.
     */
    @WrapOperation(
            method = "drawWorld",
            at =
                    @At(
                            value = "INVOKE",
                            target = "Lnet/minecraft/client/DeltaTracker;getGameTimeDeltaPartialTick"
                                    + "(Z)F"))
    private float eq$pausedPartial(
            DeltaTracker tracker, boolean ignoreFrozen, Operation<Float> original) {
        // While paused, the entity clock's partial tick replaces the tracker's value, so the
        // diorama animation stays on the same frame.
        if (Minecraft.getInstance().isPaused())
            return EntityClock.partial();
        return original.call(tracker, ignoreFrozen);
    }

    // --- The cursor ---

    /**
     * Skips {@code unProject}'s depth read for a diorama world view.
     */
    @WrapOperation(
            method = {"render(Lcom/mojang/blaze3d/vertex/PoseStack;FFFFIILnet/minecraft/client/"
                            + "renderer/RenderBuffers;)V",
                    "renderDirect(IIIILnet/minecraft/client/renderer/RenderBuffers;)V"},
            at =
                    @At(
                            value = "INVOKE",
                            target = "Lcom/lowdragmc/lowdraglib2/client/scene/WorldSceneRenderer;"
                                    + "unProject(II)Lorg/joml/Vector3f;"))
    private Vector3f eq$skipDepthRead(
            WorldSceneRenderer self, int mouseX, int mouseY, Operation<Vector3f> original) {
        // Returns no hit position for a diorama, which eq$skipTrace then passes through.
        if (this.world instanceof WorldView.Diorama)
            return null;
        return original.call(self, mouseX, mouseY);
    }

    /**
     * Pairs with {@link #eq$skipDepthRead}: no ray trace is made when there is no hit position.
     */
    @WrapOperation(
            method = {"render(Lcom/mojang/blaze3d/vertex/PoseStack;FFFFIILnet/minecraft/client/"
                            + "renderer/RenderBuffers;)V",
                    "renderDirect(IIIILnet/minecraft/client/renderer/RenderBuffers;)V"},
            at =
                    @At(
                            value = "INVOKE",
                            target = "Lcom/lowdragmc/lowdraglib2/client/scene/WorldSceneRenderer;"
                                    + "rayTrace(Lorg/joml/Vector3f;)Lnet/minecraft/world/phys/"
                                    + "BlockHitResult;"))
    @Nullable
    private BlockHitResult eq$skipTrace(
            WorldSceneRenderer self, Vector3f hit, Operation<BlockHitResult> original) {
        // A null hit means the depth read was skipped, so the hit result is null rather than a
        // trace from a missing point.
        if (hit == null)
            return null;
        return original.call(self, hit);
    }

    // --- Meshing the diorama copy off the render thread ---

    /**
     * Recreates the builder pack when GPU meshes exist but the builders are gone.
     */
    @Inject(
            method = "makeSureCacheBufferCreated",
            at = @At("HEAD"))
    private void eq$reopenBuilders(CallbackInfo ci) {
        // Gives the compile a builder pack again when the previous one was dropped while GPU
        // meshes remained.
        if (this.cachedGpuMeshes != null && this.cacheBuilders == null)
            this.cacheBuilders = new SectionBufferBuilderPack();
    }

    /**
     * Meshes a diorama world view on a worker thread when no block group has a render hook;
     * otherwise compiles synchronously as before.
     */
    @WrapOperation(
            method = "renderCacheBuffer",
            at =
                    @At(
                            value = "INVOKE",
                            target = "Lcom/lowdragmc/lowdraglib2/client/scene/WorldSceneRenderer;"
                                    + "startSyncCompile(Lnet/minecraft/client/renderer/"
                                    + "SectionBufferBuilderPack;)V"))
    private void eq$meshOffThread(
            WorldSceneRenderer self, SectionBufferBuilderPack builders, Operation<Void> original) {
        // The worker calls renderBlocks with a null hook, so any block group with a hook must stay
        // on the synchronous path. A renderer whose worker once failed also stays there.
        boolean safe =
                !this.eq$meshBroken
                        && this.world instanceof WorldView.Diorama
                        && this.renderedBlocksMap.values().stream()
                                .noneMatch(entry -> entry.hook() != null);

        if (safe) {
            // Any mesh still in flight is stale now.
            eq$cancelMesh();

            // Takes each entry's snapshot on the render thread, so the worker receives fixed block
            // groups.
            List<Set<BlockPos>> blocks =
                    this.renderedBlocksMap.values().stream()
                            .map(WorldSceneRenderer.RenderedBlocksEntry::snapshot)
                            .toList();
            // Starts the worker with the diorama, the groups, a copy of the blocked positions, and
            // a callback that meshes one group into the given builders.
            this.eq$mesh =
                    WorldMesher.start(
                            (WorldView.Diorama) this.world,
                            blocks,
                            this.blocked == null ? Set.of() : Set.copyOf(this.blocked),
                            (region, group) -> this.renderBlocks(region, group, null, builders));

            // Set the state by hand, since the synchronous compile that would have done it is
            // skipped.
            eq$setState("COMPILING");
        } else {
            original.call(self, builders);
        }
    }

    /**
     * Takes the mesh the worker produced, or falls back to a synchronous compile if it failed.
     */
    @Inject(
            method = "renderCacheBuffer",
            at = @At("HEAD"))
    private void eq$takeMesh(Minecraft mc, CallbackInfo ci) {
        // Does nothing until the worker reports done, so the render thread never waits for the
        // mesh here.
        if (this.eq$mesh == null || !this.eq$mesh.isDone())
            return;

        // The field is cleared before take, so a failed mesh is not taken a second time on the
        // next frame.
        WorldMesher.Pending pending = this.eq$mesh;
        this.eq$mesh = null;

        try {
            WorldMesher.Mesh mesh = pending.take();
            // A null mesh leaves the current caches and state untouched.
            if (mesh == null)
                return;

            // The old CPU meshes are closed first, because the field is about to lose its only
            // reference here.
            closeCpuMeshes(this.cachedMeshes);
            this.cachedMeshes = mesh.layers;
            this.blockEntities = mesh.tiles;
            // Marks the cache compiled by hand, because no synchronous compile ran to do it.
            eq$setState("COMPILED");

            this.maxProgress = -1;
        } catch (InterruptedException | ExecutionException | RuntimeException e) {
            // From now on eq$meshOffThread always takes the synchronous path for this renderer.
            this.eq$meshBroken = true;
            Constants.LOGGER.warn(
                    "Could not mesh the world view off the render thread, compiling it on the"
                            + " render thread instead",
                    e);

            // Start the synchronous compile with a fresh builder pack.
            if (this.cacheBuilders != null)
                this.cacheBuilders.close();
            // The sync compile always gets a new pack, even when the old one was null.
            this.cacheBuilders = new SectionBufferBuilderPack();

            // Compiles on the render thread in the same frame, so the failure costs no extra
            // frame.
            startSyncCompile(this.cacheBuilders);
        }
    }

    /**
     * Any cancel of the scene compile also drops the worker's mesh.
     */
    @Inject(
            method = "cancelCompile",
            at = @At("HEAD"))
    private void eq$cancelMesh(CallbackInfo ci) {
        eq$cancelMesh();
    }

    /** Discards the mesh being built off the render thread, if any. */
    @Unique
    private void eq$cancelMesh() {
        if (this.eq$mesh != null) {
            // Discards the pending result, so a later eq$takeMesh cannot install it.
            this.eq$mesh.discard();
            this.eq$mesh = null;
        }
    }

    /**
     * Gets the enum class of the current value and looks up the named constant. getDeclaringClass
     * is used because a constant with its own body has a subclass. This needs a non-null current
     * value, and Enum.valueOf throws IllegalArgumentException for an unknown name.
     */
    @Unique
    @SuppressWarnings("unchecked")
    private void eq$setState(String name) {
        Enum<?> current = (Enum<?>) this.cacheState.get();
        this.cacheState.set(
                Enum.valueOf((Class) current.getDeclaringClass().asSubclass(Enum.class), name));
    }

    /**
     * Tolerates a block entity whose render state extraction throws: its type is marked failed
     * and skipped from then on.
     */
    @WrapOperation(
            method = "lambda$submitBlockEntities$0",
            at =
                    @At(
                            value = "INVOKE",
                            target = "Lnet/minecraft/client/renderer/blockentity/"
                                    + "BlockEntityRenderDispatcher;tryExtractRenderState"
                                    + "(Lnet/minecraft/world/level/block/entity/BlockEntity;"
                                    + "FLnet/minecraft/client/renderer/feature/"
                                    + "ModelFeatureRenderer$CrumblingOverlay;Z)Lnet/minecraft/"
                                    + "client/renderer/blockentity/state/BlockEntityRenderState;"))
    @Nullable
    private BlockEntityRenderState eq$guardExtract(
            BlockEntityRenderDispatcher dispatcher,
            BlockEntity entity,
            float partialTicks,
            ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress,
            boolean global,
            Operation<BlockEntityRenderState> original) {
        // Block entity types that failed before are not extracted again.
        if (WorldMachines.failed(entity.getType()))
            return null;
        try {
            // LinkageError is caught along with runtime exceptions, so a missing class or method
            // in a renderer is contained too.
            return original.call(dispatcher, entity, partialTicks, breakProgress, global);
        } catch (LinkageError | RuntimeException e) {
            WorldMachines.fail(
                    entity.getType(),
                    WorldMachines.id(entity.getType()),
                    "render",
                    e);
            // Returns null, which the wrapped call's nullable result already allows.
            return null;
        }
    }

    /**
     * Wraps each block entity submit. On a throw, it unwinds the pose stack and marks the type
     * failed, so eq$guardExtract skips that type from the next extraction on.
     */
    @WrapOperation(
            method = "lambda$submitBlockEntities$0",
            at =
                    @At(
                            value = "INVOKE",
                            target = "Lnet/minecraft/client/renderer/blockentity/"
                                    + "BlockEntityRenderDispatcher;submit(Lnet/minecraft/client/"
                                    + "renderer/blockentity/state/BlockEntityRenderState;"
                                    + "Lcom/mojang/blaze3d/vertex/PoseStack;"
                                    + "Lnet/minecraft/client/renderer/SubmitNodeCollector;"
                                    + "Lnet/minecraft/client/renderer/state/level/"
                                    + "CameraRenderState;)V"))
    private void eq$guardSubmit(
            BlockEntityRenderDispatcher dispatcher,
            BlockEntityRenderState state,
            PoseStack poseStack,
            SubmitNodeCollector collector,
            CameraRenderState camera,
            Operation<Void> original) {
        // On a crash, unwind the pose stack back to what we handed over.
        PoseStack.Pose top = poseStack.last();
        try {
            original.call(dispatcher, state, poseStack, collector, camera);
        } catch (LinkageError | RuntimeException e) {
            // Pops until the top pose is the one captured before the call (compared by reference)
            // or the stack is empty.
            while (poseStack.last() != top && !poseStack.isEmpty())
                poseStack.popPose();
            WorldMachines.fail(
                    state.blockEntityType,
                    WorldMachines.id(state.blockEntityType),
                    "render",
                    e);
        }
    }

    // --- Freeing the replaced meshes, and letting them be patched in place ---

    /**
     * Closes the GPU meshes that the upload about to happen replaces.
     */
    @Inject(
            method = "renderCacheBuffer",
            at =
                    @At(
                            value = "INVOKE",
                            target = "Lcom/lowdragmc/lowdraglib2/client/scene/WorldSceneRenderer;"
                                    + "uploadSectionMeshes(Ljava/util/Map;)Ljava/util/Map;"))
    private void eq$closeReplacedMeshes(Minecraft mc, CallbackInfo ci) {
        // Closes every layer's previous GPU meshes and drops the map before uploadSectionMeshes
        // builds the replacements.
        if (this.cachedGpuMeshes != null) {
            this.cachedGpuMeshes.values().forEach(WorldSceneRendererMixin::eq$close);
            this.cachedGpuMeshes = null;
        }
    }

    /**
     * Adds a usage flag to the index buffer so resorted indices can be written into it later.
     */
    @ModifyArg(
            method = "uploadSectionMesh",
            at =
                    @At(
                            value = "INVOKE",
                            target = "Lcom/mojang/blaze3d/systems/GpuDevice;createBuffer"
                                    + "(Ljava/util/function/Supplier;ILjava/nio/ByteBuffer;)"
                                    + "Lcom/mojang/blaze3d/buffers/GpuBuffer;",
                            ordinal = 1),
            index = 1)
    private static int eq$writableIndices(int usage) {
        // ordinal 1 selects the second createBuffer call, the index buffer. OR-ing keeps the
        // existing flags: usage 0 becomes 8, and a usage that already has 8 is unchanged.
        return usage | 8;
    }

    // --- Sorting the diorama copy ---

    /**
     * Captures the translucent sort state for each freshly uploaded section, keyed by its GPU
     * mesh, before the CPU meshes are closed.
     */
    @Inject(
            method = "renderCacheBuffer",
            at =
                    @At(
                            value = "INVOKE",
                            target = "Lcom/lowdragmc/lowdraglib2/client/scene/WorldSceneRenderer;"
                                    + "closeCpuMeshes(Ljava/util/Map;)V"))
    private void eq$captureSorts(Minecraft mc, CallbackInfo ci) {
        // Cleared first, so sections from an earlier upload never keep a stale sort state.
        this.eq$sorts.clear();
        if (this.cachedMeshes == null || this.cachedGpuMeshes == null)
            return;

        List<?> cpu = this.cachedMeshes.get(ChunkSectionLayer.TRANSLUCENT);
        List<?> gpu = this.cachedGpuMeshes.get(ChunkSectionLayer.TRANSLUCENT);
        // Position i in each list must be the same section, so lists of different length capture
        // nothing.
        if (cpu == null || gpu == null || cpu.size() != gpu.size())
            return;

        if (this.eq$sortBuffer == null)
            this.eq$sortBuffer = new ByteBufferBuilder(4096);

        for (int i = 0; i < cpu.size(); i++) {
            // The accessor exposes the MeshData inside each CPU section.
            MeshData mesh = ((SectionCpuMeshAccessor) cpu.get(i)).eq$mesh();
            ByteBuffer vertices = mesh.vertexBuffer();
            // Meshes without vertices or indices cannot be sorted.
            if (vertices == null || mesh.indexBuffer() == null)
                continue;

            // Sort a copy of the vertices, since closing the temporary MeshData frees its buffer.
            int size = vertices.remaining();
            try (ByteBufferBuilder copy = ByteBufferBuilder.exactlySized(size)) {
                MemoryUtil.memCopy(MemoryUtil.memAddress(vertices), copy.reserve(size), size);
                try (MeshData temp = new MeshData(copy.build(), mesh.drawState())) {
                    // The first sort uses a viewpoint at the origin; what matters is the returned
                    // state, which later rewrites use with the real eye. A null state means that
                    // section is never resorted.
                    MeshData.SortState state =
                            temp.sortQuads(this.eq$sortBuffer, VertexSorting.byDistance(0, 0, 0));
                    if (state != null)
                        this.eq$sorts.put(gpu.get(i), state);
                }
            }
        }

        // Forces the next cached terrain pass to write real orders into the new index buffers,
        // whatever eq$beginFrame decided.
        this.eq$resort = true;
    }

    // --- Drawing the copy back to front ---

    /**
     * Resorts the cached translucent sections if due and draws everything but the translucent
     * layer now; the translucent layer is drawn later in {@link #eq$drawTranslucent}.
     */
    @WrapOperation(
            method = "renderCacheBuffer",
            at =
                    @At(
                            value = "INVOKE",
                            target = "Lcom/lowdragmc/lowdraglib2/client/scene/WorldSceneRenderer;"
                                    + "renderTerrain(Ljava/util/Map;)V"))
    private void eq$deferCachedTranslucent(
            WorldSceneRenderer renderer,
            Map<ChunkSectionLayer, List<?>> meshes,
            Operation<Void> original) {
        // A pass without a translucent layer is drawn unchanged.
        if (!meshes.containsKey(ChunkSectionLayer.TRANSLUCENT)) {
            original.call(renderer, meshes);
            return;
        }

        // Rewrites the index buffer of every cached translucent section before any of them is
        // drawn.
        if (this.eq$resort)
            meshes.get(ChunkSectionLayer.TRANSLUCENT).forEach(this::eq$resort);

        // Copying leaves the caller's map intact. The EnumMap copy constructor needs a non-empty
        // map here, and this one holds, since TRANSLUCENT is present.
        Map<ChunkSectionLayer, List<?>> opaque = new EnumMap<>(meshes);
        opaque.remove(ChunkSectionLayer.TRANSLUCENT);

        // Tells eq$drawTranslucent to draw the cached translucent layer later from
        // cachedGpuMeshes.
        this.eq$deferred = true;
        original.call(renderer, opaque);
    }

    /**
     * Keeps an entity that throws while rendering from breaking the frame; it is skipped from
     * then on.
     */
    @WrapOperation(
            method = "submitEntities",
            at =
                    @At(
                            value = "INVOKE",
                            target = "Lnet/minecraft/client/renderer/entity/EntityRenderDispatcher"
                                    + ";submit(Lnet/minecraft/client/renderer/entity/state/"
                                    + "EntityRenderState;Lnet/minecraft/client/renderer/state/"
                                    + "level/CameraRenderState;DDDLcom/mojang/blaze3d/vertex/"
                                    + "PoseStack;Lnet/minecraft/client/renderer/"
                                    + "SubmitNodeCollector;)V"))
    private void eq$guardEntity(
            EntityRenderDispatcher dispatcher,
            EntityRenderState state,
            CameraRenderState camera,
            double x,
            double y,
            double z,
            PoseStack poseStack,
            SubmitNodeCollector collector,
            Operation<Void> original,
            @Local Entity entity) {
        // The failed set is backed by a WeakHashMap, so an entity drops out of it once nothing
        // else references it.
        if (eq$failed.contains(entity))
            return;
        // Captured so the catch can unwind to this exact pose.
        PoseStack.Pose top = poseStack.last();
        try {
            original.call(dispatcher, state, camera, x, y, z, poseStack, collector);
        } catch (RuntimeException e) {
            // Unwind whatever the failed render left pushed.
            while (poseStack.last() != top && !poseStack.isEmpty())
                poseStack.popPose();

            // The entity is marked first, so it is skipped from the next submit on whichever
            // branch follows.
            eq$failed.add(entity);
            // In a non-diorama world the entity is handed to EntityAnimator.freeze with the error.
            // In a diorama the error is only logged, and only for a type not yet in eq$reported.
            if (!(this.world instanceof WorldView.Diorama))
                EntityAnimator.freeze(entity, e);
            else if (eq$reported.add(entity.getType())) {
                // Reported once per entity type.
                Constants.LOGGER.warn(
                        "Stopped drawing {} in the world view, it failed to render",
                        BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()),
                        e);
            }
        }
    }

    // --- Drawing the copy under the frame it's looking at ---

    /**
     * Draws diorama terrain under its own global uniforms, with the camera at the origin, and
     * restores the previous ones afterwards.
     */
    @WrapMethod(method = "renderTerrain")
    private void eq$originTerrain(
            Map<ChunkSectionLayer, ? extends List<?>> meshes, Operation<Void> original) {
        // Only diorama worlds get the origin uniforms; other worlds draw as before.
        if (!(this.world instanceof WorldView.Diorama)) {
            original.call(meshes);
            return;
        }

        // Saved so the surrounding frame's uniforms are back in place after the terrain draw.
        GpuBuffer saved = RenderSystem.getGlobalSettingsUniform();
        // Created once per renderer and closed in releaseResource.
        if (this.eq$originGlobals == null)
            this.eq$originGlobals = new GlobalSettingsUniform();

        Minecraft mc = Minecraft.getInstance();
        // Camera position is Vec3.ZERO, matching the model-view matrix that eq$originModelView
        // gives each section.
        this.eq$originGlobals.update(
                this.viewportWidth,
                this.viewportHeight,
                mc.options.glintStrength().get(),
                this.world.getGameTime(),
                mc.getDeltaTracker(),
                0,
                Vec3.ZERO,
                mc.options.textureFiltering().get() == TextureFilteringMethod.RGSS);

        try {
            // The finally restores the saved uniforms even if drawing throws.
            original.call(meshes);
        } finally {
            if (saved != null)
                RenderSystem.setGlobalSettingsUniform(saved);
        }
    }

    /** Uses the current model-view matrix for each section of a diorama world view. */
    @ModifyArg(
            method = "renderTerrain",
            at =
                    @At(
                            value = "INVOKE",
                            target = "Lnet/minecraft/client/renderer/DynamicUniforms"
                                    + "$ChunkSectionInfo;<init>"
                                    + "(Lorg/joml/Matrix4fc;IIIFII)V"),
            index = 0)
    private Matrix4fc eq$originModelView(Matrix4fc rotation) {
        // For a diorama, each section gets a copy of the current model-view matrix in place of the
        // rotation the caller passed.
        return this.world instanceof WorldView.Diorama
                ? RenderSystem.getModelViewMatrixCopy()
                : rotation;
    }

    @Inject(
            method = "releaseResource",
            at = @At("HEAD"))
    private void eq$releaseOriginGlobals(CallbackInfo ci) {
        // Frees the diorama uniforms along with the renderer's other resources.
        if (this.eq$originGlobals != null) {
            this.eq$originGlobals.close();
            this.eq$originGlobals = null;
        }
    }

    @Inject(
            method = "deleteCacheBuffer",
            at = @At("HEAD"))
    private void eq$releaseSortBuffer(CallbackInfoReturnable<WorldSceneRenderer> cir) {
        // Closes queued uncached meshes and forgets sort states, whose keys are GPU meshes being
        // deleted, before releasing the scratch buffer.
        eq$closePending();
        this.eq$sorts.clear();
        if (this.eq$sortBuffer != null) {
            this.eq$sortBuffer.close();
            this.eq$sortBuffer = null;
        }
    }

    @WrapOperation(
            method = "renderUncachedWorld",
            at =
                    @At(
                            value = "INVOKE",
                            target = "Lcom/lowdragmc/lowdraglib2/client/scene/WorldSceneRenderer;"
                                    + "renderTerrain(Ljava/util/Map;)V"))
    private void eq$deferUncachedTranslucent(
            WorldSceneRenderer renderer,
            Map<ChunkSectionLayer, List<?>> meshes,
            Operation<Void> original) {
        // Removes the translucent layer from the caller's own map and queues it, so only the
        // remaining layers draw now.
        List<?> translucent = meshes.remove(ChunkSectionLayer.TRANSLUCENT);
        if (translucent != null)
            this.eq$pending.addAll(translucent);
        original.call(renderer, meshes);
    }

    /**
     * Draws the deferred translucent layer, cached and uncached, then closes the pending uncached
     * meshes.
     */
    @Inject(
            method = "drawScene",
            at =
                    @At(
                            value = "FIELD",
                            target = "Lcom/lowdragmc/lowdraglib2/client/scene/"
                                    + "WorldSceneRenderer;afterTranslucentDispatch:"
                                    + "Lcom/lowdragmc/lowdraglib2/client/scene/"
                                    + "SceneRenderHook;",
                            opcode = Opcodes.GETFIELD,
                            ordinal = 0))
    private void eq$drawTranslucent(CallbackInfo ci) {
        // The cached translucent layer is drawn only if this frame deferred it and GPU meshes
        // still exist.
        if (this.eq$deferred && this.cachedGpuMeshes != null) {
            List<?> translucent = this.cachedGpuMeshes.get(ChunkSectionLayer.TRANSLUCENT);
            if (translucent != null)
                this.renderTerrain(Map.of(ChunkSectionLayer.TRANSLUCENT, translucent));
        }
        // Cleared on every call, so a deferral never carries into another drawScene.
        this.eq$deferred = false;

        if (!this.eq$pending.isEmpty()) {
            try {
                // The pending list is copied because eq$closePending empties it. The finally
                // closes the meshes even if drawing throws.
                this.renderTerrain(Map.of(ChunkSectionLayer.TRANSLUCENT, List.copyOf(this.eq$pending)));
            } finally {
                eq$closePending();
            }
        }
    }

    @Unique
    private void eq$resort(Object section) {
        // Sections with no sort state, no index buffer, a closed buffer, or no scratch buffer keep
        // their current order.
        MeshData.SortState state = this.eq$sorts.get(section);
        SectionGpuMeshAccessor mesh = (SectionGpuMeshAccessor) section;
        GpuBuffer indices = mesh.eq$indexBuffer();
        if (state == null
                || indices == null
                || indices.isClosed()
                || this.eq$sortBuffer == null) {
            return;
        }

        // Builds a new index order with the eye taken relative to the section's origin.
        ByteBufferBuilder.Result order =
                state.buildSortedIndexBuffer(
                        this.eq$sortBuffer,
                        eq$sorting(mesh.eq$originX(), mesh.eq$originY(), mesh.eq$originZ()));
        if (order == null)
            return;

        // Only write an order that exactly fills the section's index buffer.
        try (order) {
            ByteBuffer data = order.byteBuffer();
            if (data.remaining() != indices.size())
                return;
            // Overwrites the whole index buffer through a new command encoder; the
            // try-with-resources then frees the built order.
            RenderSystem.getDevice()
                    .createCommandEncoder()
                    .writeToBuffer(indices.slice(), data);
        }
    }

    @Unique
    private void eq$closePending() {
        // If a close throws, the error is rethrown as IllegalStateException and the list is not
        // cleared.
        eq$close(this.eq$pending);
        this.eq$pending.clear();
    }

    @Unique
    private static void eq$close(List<?> meshes) {
        // Every element must be AutoCloseable, or the cast throws ClassCastException.
        for (Object mesh : meshes) {
            try {
                ((AutoCloseable) mesh).close();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // --- Deciding when to sort ---

    /**
     * Whether the eye moved more than a block or the view direction turned noticeably since the
     * last sort.
     */
    @Unique
    private boolean eq$viewMoved() {
        // Resorts when the squared eye distance is above 1 (more than one block), or the direction
        // dot is below 0.996 (about 5 degrees). For example, a move from (0,0,0) to (0.8,0.8,0)
        // gives 1.28 and triggers a resort.
        return this.eq$sortedEye.distanceSquared(this.eyePos) > 1
                || this.eq$sortedDir
                                .dot(new Vector3f(this.lookAt).sub(this.eyePos).normalize())
                        < 0.996f;
    }

    @Unique
    private VertexSorting eq$sorting(int originX, int originY, int originZ) {
        // Converts the eye into the section's local frame; eye (10,5,3) with origin (16,0,0) gives
        // (-6,5,3).
        float x = this.eq$sortedEye.x - originX;
        float y = this.eq$sortedEye.y - originY;
        float z = this.eq$sortedEye.z - originZ;
        // Perspective sorts by distance from the eye; orthographic by depth along the view
        // direction.
        if (!this.ortho)
            return VertexSorting.byDistance(x, y, z);

        // For orthographic views, each vertex's key is its offset from the eye projected on the
        // view direction. With direction (0,0,1) and the eye at the origin, vertex (3,4,10) gets
        // key 10 whatever its x and y.
        float dx = this.eq$sortedDir.x;
        float dy = this.eq$sortedDir.y;
        float dz = this.eq$sortedDir.z;
        return VertexSorting.byDistance(
                v -> (v.x - x) * dx + (v.y - y) * dy + (v.z - z) * dz);
    }
}
