package dev.pellatec.embersquesting.mixin;

import com.lowdragmc.lowdraglib2.client.scene.ParticleManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.pellatec.embersquesting.client.world.WorldView;

import java.util.function.Predicate;

import net.minecraft.client.Camera;
import net.minecraft.client.particle.ParticleRenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Shifts the shader fog window by {@link WorldView#particleFog()} while the particle
 * manager renders, and restores the previous fog values afterwards.
 */
@Mixin(value = ParticleManager.class, remap = false)
public abstract class ParticleManagerMixin {

    /**
     * Fog values seen at render start, so the RETURN hook can put them back even when no shift was
     * applied.
     */
    @Unique private float eq$start;
    @Unique private float eq$end;

    @Inject(method = "render", at = @At("HEAD"))
    private void eq$cameraFog(PoseStack poseStack, Camera camera, float partialTick,
                              Predicate<ParticleRenderType> shouldRender, CallbackInfo ci) {
        eq$start = RenderSystem.getShaderFogStart();
        eq$end = RenderSystem.getShaderFogEnd();
        var shift = WorldView.particleFog();
        // Zero or negative shifts leave fog as is; only a positive value pushes both start and end
        // outward equally.
        if (shift > 0f) {
            RenderSystem.setShaderFogStart(eq$start + shift);
            RenderSystem.setShaderFogEnd(eq$end + shift);
        }
    }

    /**
     * Runs on every normal return of render; an exception inside render would skip this restore.
     */
    @Inject(method = "render", at = @At("RETURN"))
    private void eq$restoreFog(PoseStack poseStack, Camera camera, float partialTick,
                               Predicate<ParticleRenderType> shouldRender, CallbackInfo ci) {
        RenderSystem.setShaderFogStart(eq$start);
        RenderSystem.setShaderFogEnd(eq$end);
    }

}
