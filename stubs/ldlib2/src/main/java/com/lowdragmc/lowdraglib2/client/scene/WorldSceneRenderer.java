// Stand-in for LDLib2's WorldSceneRenderer (a mixin target): only the members this mod calls and its mixin names.
package com.lowdragmc.lowdraglib2.client.scene;

import com.lowdragmc.lowdraglib2.utils.virtuallevel.DummyWorld;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.DynamicUniforms;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.SectionBufferBuilderPack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Keeps what a scene shows of a level: the block sets with their hooks, the camera, and the state of its cached
 * meshes. Its draw passes run as the mod's mixin expects but tessellate and draw nothing.
 */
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
    static class SectionGpuMesh implements AutoCloseable {
        GpuBuffer vertexBuffer;
        @Nullable GpuBuffer indexBuffer;
        int originX, originY, originZ;

        @Override
        public void close() {
            vertexBuffer.close();
            if (indexBuffer != null) indexBuffer.close();
        }
    }

    /** Where the cached meshes are: to be compiled, being compiled, or compiled and waiting for upload. */
    enum CacheState { NEED, COMPILING, COMPILED }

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
    private boolean useCache;
    protected AtomicReference<CacheState> cacheState = new AtomicReference<>(CacheState.NEED);
    @Nullable protected SectionBufferBuilderPack cacheBuilders;
    @Nullable protected Map<ChunkSectionLayer, ? extends List<?>> cachedMeshes, cachedGpuMeshes;
    /** How many blocks the last compile covered. */
    protected int maxProgress;
    /** Where the compiled blocks' block entities are. */
    protected Set<BlockPos> blockEntities = new HashSet<>();
    /** Shown blocks left out of the meshes. */
    private Set<BlockPos> blocked = new HashSet<>();
    @Nullable protected SceneRenderHook afterTranslucentDispatch;
    /** The uniforms of the last terrain draw. */
    private final List<DynamicUniforms.ChunkSectionInfo> terrainUniforms = new ArrayList<>();
    // What the scene submits is dropped: the stand-in draws nothing.
    private final SceneRenderContext context = new SceneRenderContext(this, new CameraRenderState(), new SubmitNodeCollector() {
        @Override
        public void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer) {}

        @Override
        public void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean dropShadow,
                Font.DisplayMode mode, int light, int color, int backgroundColor, int outlineColor) {}
    });

    public WorldSceneRenderer(Level world) {
        this.world = world;
    }

    /** Frees what the renderer holds for drawing: its block sets, cached meshes and trace result. */
    public void releaseResource() {
        deleteCacheBuffer();
        renderedBlocksMap.clear();
        lastTraceResult = null;
    }

    /** With the cache, the blocks are compiled once and their meshes drawn each frame; without, they are meshed per frame. */
    public WorldSceneRenderer useCacheBuffer(boolean use) {
        useCache = use;
        return this;
    }

    /** Frees the cached meshes and builders; the next cached draw compiles again. */
    public WorldSceneRenderer deleteCacheBuffer() {
        cancelCompile();
        closeCpuMeshes(cachedMeshes);
        closeGpuMeshes(cachedGpuMeshes);
        cachedMeshes = cachedGpuMeshes = null;
        if (cacheBuilders != null) cacheBuilders.close();
        cacheBuilders = null;
        cacheState.set(CacheState.NEED);
        return this;
    }

    private void cancelCompile() {
        cacheState.compareAndSet(CacheState.COMPILING, CacheState.NEED);
    }

    /** Draws the scene into a rectangle of the screen, tracing the block under the mouse first. */
    public void render(PoseStack pose, float x, float y, float width, float height, int mouseX, int mouseY, RenderBuffers buffers) {
        setViewport((int) width, (int) height);
        setLastTraceResult(rayTrace(unProject(mouseX - (int) x, (int) (y + height) - mouseY)));
        drawScene(buffers);
    }

    /** Draws the scene into a rectangle of the window, tracing the block under the cursor first. */
    public void renderDirect(int x, int y, int width, int height, RenderBuffers buffers) {
        setViewport(width, height);
        MouseHandler mouse = Minecraft.getInstance().mouseHandler;
        setLastTraceResult(rayTrace(unProject((int) mouse.xpos() - x, y + height - (int) mouse.ypos())));
        drawScene(buffers);
    }

    /** The world point under a viewport pixel, read from the depth buffer; the stand-in has none, so null. */
    @Nullable
    public Vector3f unProject(int x, int y) {
        return null;
    }

    /** The block hit at a point {@link #unProject} found; with no depth there is no point, so none. */
    @Nullable
    public BlockHitResult rayTrace(@Nullable Vector3f hit) {
        return null;
    }

    private void drawScene(RenderBuffers buffers) {
        drawWorld(buffers);
        // The submitted entities would be dispatched here, translucent ones last, before the hook.
        if (afterTranslucentDispatch != null) afterTranslucentDispatch.apply(context);
    }

    /** Draws the terrain, then submits the entities and block entities. */
    private void drawWorld(RenderBuffers buffers) {
        Minecraft mc = Minecraft.getInstance();
        float partialTicks = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        if (useCache) renderCacheBuffer(mc);
        else renderUncachedWorld();
        PoseStack pose = new PoseStack();
        submitEntities(pose, partialTicks);
        submitBlockEntities(pose, partialTicks);
    }

    private void submitBlockEntities(PoseStack pose, float partialTicks) {
        BlockEntityRenderDispatcher dispatcher = Minecraft.getInstance().getBlockEntityRenderDispatcher();
        blockEntities.forEach(pos -> {
            BlockEntity entity = world.getBlockEntity(pos);
            if (entity == null) return;
            BlockEntityRenderState state = dispatcher.tryExtractRenderState(entity, partialTicks, null, false);
            if (state != null) dispatcher.submit(state, pose, context.submitStorage(), context.cameraState());
        });
    }

    private void submitEntities(PoseStack pose, float partialTicks) {
        if (!(world instanceof DummyWorld dummy)) return;
        EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        for (Entity entity : dummy.getEntities()) {
            dispatcher.submit(dispatcher.extractEntity(entity, partialTicks), context.cameraState(), entity.getX(), entity.getY(),
                    entity.getZ(), pose, context.submitStorage());
        }
    }

    /** Compiles the blocks once, uploads what the compile made, and draws the uploaded meshes. */
    private void renderCacheBuffer(Minecraft mc) {
        if (cacheState.get() == CacheState.NEED) {
            makeSureCacheBufferCreated();
            startSyncCompile(cacheBuilders);
        }
        if (cacheState.get() == CacheState.COMPILED && cachedMeshes != null) {
            cachedGpuMeshes = uploadSectionMeshes(cachedMeshes);
            closeCpuMeshes(cachedMeshes);
            cachedMeshes = null;
        }
        if (cachedGpuMeshes != null) renderTerrain(cachedGpuMeshes);
    }

    /** Meshes the blocks for this frame alone and draws them. */
    private void renderUncachedWorld() {
        try (SectionBufferBuilderPack builders = new SectionBufferBuilderPack()) {
            blockEntities = tessellate(builders);
        }
        // The stand-in tessellates nothing, so there are no meshes to upload.
        renderTerrain(new EnumMap<ChunkSectionLayer, List<?>>(ChunkSectionLayer.class));
    }

    private void makeSureCacheBufferCreated() {
        if (cacheBuilders == null) cacheBuilders = new SectionBufferBuilderPack();
    }

    private void startSyncCompile(SectionBufferBuilderPack compileBuilders) {
        cacheState.set(CacheState.COMPILING);
        blockEntities = tessellate(compileBuilders);
        cachedMeshes = new EnumMap<ChunkSectionLayer, List<?>>(ChunkSectionLayer.class);
        cacheState.set(CacheState.COMPILED);
    }

    /** Tessellates every shown block set into the builders; keeps the positions of their block entities. */
    private Set<BlockPos> tessellate(SectionBufferBuilderPack builders) {
        BlockAndTintGetter region = DummyWorld.ClientSupport.asClientWorld(world);
        Set<BlockPos> tiles = new HashSet<>();
        maxProgress = 0;
        for (RenderedBlocksEntry entry : renderedBlocksMap.values()) {
            maxProgress += entry.blocks().size();
            for (BlockEntity tile : renderBlocks(region, entry.blocks(), entry.hook(), builders).blockEntities) tiles.add(tile.getBlockPos());
        }
        return tiles;
    }

    /** Tessellates one block set; the stand-in makes no meshes, so the results hold its block entities only. */
    private Results renderBlocks(BlockAndTintGetter region, Collection<BlockPos> renderedBlocks, @Nullable ISceneBlockRenderHook hook,
            SectionBufferBuilderPack builders) {
        Results results = new Results();
        for (BlockPos pos : renderedBlocks) {
            BlockEntity entity = blocked.contains(pos) ? null : region.getBlockEntity(pos);
            if (entity != null) results.blockEntities.add(entity);
        }
        return results;
    }

    private Map<ChunkSectionLayer, List<SectionGpuMesh>> uploadSectionMeshes(Map<ChunkSectionLayer, ? extends List<?>> meshes) {
        Map<ChunkSectionLayer, List<SectionGpuMesh>> uploaded = new EnumMap<>(ChunkSectionLayer.class);
        meshes.forEach((layer, list) -> uploaded.put(layer, list.stream().map(mesh -> uploadSectionMesh((SectionCpuMesh) mesh)).toList()));
        return uploaded;
    }

    private SectionGpuMesh uploadSectionMesh(SectionCpuMesh cpu) {
        GpuDevice device = RenderSystem.getDevice();
        SectionGpuMesh gpu = new SectionGpuMesh();
        // No usage flags: the stand-in's buffers stay in memory.
        gpu.vertexBuffer = device.createBuffer(() -> "Scene section vertices", 0, cpu.mesh.vertexBuffer());
        ByteBuffer indices = cpu.mesh.indexBuffer();
        if (indices != null) gpu.indexBuffer = device.createBuffer(() -> "Scene section indices", 0, indices);
        return gpu;
    }

    /** Draws section meshes, each under its own uniforms; the stand-in only works out the uniforms. */
    private void renderTerrain(Map<ChunkSectionLayer, ? extends List<?>> meshes) {
        // Sections are placed relative to the eye, so the model-view matrix holds the camera's rotation only.
        Matrix4f rotation = new Matrix4f().setLookAt(eyePos, lookAt, new Vector3f(0, 1, 0)).setTranslation(0, 0, 0);
        terrainUniforms.clear();
        for (List<?> layer : meshes.values()) {
            for (Object mesh : layer) {
                SectionGpuMesh section = (SectionGpuMesh) mesh;
                terrainUniforms.add(new DynamicUniforms.ChunkSectionInfo(rotation, section.originX - (int) eyePos.x,
                        section.originY - (int) eyePos.y, section.originZ - (int) eyePos.z, 1, 0, 0));
            }
        }
    }

    private static void closeCpuMeshes(@Nullable Map<ChunkSectionLayer, ? extends List<?>> meshes) {
        if (meshes != null) meshes.values().forEach(list -> list.forEach(mesh -> ((SectionCpuMesh) mesh).mesh.close()));
    }

    private static void closeGpuMeshes(@Nullable Map<ChunkSectionLayer, ? extends List<?>> meshes) {
        if (meshes != null) meshes.values().forEach(list -> list.forEach(mesh -> ((SectionGpuMesh) mesh).close()));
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
