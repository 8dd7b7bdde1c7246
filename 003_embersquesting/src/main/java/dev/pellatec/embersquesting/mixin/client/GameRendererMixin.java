package dev.pellatec.embersquesting.mixin.client;

import dev.pellatec.embersquesting.client.ui.Backdrop;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The frozen backdrop behind the quest screen: the frame skips the level while a frozen copy stands in for it. */
@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {

    /** The frame's level-render flag goes through the backdrop, which keeps the level off while its copy is good. */
    @ModifyVariable(method = "render", at = @At("HEAD"), argsOnly = true)
    private boolean eq$backdropLevel(final boolean renderLevel) {
        // argsOnly makes this replace the renderLevel parameter, so whatever Backdrop returns
        // decides for the whole render call whether the level is drawn.
        return Backdrop.renderLevel(renderLevel);
    }

    /**
     * After the level and before the GUI, so the copy holds the level alone and the book is drawn over it: the
     * backdrop replays its copy on a frame without the level, or takes one from a frame that drew it.
     */
    @Inject(method = "render", at = @At(value = "NEW", target = "net/minecraft/client/gui/GuiGraphicsExtractor"))
    private void eq$backdropFrame(final DeltaTracker deltaTracker, final boolean renderLevel, final CallbackInfo ci) {
        // With no ordinal this fires at every construction of that class inside render, so a
        // second one would call frame twice in a frame.
        Backdrop.frame();
    }
}
