// Stand-in for LDLib2's WorldSceneRenderer (a mixin target): only the members this mod calls.
package com.lowdragmc.lowdraglib2.client.scene;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.vertex.MeshData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Keeps what a scene shows of a level: the block sets with their hooks, and the camera. Draws nothing. */
public class WorldSceneRenderer {
    /** A set of blocks the scene shows, with the hook that adjusts their drawing. */
    public record RenderedBlocksEntry(Collection<BlockPos> blocks, @Nullable ISceneBlockRenderHook hook) {
        /** A copy of the block set, safe to read while the original changes. */
        public Set<BlockPos> snapshot() {
            return Set.copyOf(blocks);
        }
    }

    /** The section meshes built for one block set, per layer, and its block entities; released when no longer shown. */
    public static class Results {
        public final Map<ChunkSectionLayer, List<Object>> renderedLayers = new EnumMap<>(ChunkSectionLayer.class);
        public final List<BlockEntity> blockEntities = new ArrayList<>();

        public void release() {
            renderedLayers.values().forEach(list -> list.forEach(mesh -> {
                if (mesh instanceof SectionCpuMesh cpu && cpu.mesh != null) cpu.mesh.close();
            }));
            renderedLayers.clear();
        }
    }

    /** A section mesh still in CPU memory. */
    static class SectionCpuMesh {
        MeshData mesh;
    }

    /** A section mesh uploaded to the GPU, at its section's block origin. */
    static class SectionGpuMesh {
        @Nullable GpuBuffer indexBuffer;
        int originX, originY, originZ;
    }

    public final Level world;
    public final Map<Collection<BlockPos>, RenderedBlocksEntry> renderedBlocksMap = new LinkedHashMap<>();
    protected boolean ortho;
    protected int viewportWidth = 1, viewportHeight = 1;
    private Vector3f eyePos = new Vector3f(0, 0, 10);
    private Vector3f lookAt = new Vector3f();
    private float fov = 60;
    private final float[] orthoBox = {-1, 1, -1, 1, -64, 64};
    @Nullable private ISceneEntityRenderHook entityHook;
    @Nullable private BlockHitResult lastTraceResult;

    public WorldSceneRenderer(Level world) {
        this.world = world;
    }

    /** Frees what the renderer holds for drawing: its block sets and trace result. */
    public void releaseResource() {
        renderedBlocksMap.clear();
        lastTraceResult = null;
    }

    public void addRenderedBlocks(Collection<BlockPos> blocks, @Nullable ISceneBlockRenderHook hook) {
        renderedBlocksMap.put(blocks, new RenderedBlocksEntry(blocks, hook));
    }

    public void setSceneEntityRenderHook(@Nullable ISceneEntityRenderHook hook) {
        entityHook = hook;
    }

    @Nullable
    public ISceneEntityRenderHook getSceneEntityRenderHook() {
        return entityHook;
    }

    public void setCameraLookAt(Vector3f eye, Vector3f lookAt) {
        eyePos = new Vector3f(eye);
        this.lookAt = new Vector3f(lookAt);
    }

    public Vector3f getEyePos() {
        return eyePos;
    }

    public Vector3f getLookAt() {
        return lookAt;
    }

    public float getFov() {
        return fov;
    }

    public void setFov(float fov) {
        this.fov = fov;
    }

    public void useOrtho(boolean ortho) {
        this.ortho = ortho;
    }

    public boolean isOrtho() {
        return ortho;
    }

    public void setCameraOrtho(float left, float right, float bottom, float top, int near, int far) {
        orthoBox[0] = left;
        orthoBox[1] = right;
        orthoBox[2] = bottom;
        orthoBox[3] = top;
        orthoBox[4] = near;
        orthoBox[5] = far;
    }

    public void setViewport(int width, int height) {
        viewportWidth = Math.max(width, 1);
        viewportHeight = Math.max(height, 1);
    }

    public void setLastTraceResult(@Nullable BlockHitResult hit) {
        lastTraceResult = hit;
    }

    @Nullable
    public BlockHitResult getLastTraceResult() {
        return lastTraceResult;
    }

    /** Projects a world point to viewport pixels (origin bottom left), through the current camera. */
    public Vector3f project(Vector3f world) {
        float aspect = viewportWidth / (float) viewportHeight;
        Matrix4f projection = ortho
                ? new Matrix4f().setOrtho(orthoBox[0] * aspect, orthoBox[1] * aspect, orthoBox[2], orthoBox[3], orthoBox[4], orthoBox[5])
                : new Matrix4f().setPerspective((float) Math.toRadians(fov), aspect, 0.05f, 1000);
        Matrix4f view = new Matrix4f().setLookAt(eyePos, lookAt, new Vector3f(0, 1, 0));
        return projection.mul(view).project(world, new int[] {0, 0, viewportWidth, viewportHeight}, new Vector3f());
    }
}
