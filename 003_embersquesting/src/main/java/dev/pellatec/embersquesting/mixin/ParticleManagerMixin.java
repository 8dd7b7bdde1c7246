package dev.pellatec.embersquesting.mixin;

import com.lowdragmc.lowdraglib2.client.scene.ParticleManager;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.pellatec.embersquesting.client.world.WorldView;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.fog.FogRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lifts the shader fog while the particle manager renders for a world view whose eye stands
 * {@link WorldView#particleFog()} blocks out, and restores the previous fog afterwards.
 */
@Mixin(value = ParticleManager.class, remap = false)
public abstract class ParticleManagerMixin {

    /**
     * Fog seen at render start, so the RETURN hook can put it back even when none was lifted.
     */
    @Unique private GpuBufferSlice eq$fog;

    @Inject(method = "render", at = @At("HEAD"))
    private void eq$cameraFog(CallbackInfo ci) {
        eq$fog = RenderSystem.getShaderFog();
        // Zero or negative shifts leave fog as is. A positive one is the eye's distance from the
        // world it looks at, which the fog window can no longer be pushed by, so it is lifted.
        if (WorldView.particleFog() > 0f) {
            RenderSystem.setShaderFog(Minecraft.getInstance().gameRenderer.getFogRenderer()
                    .getBuffer(FogRenderer.FogMode.NONE));
        }
    }

    /**
     * Runs on every normal return of render; an exception inside render would skip this restore.
     */
    @Inject(method = "render", at = @At("RETURN"))
    private void eq$restoreFog(CallbackInfo ci) {
        RenderSystem.setShaderFog(eq$fog);
    }

}
