/*
 * Makes an LDLib offscreen surface report QuestWindow's GUI scale, instead of computing its own,
 * when the surface belongs to the quest window.
 */
package dev.pellatec.embersquesting.mixin;

import com.lowdragmc.lowdraglib2.gui.ui.rendering.OffscreenSurface;

import dev.pellatec.embersquesting.client.ui.QuestWindow;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = OffscreenSurface.class, remap = false)
public class OffscreenSurfaceMixin {
    @Shadow
    @Final
    private long windowHandle;

    @Inject(method = "guiScale", at = @At("HEAD"), cancellable = true)
    private void eq$questWindowScale(CallbackInfoReturnable<Double> cir) {
        // The non-zero check stops a surface that has no window handle from matching when
        // QuestWindow.handle() is also 0.
        if (windowHandle != 0 && windowHandle == QuestWindow.handle()) {
            cir.setReturnValue(QuestWindow.guiScale());
        }
    }
}
