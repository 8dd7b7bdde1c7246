package dev.pellatec.embersquesting.mixin;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.lowdragmc.lowdraglib2.client.scene.WorldSceneRenderer;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.client.content.EntityAnimator;
import dev.pellatec.embersquesting.client.world.WorldMesher;
import dev.pellatec.embersquesting.client.world.WorldView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SectionBufferBuilderPack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Changes to LDLib's {@link WorldSceneRenderer} for the quest world view.
 *
 * <p><b>Translucency.</b> The moving block translucent layer is pulled out of the main dispatch and
 * drawn after it, with its quads sorted against the camera.</p>
 *
 * <p><b>Meshing.</b> A diorama view meshes off the render thread instead, on a {@link WorldMesher}
 * snapshot. A view with draw hooks keeps the original path.</p>
 *
 * <p><b>Guards.</b> Block entities and entities that throw while rendering are skipped so the frame
 * carries on.</p>
 */
@Mixin(value = WorldSceneRenderer.class, remap = false)
public abstract class WorldSceneRendererMixin {

    @Shadow
    @Final
    public Level world;

    @Shadow
    protected boolean ortho;

    @Shadow
    @Nullable
    protected Map<ChunkSectionLayer, List<MeshData>> cachedMeshes;

    @Shadow
    @Nullable
    protected SectionBufferBuilderPack cacheBuilders;

    @Shadow
    protected Set<BlockPos> blockEntities;

    @Shadow
    protected int maxProgress;

    @Shadow
    @Final
    public Map<Collection<BlockPos>, WorldSceneRenderer.RenderedBlocksEntry> renderedBlocksMap;

    @Shadow
    private Set<BlockPos> blocked;

    @Shadow
    protected AtomicReference cacheState;

    @Unique
    @Nullable
    private WorldMesher.Pending eq$mesh;

    /** Set when an async mesh fails, every later {@code renderCacheBuffer} falls through to LDLib's. */
    @Unique
    private boolean eq$meshBroken;

    @Shadow
    private Vector3f eyePos;

    @Shadow
    private Vector3f lookAt;

    /** True from the capture of a cached frame until its moving block layer is drawn after the dispatch. */
    @Unique
    private boolean eq$deferred;

    /** Moving block meshes from the uncached pipeline, drawn after the dispatch. */
    @Unique
    private java.util.List<com.mojang.blaze3d.vertex.MeshData> eq$pending;

    /** Sort result for a cached translucent mesh, keyed on the mesh, reused until the view moves. */
    @Unique
    private java.util.Map<com.mojang.blaze3d.vertex.MeshData,
            com.mojang.blaze3d.vertex.MeshData.SortState> eq$sorts;

    /** Scratch the sort state is built and re-permuted into. */
    @Unique
    @Nullable
    private com.mojang.blaze3d.vertex.ByteBufferBuilder eq$sortBuffer;

    /** The camera the kept orderings were sorted for, and the direction that decides ortho order. */
    @Unique
    private org.joml.Vector3f eq$sortedEye;

    @Unique
    private org.joml.Vector3f eq$sortedDir;

    /** Frames since the last re-sort, so the cost lands every few frames instead of every frame. */
    @Unique
    private int eq$framesSinceSort;

    /** Recomputed in {@code drawWorld}, read when this renderer's meshes are drawn. */
    @Unique
    private boolean eq$resort;

    /** Entities that have thrown once while rendering; they are skipped from then on. */
    @Unique
    private static final java.util.Set<net.minecraft.world.entity.Entity> eq$failed =
            java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    /** One log line per entity type. */
    @Unique
    private static final java.util.Set<net.minecraft.world.entity.EntityType<?>> eq$reported =
            new java.util.HashSet<>();

    @Shadow
    private void drawCachedMesh(RenderType renderType, MeshData cachedMesh) {
    }

    @Shadow
    private void startSyncCompile(SectionBufferBuilderPack compileBuilders) {
    }

    @Inject(method = "<init>", at = @At("RETURN"))
    private void eq$init(net.minecraft.world.level.Level level, org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        this.eq$pending = new java.util.ArrayList<>();
        this.eq$sorts = new java.util.WeakHashMap<>();
        this.eq$sortedEye = new org.joml.Vector3f();
        this.eq$sortedDir = new org.joml.Vector3f();
        // start primed so the first frame with translucent geometry sorts it before it is ever drawn
        this.eq$framesSinceSort = 4;
    }

