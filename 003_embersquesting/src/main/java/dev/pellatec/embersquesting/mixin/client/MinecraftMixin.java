package dev.pellatec.embersquesting.mixin.client;

import dev.pellatec.embersquesting.client.Glow;
import dev.pellatec.embersquesting.client.guide.BuildGuide;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Client hooks: makes quest-marked entities glow, and lets a pause request cancel an active build preview
 * instead of opening the pause menu.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftMixin {

    @Inject(method = "shouldEntityAppearGlowing", at = @At("RETURN"), cancellable = true)
    private void eq$questGlow(final Entity entity, final CallbackInfoReturnable<Boolean> cir) {
        // Runs after vanilla decides; only a false result is upgraded, so entities vanilla already
        // makes glow are never switched off here.
        if (!cir.getReturnValueZ() && Glow.isGlowing(entity)) cir.setReturnValue(true);
    }

    /**
     * Injected at HEAD so a cancel stops the pause menu before it opens; a pauseOnly call or an
     * unfocused window always falls through to vanilla.
     */
    @Inject(method = "pauseGame", at = @At("HEAD"), cancellable = true)
    private void eq$cancelPreview(final boolean pauseOnly, final CallbackInfo ci) {
        // The pause is swallowed only when it actually cancelled a preview.
        if (!pauseOnly && ((Minecraft) (Object) this).isWindowActive() && BuildGuide.cancel()) ci.cancel();
    }
}
