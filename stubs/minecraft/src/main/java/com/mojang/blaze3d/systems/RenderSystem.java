// Stand-in for blaze3d's RenderSystem: the render state the mod reads and sets; no GL behind it.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import org.joml.Matrix4f;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final SamplerCache SAMPLERS = new SamplerCache();
    /**
     * Nothing here ever changes it, so every copy is the identity, while Minecraft's model-view
     * stack is transformed during rendering.
     */
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static GpuBuffer globalSettings;
    private static GpuBufferSlice shaderLights;
    private static GpuBufferSlice shaderFog;
    private static Supplier<RenderPipeline> shader;
    /**
     * Nothing here sets it, so it stays perspective, while Minecraft switches to orthographic for
     * GUI drawing.
     */
    private static ProjectionType projectionType = ProjectionType.PERSPECTIVE;

    private RenderSystem() {}

    /** The client thread is the render thread. */
    public static boolean isOnRenderThread() { return Minecraft.getInstance().isSameThread(); }

    public static GpuDevice getDevice() { return DEVICE; }
    public static SamplerCache getSamplerCache() { return SAMPLERS; }
    public static Matrix4f getModelViewMatrixCopy() { return new Matrix4f(MODEL_VIEW); }
    public static ProjectionType getProjectionType() { return projectionType; }
    public static GpuBuffer getGlobalSettingsUniform() { return globalSettings; }
    public static void setGlobalSettingsUniform(GpuBuffer buffer) { globalSettings = buffer; }
    public static void setShaderLights(GpuBufferSlice lights) { shaderLights = lights; }
    public static GpuBufferSlice getShaderFog() { return shaderFog; }
    public static void setShaderFog(GpuBufferSlice fog) { shaderFog = fog; }
    /** The pipeline the next draw would use. */
    public static void setShader(Supplier<RenderPipeline> pipeline) { shader = pipeline; }
}
