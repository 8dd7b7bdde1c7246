// Stand-in for LDLib2's Scene element: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.client.scene.ISceneBlockRenderHook;
import com.lowdragmc.lowdraglib2.client.scene.WorldSceneRenderer;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.utils.data.BlockPosFace;
import com.lowdragmc.lowdraglib2.utils.virtuallevel.DummyWorld;
import java.util.Collection;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/** Shows a level through an orbit camera: centre, yaw, pitch and zoom. Ticks the level if asked. */
public class Scene extends UIElement {
    @Nullable private WorldSceneRenderer renderer;
    private final Vector3f center = new Vector3f();
    private float yaw = 25, pitch = -135, zoom = 5;
    private boolean tickWorld, intractable = true, renderFacing = true, renderSelect = true, cacheBuffer, compileDirty;
    @Nullable private BlockPosFace lastHoverPosFace;
    @Nullable private Consumer<Scene> beforeWorldRender, afterWorldRender;

    public Scene() {
        addEventListener("tick", e -> {
            if (tickWorld && renderer != null && renderer.world instanceof DummyWorld world) world.tickWorld();
        });
    }

    public Scene createScene(Level world) {
        renderer = new WorldSceneRenderer(world).useCacheBuffer(cacheBuffer);
        updateCamera();
        return this;
    }

    public WorldSceneRenderer getRenderer() {
        return renderer;
    }

    /** Shows the blocks with the hook and centres the camera on them; with {@code fitZoom} the zoom frames them too. */
    public Scene setRenderedCore(Collection<BlockPos> blocks, @Nullable ISceneBlockRenderHook hook, boolean fitZoom) {
        renderer.renderedBlocksMap.clear();
        renderer.addRenderedBlocks(blocks, hook);
        if (!blocks.isEmpty()) {
            Vector3f min = new Vector3f(Float.MAX_VALUE), max = new Vector3f(-Float.MAX_VALUE);
            blocks.forEach(p -> {
                min.min(new Vector3f(p.getX(), p.getY(), p.getZ()));
                max.max(new Vector3f(p.getX() + 1, p.getY() + 1, p.getZ() + 1));
            });
            if (fitZoom) zoom = new Vector3f(max).sub(min).length();
            setCenter(min.add(max).mul(0.5f));
        }
        needCompileCache();
        return this;
    }

    public Scene setTickWorld(boolean tick) {
        tickWorld = tick;
        return this;
    }

    public Scene setIntractable(boolean intractable) {
        this.intractable = intractable;
        return this;
    }

    public Scene useOrtho(boolean ortho) {
        if (renderer != null) renderer.useOrtho(ortho);
        return this;
    }

    public boolean isUseOrtho() {
        return renderer != null && renderer.isOrtho();
    }

    public Scene setCameraYawAndPitch(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
        updateCamera();
        return this;
    }

    public float getRotationYaw() {
        return yaw;
    }

    public float getRotationPitch() {
        return pitch;
    }

    public float getZoom() {
        return zoom;
    }

    public Scene setZoom(float zoom) {
        this.zoom = zoom;
        updateCamera();
        return this;
    }

    public Vector3f getCenter() {
        return center;
    }

    public Scene setCenter(Vector3f center) {
        this.center.set(center);
        updateCamera();
        return this;
    }

    /** Puts the eye at zoom distance from the centre, in the direction of yaw and pitch (degrees). */
    private void updateCamera() {
        if (renderer == null) return;
        double y = Math.toRadians(yaw), p = Math.toRadians(pitch);
        Vector3f eye = new Vector3f((float) (Math.cos(y) * Math.cos(p)), (float) Math.sin(p), (float) (Math.sin(y) * Math.cos(p)))
                .mul(zoom).add(center);
        renderer.setCameraLookAt(eye, center);
    }

    public Scene setRenderFacing(boolean render) {
        renderFacing = render;
        return this;
    }

    public Scene setRenderSelect(boolean render) {
        renderSelect = render;
        return this;
    }

    /** Keeps compiled block meshes between frames until {@link #needCompileCache()}. */
    public Scene useCacheBuffer() {
        cacheBuffer = true;
        if (renderer != null) renderer.useCacheBuffer(true);
        return this;
    }

    public void needCompileCache() {
        compileDirty = true;
    }

    /** Compiles the cached block meshes now; nothing is meshed, so this only clears the request. */
    public void syncCompile() {
        compileDirty = false;
    }

    public boolean isCompileDirty() {
        return compileDirty;
    }

    @Nullable
    public BlockPosFace getLastHoverPosFace() {
        return lastHoverPosFace;
    }

    public void setLastHoverPosFace(@Nullable BlockPosFace face) {
        lastHoverPosFace = face;
    }

    public Scene setBeforeWorldRender(@Nullable Consumer<Scene> callback) {
        beforeWorldRender = callback;
        return this;
    }

    public Scene setAfterWorldRender(@Nullable Consumer<Scene> callback) {
        afterWorldRender = callback;
        return this;
    }
}
