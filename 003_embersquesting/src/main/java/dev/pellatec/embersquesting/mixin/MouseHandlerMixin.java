/*
 * Blocks mouse grabbing while the quest window is open, unless the grab comes from a click in the
 * game world. onButton sets a flag at its start when no screen is open and clears it at its
 * return, so grabMouse only proceeds during such a click.
 */
package dev.pellatec.embersquesting.mixin;

import dev.pellatec.embersquesting.client.ui.QuestWindow;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public abstract class MouseHandlerMixin {
    @Unique
    private boolean eq$clicking;

    @Inject(method = "onButton", at = @At("HEAD"))
    private void eq$pressStart(CallbackInfo ci) {
        eq$clicking = Minecraft.getInstance().gui.screen() == null;
    }

    @Inject(method = "onButton", at = @At("RETURN"))
    private void eq$pressEnd(CallbackInfo ci) {
        // Clearing the flag on return keeps a grab requested outside onButton blocked.
        eq$clicking = false;
    }

    // While the quest window is open, the mouse is only grabbed by a click in the game.
    @Inject(method = "grabMouse", at = @At("HEAD"), cancellable = true)
    private void eq$awaitPopOut(CallbackInfo ci) {
        if (QuestWindow.screen() != null && !eq$clicking) {
            ci.cancel();
        }
    }
}
