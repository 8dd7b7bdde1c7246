package dev.pellatec.embersquesting.mixin;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.lowdragmc.lowdraglib2.client.scene.WorldSceneRenderer;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.client.content.EntityAnimator;
import dev.pellatec.embersquesting.client.content.EntityClock;
import dev.pellatec.embersquesting.client.world.WorldView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import org.lwjgl.system.MemoryUtil;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Draws the scene's translucent blocks in their own pass, sorted back to front for the current view, keeps entities
 * animating on the paused clock while the game is paused, and stops drawing entities that fail to render.
 */
@Mixin(value = WorldSceneRenderer.class, remap = false)
public abstract class WorldSceneRendererMixin {
	@Shadow
	@Final
	public Level world;

	@Shadow
	private Vector3f eyePos;

	@Shadow
	private Vector3f lookAt;

	@Shadow
	protected boolean ortho;

	@Shadow
	@Nullable
	protected Map<ChunkSectionLayer, List<MeshData>> cachedMeshes;

	/** Whether cached translucent meshes were held back this frame to draw in the translucent pass. */
	@Unique
	private boolean eq$deferred;

	/** Uncached translucent meshes waiting for the translucent pass. */
	@Unique
	private List<MeshData> eq$pending;

	/** The sort state of each cached mesh, so later resorts need not read its vertices again. */
	@Unique
	private Map<MeshData, MeshData.SortState> eq$sorts;

	/** Scratch buffer that sorted indices are written into. */
	@Unique
	@Nullable
	private ByteBufferBuilder eq$sortBuffer;

	/** The eye position the current sort order was made for. */
	@Unique
	private Vector3f eq$sortedEye;

	/** The view direction the current sort order was made for. */
	@Unique
	private Vector3f eq$sortedDir;

	@Unique
	private int eq$framesSinceSort;

	/** Whether the view has moved far enough this frame for the translucent meshes to be sorted again. */
	@Unique
	private boolean eq$resort;

	/** Entities that have failed to render, held weakly so they can still be collected. */
	@Unique
	private static final Set<Entity> eq$failed = Collections.newSetFromMap(new WeakHashMap<>());

	/** Entity types already logged, so each is reported once. */
	@Unique
	private static final Set<EntityType<?>> eq$reported = new HashSet<>();

	@Shadow
	private void drawCachedMesh(RenderType renderType, MeshData cachedMesh) {}

	/**
	 * All state is set up per renderer here, since each scene renderer keeps its own sort state.
	 */
	@Inject(method = "<init>", at = @At("RETURN"))
	private void eq$init(Level level, CallbackInfo ci) {
		this.eq$pending = new ArrayList<>();
		this.eq$sorts = new WeakHashMap<>();
		this.eq$sortedEye = new Vector3f();
		this.eq$sortedDir = new Vector3f();
		// Starts at the threshold so the first frame may sort at once without waiting four frames.
		this.eq$framesSinceSort = 4;
	}