    /**
     * Skips the depth-buffer read for a diorama view and returns null, which makes {@code eq$skipTrace}
     * return null as well; {@code render} already tolerates a missing hit. Every other scene renderer
     * is left undisturbed.
     */
    @WrapOperation(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;FFFFIILnet/minecraft/client/renderer/RenderBuffers;)V",
            at = @At(value = "INVOKE", target = "Lcom/lowdragmc/lowdraglib2/client/scene/WorldSceneRenderer;unProject(II)Lorg/joml/Vector3f;"))
    private Vector3f eq$skipDepthRead(WorldSceneRenderer self, int mouseX, int mouseY, Operation<Vector3f> original) {
        // Only a diorama view skips the read. Every other world goes through LDLib's unProject.
        return this.world instanceof WorldView.Diorama ? null : original.call(self, mouseX, mouseY);
    }

    /** Without a hit position there is nothing to trace, so return null, which {@code render} already tolerates. */
    @WrapOperation(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;FFFFIILnet/minecraft/client/renderer/RenderBuffers;)V",
            at = @At(value = "INVOKE", target = "Lcom/lowdragmc/lowdraglib2/client/scene/WorldSceneRenderer;rayTrace(Lorg/joml/Vector3f;)Lnet/minecraft/world/phys/BlockHitResult;"))
    @org.jetbrains.annotations.Nullable
    private BlockHitResult eq$skipTrace(WorldSceneRenderer self, Vector3f hit, Operation<BlockHitResult> original) {
        // A null hit comes from eq$skipDepthRead or from unProject itself, and either way it
        // yields no trace.
        return hit == null ? null : original.call(self, hit);
    }

    /**
     * LDLib compiles the scene meshes synchronously on the render thread. For a diorama view the block
     * meshes are produced on a {@link WorldMesher} thread from a scene snapshot instead, and the render
     * thread only publishes the finished result through {@code eq$publishMesh}.
     *
     * <p>A view that carries draw hooks, or one whose async mesh has failed before, is left on LDLib's
     * own compile.</p>
     */
    @WrapOperation(method = "renderCacheBuffer",
            at = @At(value = "INVOKE", target = "Lcom/lowdragmc/lowdraglib2/client/scene/WorldSceneRenderer;startSyncCompile(Lnet/minecraft/client/renderer/SectionBufferBuilderPack;)V"))
    private void eq$meshOffThread(WorldSceneRenderer self, SectionBufferBuilderPack builders, Operation<Void> original) {
        if (this.eq$meshBroken || !(this.world instanceof WorldView.Diorama)
                || this.renderedBlocksMap.values().stream().anyMatch(e -> e.hook() != null)) {
            original.call(self, builders);
            return;
        }
        // Any mesh still in flight is discarded first, so at most one async mesh exists per
        // renderer.
        this.eq$cancelMesh();
        var blocks = this.renderedBlocksMap.values().stream()
                .map(WorldSceneRenderer.RenderedBlocksEntry::snapshot)
                .toList();
        // The blocked set is copied so that later changes on the render thread do not reach the
        // mesher. A null set is passed as empty.
        this.eq$mesh = WorldMesher.start((WorldView.Diorama) this.world, blocks,
                this.blocked == null ? Set.of() : Set.copyOf(this.blocked), this.eyePos);
        // The state is set to COMPILING here, and eq$publishMesh moves it to COMPILED.
        this.eq$setState("COMPILING");
    }

    /**
     * Publishes a finished off-thread mesh in place of LDLib's cached meshes: the old meshes and pack are
     * freed, the block entities are taken from the mesh, the cache is moved to COMPILED and
     * {@code maxProgress} set to {@code -1}. If meshing failed, this view falls back to the synchronous
     * compile from then on.
     */
    @Inject(method = "renderCacheBuffer",
            at = @At(value = "FIELD",
                    target = "Lcom/lowdragmc/lowdraglib2/client/scene/WorldSceneRenderer;cachedMeshes:Ljava/util/Map;",
                    opcode = Opcodes.GETFIELD, ordinal = 0))
    private void eq$publishMesh(Minecraft mc, CallbackInfo ci) {
        // The render thread never waits on the mesher. It only publishes once the result is
        // complete, and until then it keeps drawing the previous cache.
        if (this.eq$mesh == null || !this.eq$mesh.isDone()) {
            return;
        }
        var pending = this.eq$mesh;
        // The pending handle is cleared before take, so a failed or empty result is never taken
        // twice.
        this.eq$mesh = null;
        try {
            WorldMesher.Mesh mesh = pending.take();
            // An empty result leaves the current cache and state untouched.
            if (mesh == null) {
                return;
            }
            // a layer may hold several meshes, each one is kept
            var compiled = new EnumMap<ChunkSectionLayer, List<MeshData>>(ChunkSectionLayer.class);
            mesh.layers.forEach((layer, data) -> compiled.computeIfAbsent(layer, l -> new ArrayList<>()).add(data));

            // The new meshes and pack are installed before the old ones are closed, so the fields
            // never point at freed data.
            var old = this.cachedMeshes;
            var oldPack = this.cacheBuilders;
            this.cachedMeshes = compiled;
            this.cacheBuilders = mesh.pack;
            this.blockEntities = mesh.tiles;
            this.eq$setState("COMPILED");
            this.maxProgress = -1;

            if (old != null) {
                old.values().forEach(list -> list.forEach(com.mojang.blaze3d.vertex.MeshData::close));
            }
            if (oldPack != null) {
                oldPack.close();
            }
        } catch (InterruptedException | ExecutionException | RuntimeException e) {
            // Once this is set, eq$meshOffThread sends every later compile of this renderer to
            // LDLib's synchronous path.
            this.eq$meshBroken = true;
            Constants.LOGGER.warn("Could not mesh the world view off the render thread, compiling it on the render thread instead",
                    e);
            // The rebuild can only start when a builder pack is present. Otherwise the cache stays
            // as it is until the next compile.
            if (this.cacheBuilders != null) {
                this.startSyncCompile(this.cacheBuilders);
            }
        }
    }

    @Inject(method = "cancelCompile", at = @At("HEAD"))
    private void eq$cancelMesh(CallbackInfo ci) {
        this.eq$cancelMesh();
    }

    @Unique
    private void eq$cancelMesh() {
        if (this.eq$mesh != null) {
            this.eq$mesh.discard();
            this.eq$mesh = null;
        }
    }

    /** LDLib's cache state enum is not accessible here, so its constant is looked up by name. */
    @Unique
    private void eq$setState(String name) {
        // This requires cacheState to already hold a constant of LDLib's enum, because its class
        // is used to resolve the name. An unknown name makes Enum.valueOf throw.
        Enum<?> current = (Enum<?>) this.cacheState.get();
        @SuppressWarnings({"unchecked", "rawtypes"})
        Enum value = Enum.valueOf((Class) current.getDeclaringClass(), name);
        this.cacheState.set(value);
    }

    /** While the game is paused, the world is drawn at {@code EntityClock}'s partial tick instead. */
    @WrapOperation(method = "drawWorld",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/DeltaTracker;getGameTimeDeltaPartialTick(Z)F"))
    private float eq$pausedPartial(net.minecraft.client.DeltaTracker tracker, boolean ignoreFrozen, Operation<Float> original) {
        return Minecraft.getInstance().isPaused()
                ? dev.pellatec.embersquesting.client.content.EntityClock.partial()
                : original.call(tracker, ignoreFrozen);
    }

    /**
     * Resets the per-frame translucency state, releases meshes still held from the frame before, and
     * decides whether this frame re-sorts the translucent meshes.
     */
    @Inject(method = "drawWorld", at = @At("HEAD"))
    private void eq$beginFrame(net.minecraft.client.renderer.RenderBuffers buffers,
                               org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        this.eq$deferred = false;
        // Meshes drawn last frame were already removed in eq$drawTranslucent. Only ones that were
        // held back but never drawn remain here to be closed.
        this.eq$closePending();
        // the kept orderings are only valid while the view holds still, and only sometimes does anything
        // need sorting at all, so neither the comparison nor the sort runs every frame
        this.eq$resort = ++this.eq$framesSinceSort >= 4 && this.eq$viewMoved();
        if (this.eq$resort) {
            this.eq$framesSinceSort = 0;
            this.eq$sortedEye.set(this.eyePos);
            // The direction is stored normalized so that eq$viewMoved and the orthographic key can
            // use plain dot products.
            this.eq$sortedDir.set(this.lookAt).sub(this.eyePos).normalize();
        }
    }

    /** Holds back the cached moving block translucent layer; {@code eq$drawTranslucent} draws it after the dispatch. */
    @WrapWithCondition(method = "renderCacheBuffer",
            at = @At(value = "INVOKE", target = "Lcom/lowdragmc/lowdraglib2/client/scene/WorldSceneRenderer;drawCachedMesh(Lnet/minecraft/client/renderer/rendertype/RenderType;Lcom/mojang/blaze3d/vertex/MeshData;)V"))
    private boolean eq$deferCachedTranslucent(WorldSceneRenderer renderer, RenderType type, MeshData mesh) {
        // The render type is compared by instance, so only this exact layer is deferred.
        if (type != net.minecraft.client.renderer.rendertype.RenderTypes.translucentMovingBlock()) {
            return true;
        }
        // This flag is what later tells eq$drawTranslucent to draw the whole cached translucent
        // layer.
        this.eq$deferred = true;
        return false;
    }

    /** Holds back moving block translucent meshes of the uncached pipeline; they are drawn after the dispatch. */
    @WrapWithCondition(method = "lambda$renderUncachedWorld$0",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/rendertype/RenderType;draw(Lcom/mojang/blaze3d/vertex/MeshData;)V"),
            require = 0)
    private boolean eq$deferUncachedTranslucent(RenderType type, MeshData mesh) {
        if (type != net.minecraft.client.renderer.rendertype.RenderTypes.translucentMovingBlock()) {
            return true;
        }
        // Ownership of the mesh passes to eq$pending. It is closed either after drawing or in
        // eq$closePending.
        this.eq$pending.add(mesh);
        return false;
    }

    /**
     * A block entity that throws must not end the frame. Its type is marked failed and skipped from then
     * on, and the frame carries on.
     */
    @WrapOperation(method = "lambda$submitBlockEntities$0",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/blockentity/BlockEntityRenderDispatcher;tryExtractRenderState(Lnet/minecraft/world/level/block/entity/BlockEntity;FLnet/minecraft/client/renderer/feature/ModelFeatureRenderer$CrumblingOverlay;Lnet/minecraft/client/renderer/culling/Frustum;)Lnet/minecraft/client/renderer/blockentity/state/BlockEntityRenderState;"),
            require = 0)
    @Nullable
    private net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState eq$guardExtract(
            net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher dispatcher,
            net.minecraft.world.level.block.entity.BlockEntity entity, float partialTicks,
            @Nullable net.minecraft.client.renderer.feature.ModelFeatureRenderer.CrumblingOverlay crumbling,
            @Nullable net.minecraft.client.renderer.culling.Frustum frustum,
            Operation<net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState> original) {
        // A type that has already failed is skipped without calling the dispatcher again.
        if (dev.pellatec.embersquesting.client.world.WorldMachines.failed(entity.getType())) {
            return null;
        }
        try {
            return original.call(dispatcher, entity, partialTicks, crumbling, frustum);
        } catch (LinkageError | RuntimeException e) {
            dev.pellatec.embersquesting.client.world.WorldMachines.fail(
                    entity.getType(), dev.pellatec.embersquesting.client.world.WorldMachines.id(entity.getType()),
                    "render", e);
            // A null state makes the caller treat this block entity as having nothing to draw for
            // this frame.
            return null;
        }
    }

    /** Same contract as {@code eq$guardExtract}. A throw can leave poses pushed, so the stack is popped back. */
    @WrapOperation(method = "lambda$submitBlockEntities$0",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/blockentity/BlockEntityRenderDispatcher;submit(Lnet/minecraft/client/renderer/blockentity/state/BlockEntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V"),
            require = 0)
    private void eq$guardSubmit(net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher dispatcher,
            net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState state,
            com.mojang.blaze3d.vertex.PoseStack poseStack,
            net.minecraft.client.renderer.SubmitNodeCollector collector,
            net.minecraft.client.renderer.state.level.CameraRenderState camera,
            Operation<Void> original) {
        var top = poseStack.last();
        try {
            original.call(dispatcher, state, poseStack, collector, camera);
        } catch (LinkageError | RuntimeException e) {
            // Poses are popped until the top matches the one held before the call. The empty check
            // keeps the stack's base entry.
            while (poseStack.last() != top && !poseStack.isEmpty()) {
                poseStack.popPose();
            }
            dev.pellatec.embersquesting.client.world.WorldMachines.fail(
                    state.blockEntityType,
                    dev.pellatec.embersquesting.client.world.WorldMachines.id(state.blockEntityType),
                    "render", e);
        }
    }

    /** Draws the held-back translucent meshes right before LDLib reads its after-translucent hook. */
    @Inject(method = "drawWorld",
            at = @At(value = "FIELD",
                    target = "Lcom/lowdragmc/lowdraglib2/client/scene/WorldSceneRenderer;afterTranslucentDispatch:Lcom/lowdragmc/lowdraglib2/client/scene/SceneRenderHook;",
                    opcode = Opcodes.GETFIELD, ordinal = 0))
    private void eq$drawTranslucent(net.minecraft.client.renderer.RenderBuffers buffers,
                                    org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        if (this.eq$deferred && this.cachedMeshes != null) {
            // Every mesh of the translucent layer is drawn here. Each drawCachedMesh call passes
            // through eq$sortTranslucent first, so the sort is applied.
            var meshes = this.cachedMeshes.getOrDefault(ChunkSectionLayer.TRANSLUCENT, List.of());
            for (var mesh : meshes) {
                this.drawCachedMesh(net.minecraft.client.renderer.rendertype.RenderTypes.translucentMovingBlock(), mesh);
            }
        }
        // This is reset even when there is no cache, so a stale flag cannot draw meshes in a later
        // frame.
        this.eq$deferred = false;
        while (!this.eq$pending.isEmpty()) {
            // Meshes are removed one at a time, so a mesh that is already drawn is never closed
            // again by eq$closePending.
            net.minecraft.client.renderer.rendertype.RenderTypes.translucentMovingBlock().draw(this.eq$pending.removeFirst());
        }
    }

    /**
     * Sorts one translucent mesh's indices in place. The sort state is kept per mesh, and the indices
     * are only rebuilt from it on the first draw or when the view has moved.
     */
    @Inject(method = "drawCachedMesh", at = @At("HEAD"))
    private void eq$sortTranslucent(RenderType type, MeshData mesh, org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        var indexBuffer = mesh.indexBuffer();
        if (type != net.minecraft.client.renderer.rendertype.RenderTypes.translucentMovingBlock() || indexBuffer == null) {
            return;
        }
        // The cached state is reused for as long as the view stays within the thresholds. Only a
        // re-sort frame rebuilds the indices from it.
        var state = this.eq$sorts.get(mesh);
        if (state != null && !this.eq$resort) {
            return;
        }
        if (this.eq$sortBuffer == null) {
            // This is created on first use and shared by every translucent mesh of this renderer
            // until deleteCacheBuffer closes it.
            this.eq$sortBuffer = new com.mojang.blaze3d.vertex.ByteBufferBuilder(4096);
        }
        if (state == null) {
            // the sort state is taken from a throwaway copy of the vertices, so the live mesh is left
            // untouched
            var vertices = mesh.vertexBuffer();
            int vertexBytes = vertices.remaining();
            // The scratch copy is exactly the size of the vertex data. The probe mesh built from
            // it is closed with the try block, so the copy never outlives this call.
            try (var scratch = com.mojang.blaze3d.vertex.ByteBufferBuilder.exactlySized(vertexBytes)) {
                org.lwjgl.system.MemoryUtil.memCopy(
                        org.lwjgl.system.MemoryUtil.memAddress(vertices),
                        scratch.reserve(vertexBytes), vertexBytes);
                try (var probe = new com.mojang.blaze3d.vertex.MeshData(scratch.build(), mesh.drawState())) {
                    state = probe.sortQuads(this.eq$sortBuffer, this.eq$sorting());
                }
            }
            // If sortQuads produces no state, nothing is cached and the mesh is drawn in its
            // existing order. The next call tries again.
            if (state == null) {
                return;
            }
            this.eq$sorts.put(mesh, state);
        }
        // the state numbers the quads in this mesh's order, so its sorted indices apply to it as-is
        var result = state.buildSortedIndexBuffer(this.eq$sortBuffer, this.eq$sorting());
        if (result == null) {
            return;
        }
        // copied over the mesh's own index buffer in place, only when the sizes agree
        try (result) {
            var sorted = result.byteBuffer();
            // When the lengths differ, the indices are left as they were rather than writing past
            // or short of the mesh's buffer.
            if (sorted.remaining() == indexBuffer.remaining()) {
                org.lwjgl.system.MemoryUtil.memCopy(
                        org.lwjgl.system.MemoryUtil.memAddress(sorted),
                        org.lwjgl.system.MemoryUtil.memAddress(indexBuffer),
                        indexBuffer.remaining());
            }
        }
    }

    /**
     * The view has moved when the eye is more than a block from where the last sort was made, or the
     * look direction has turned by more than about five degrees.
     */
    @Unique
    private boolean eq$viewMoved() {
        // Squared distance over 1.0 means the eye is more than one block away. A dot product of
        // 0.996 between unit vectors is about cos 5°. Before the first sort, eq$sortedDir is the
        // zero vector, so the dot is 0 and the view always counts as moved.
        return this.eq$sortedEye.distanceSquared(this.eyePos) > 1.0F
                || this.eq$sortedDir.dot(new org.joml.Vector3f(this.lookAt).sub(this.eyePos).normalize()) < 0.996F;
    }

    /** Sorts by distance from the sorted eye, or along the view direction for an orthographic view. */
    @Unique
    private VertexSorting eq$sorting() {
        float ex = this.eq$sortedEye.x, ey = this.eq$sortedEye.y, ez = this.eq$sortedEye.z;
        if (!this.ortho) {
            return VertexSorting.byDistance(ex, ey, ez);
        }
        // in an orthographic projection depth is the distance along the view direction, not from the eye
        float dx = this.eq$sortedDir.x, dy = this.eq$sortedDir.y, dz = this.eq$sortedDir.z;
        // The key is the projection of (vertex - eye) onto the view direction. For example, with
        // the direction (0,0,1) and the eye at z=2, a vertex at z=5 sorts at depth 3.
        return VertexSorting.byDistance(v -> (v.x - ex) * dx + (v.y - ey) * dy + (v.z - ez) * dz);
    }

    /** Closes and drops any held-back uncached meshes. */
    @Unique
    private void eq$closePending() {
        this.eq$pending.forEach(com.mojang.blaze3d.vertex.MeshData::close);
        this.eq$pending.clear();
    }

    @Inject(method = "deleteCacheBuffer", at = @At("HEAD"))
    private void eq$releaseSortBuffer(org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<WorldSceneRenderer> cir) {
        this.eq$closePending();
        // The kept sort states belong to meshes that are being deleted, so they are dropped along
        // with the scratch buffer.
        this.eq$sorts.clear();
        if (this.eq$sortBuffer != null) {
            this.eq$sortBuffer.close();
            this.eq$sortBuffer = null;
        }
    }

    @WrapOperation(method = "submitEntities",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/entity/EntityRenderDispatcher;submit(Lnet/minecraft/client/renderer/entity/state/EntityRenderState;Lnet/minecraft/client/renderer/state/level/CameraRenderState;DDDLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;)V"))
    private void eq$guardEntity(EntityRenderDispatcher dispatcher, EntityRenderState state, CameraRenderState camera,
                                double x, double y, double z, PoseStack poseStack, SubmitNodeCollector collector,
                                Operation<Void> original, @Local net.minecraft.world.entity.Entity entity) {
        // Entries are held weakly, so a failed entity that is unloaded drops out of the set.
        if (eq$failed.contains(entity)) {
            return;
        }
        var top = poseStack.last();
        try {
            original.call(dispatcher, state, camera, x, y, z, poseStack, collector);
        } catch (RuntimeException ex) {
            // a render that threw may have left poses pushed, so the stack is given back to where it was
            while (poseStack.last() != top && !poseStack.isEmpty()) {
                poseStack.popPose();
            }
            eq$failed.add(entity);
            // Outside a diorama the entity is frozen by EntityAnimator. In a diorama it is only
            // logged, once per entity type for the life of the game.
            if (!(this.world instanceof WorldView.Diorama)) {
                EntityAnimator.freeze(entity, ex);
            } else if (eq$reported.add(entity.getType())) {
                Constants.LOGGER.warn("Stopped drawing {} in the world view, it failed to render",
                        net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()), ex);
            }
        }
    }
}
