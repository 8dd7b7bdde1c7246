/*
 * Hooks the end of Particle.getLightCoords. The normal light value is computed first, then
 * replaced only when the particle's level is a WrappedClientWorld and the particle is one of the
 * three listed types. Every other particle keeps the value the method computed.
 */
package dev.pellatec.embersquesting.mixin.client;

import com.lowdragmc.lowdraglib2.utils.virtuallevel.WrappedClientWorld;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.HeartParticle;
import net.minecraft.client.particle.NoteParticle;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.SuspendedTownParticle;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Renders heart, note and happy-villager particles at full brightness when they live inside a
 * LowDragLib {@code WrappedClientWorld}.
 */
@Mixin(Particle.class)
public abstract class ParticleMixin {
    /**
     * Shadowed from Particle so the injection can read which level the particle belongs to.
     */
    @Shadow
    @Final
    protected ClientLevel level;

    @Inject(
            method = "getLightCoords",
            at = @At("RETURN"),
            cancellable = true
    )
    private void eq$brightReactions(final float partialTicks, final CallbackInfoReturnable<Integer> callback) {
        // Held as an Object because the mixin class is unrelated to the particle classes, so
        // instanceof on this directly would not compile.
        Object particle = this;

        if ((Object) this.level instanceof WrappedClientWorld && (particle instanceof HeartParticle
                || particle instanceof NoteParticle || particle instanceof SuspendedTownParticle)) {
            // Full block and sky light.
            callback.setReturnValue(15728880);
        }
    }
}