	@WrapOperation(method = "drawWorld", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/DeltaTracker;getGameTimeDeltaPartialTick(Z)F"))
	private float eq$pausedPartial(DeltaTracker tracker, boolean ignoreFrozen, Operation<Float> original) {
		// While paused, entities use the paused clock's partial tick so their animation keeps
		// moving.
		return Minecraft.getInstance().isPaused() ? EntityClock.partial() : original.call(tracker, ignoreFrozen);
	}

	@Inject(method = "drawWorld", at = @At("HEAD"))
	private void eq$beginFrame(RenderBuffers buffers, CallbackInfo ci) {
		this.eq$deferred = false;
		// Uncached meshes left over from a frame that never reached the translucent pass are
		// closed rather than leaked.
		this.eq$closePending();
		// Resorts at most once every four frames, and only if the view has moved; the counter
		// keeps counting while the view is still.
		this.eq$resort = ++this.eq$framesSinceSort >= 4 && this.eq$viewMoved();
		if (this.eq$resort) {
			this.eq$framesSinceSort = 0;
			this.eq$sortedEye.set(this.eyePos);
			// Stores the view direction as a unit vector so the dot product in the movement check
			// is a cosine.
			this.eq$sortedDir.set(this.lookAt).sub(this.eyePos).normalize();
		}
	}

	@WrapWithCondition(method = "renderCacheBuffer",
			at = @At(value = "INVOKE", target = "Lcom/lowdragmc/lowdraglib2/client/scene/WorldSceneRenderer;drawCachedMesh(Lnet/minecraft/client/renderer/rendertype/RenderType;Lcom/mojang/blaze3d/vertex/MeshData;)V"))
	private boolean eq$deferCachedTranslucent(WorldSceneRenderer renderer, RenderType type, MeshData mesh) {
		// Identity check: only the translucent moving-block type is held back; all other layers
		// draw as usual.
		if (type != RenderTypes.translucentMovingBlock()) return true;
		// Just flags the layer; the translucent pass reads the meshes from the cache again instead
		// of keeping them here.
		this.eq$deferred = true;
		return false;
	}

	/** Holds back translucent meshes drawn by the uncached path so they are drawn in the translucent pass. */
	@WrapWithCondition(method = "lambda$renderUncachedWorld$0",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/rendertype/RenderType;draw(Lcom/mojang/blaze3d/vertex/MeshData;)V"),
			require = 0)
	private boolean eq$deferUncachedTranslucent(RenderType type, MeshData mesh) {
		if (type != RenderTypes.translucentMovingBlock()) return true;
		this.eq$pending.add(mesh);
		return false;
	}

	@Inject(method = "drawWorld",
			at = @At(value = "FIELD", target = "Lcom/lowdragmc/lowdraglib2/client/scene/WorldSceneRenderer;afterTranslucentDispatch:Lcom/lowdragmc/lowdraglib2/client/scene/SceneRenderHook;", opcode = Opcodes.GETFIELD, ordinal = 0))
	private void eq$drawTranslucent(RenderBuffers buffers, CallbackInfo ci) {
		// Runs at the first read of afterTranslucentDispatch, so deferred meshes draw just before
		// the translucent hook.
		if (this.eq$deferred && this.cachedMeshes != null) {
			for (MeshData mesh : this.cachedMeshes.getOrDefault(ChunkSectionLayer.TRANSLUCENT, List.of()))
				this.drawCachedMesh(RenderTypes.translucentMovingBlock(), mesh);
		}
		this.eq$deferred = false;
		// Each pending mesh is removed before it is drawn, so a draw that throws cannot leave it
		// to be drawn again.
		while (!this.eq$pending.isEmpty()) {
			RenderTypes.translucentMovingBlock().draw(this.eq$pending.removeFirst());
		}
	}

	@Inject(method = "drawCachedMesh", at = @At("HEAD"))
	private void eq$sortTranslucent(RenderType type, MeshData mesh, CallbackInfo ci) {
		// Meshes with no index buffer cannot be reordered and are drawn as they are.
		ByteBuffer indices = mesh.indexBuffer();
		if (type != RenderTypes.translucentMovingBlock() || indices == null) return;
		MeshData.SortState state = this.eq$sorts.get(mesh);
		// A cached sort state is reused without resorting until the view has moved enough.
		if (state != null && !this.eq$resort) return;
		if (this.eq$sortBuffer == null) this.eq$sortBuffer = new ByteBufferBuilder(4096);
		if (state == null) {
			ByteBuffer vertices = mesh.vertexBuffer();
			int size = vertices.remaining();
			// Sorting reads from a copy of the vertices, because MeshData closes its buffer and
			// the cached mesh must keep its own.
			try (ByteBufferBuilder copy = ByteBufferBuilder.exactlySized(size)) {
				MemoryUtil.memCopy(MemoryUtil.memAddress(vertices), copy.reserve(size), size);
				try (MeshData temp = new MeshData(copy.build(), mesh.drawState())) {
					state = temp.sortQuads(this.eq$sortBuffer, this.eq$sorting());
				}
			}
			// No state means the mesh could not be sorted; it is drawn unsorted and tried again
			// next time.
			if (state == null) return;
			this.eq$sorts.put(mesh, state);
		}
		ByteBufferBuilder.Result sorted = state.buildSortedIndexBuffer(this.eq$sortBuffer, this.eq$sorting());
		if (sorted == null) return;
		try (sorted) {
			ByteBuffer order = sorted.byteBuffer();
			// New indices overwrite the mesh's index buffer in place, and only when the sizes
			// match exactly, so the copy cannot run past it.
			if (order.remaining() == indices.remaining())
				MemoryUtil.memCopy(MemoryUtil.memAddress(order), MemoryUtil.memAddress(indices), indices.remaining());
		}
	}

	/** Skips entities that failed before; on a new failure unwinds the pose stack and stops drawing the entity. */
	@WrapOperation(method = "submitEntities",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/EntityRenderDispatcher;submit(Lnet/minecraft/client/renderer/entity/state/EntityRenderState;Lnet/minecraft/client/renderer/state/level/CameraRenderState;DDDLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;)V"))
	private void eq$guardEntity(EntityRenderDispatcher dispatcher, EntityRenderState state, CameraRenderState camera,
			double x, double y, double z, PoseStack poseStack, SubmitNodeCollector collector, Operation<Void> original,
			@Local Entity entity) {
		// A failed entity stays skipped until it is collected; it is not retried.
		if (eq$failed.contains(entity)) return;
		/* An entity that throws partway through can leave poses pushed, so remember the top to unwind to. */
		PoseStack.Pose top = poseStack.last();
		try {
			original.call(dispatcher, state, camera, x, y, z, poseStack, collector);
		} catch (RuntimeException e) {
			while (poseStack.last() != top && !poseStack.isEmpty()) poseStack.popPose();
			eq$failed.add(entity);
			/* Outside a diorama the entity is frozen; inside one, each failing type is logged once. */
			if (!(this.world instanceof WorldView.Diorama)) EntityAnimator.freeze(entity, e);
			else {
				if (eq$reported.add(entity.getType()))
					Constants.LOGGER.warn("Stopped drawing {} in the world view, it failed to render",
							BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()), e);
			}
		}
	}

	/**
	 * Frees everything sorting holds alongside the renderer's own cache, since the cached meshes
	 * it keys on are being thrown away.
	 */
	@Inject(method = "deleteCacheBuffer", at = @At("HEAD"))
	private void eq$releaseSortBuffer(CallbackInfoReturnable<WorldSceneRenderer> cir) {
		this.eq$closePending();
		// Clears sort states for meshes that are now being deleted.
		this.eq$sorts.clear();
		if (this.eq$sortBuffer != null) {
			this.eq$sortBuffer.close();
			this.eq$sortBuffer = null;
		}
	}

	@Unique
	private void eq$closePending() {
		this.eq$pending.forEach(MeshData::close);
		this.eq$pending.clear();
	}

	/** Whether the eye has moved more than a block or the view has turned more than a few degrees since the last sort. */
	@Unique
	private boolean eq$viewMoved() {
		// The squared-distance threshold of 1 means one block; a cosine of 0.996 is roughly 5
		// degrees of turn.
		return this.eq$sortedEye.distanceSquared(this.eyePos) > 1 ||
				this.eq$sortedDir.dot(new Vector3f(this.lookAt).sub(this.eyePos).normalize()) < 0.996F;
	}

	@Unique
	private VertexSorting eq$sorting() {
		/* Perspective views sort by distance from the eye; orthographic ones by depth along the view direction. */
		float x = this.eq$sortedEye.x, y = this.eq$sortedEye.y, z = this.eq$sortedEye.z;
		if (!this.ortho) return VertexSorting.byDistance(x, y, z);
		float dx = this.eq$sortedDir.x, dy = this.eq$sortedDir.y, dz = this.eq$sortedDir.z;
		// Projects each vertex onto the view direction; byDistance draws larger values first, so
		// the farthest depth comes first.
		return VertexSorting.byDistance(v -> (v.x - x) * dx + (v.y - y) * dy + (v.z - z) * dz);
	}
}
