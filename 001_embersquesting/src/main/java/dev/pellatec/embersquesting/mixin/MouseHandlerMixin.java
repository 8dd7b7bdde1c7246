package dev.pellatec.embersquesting.mixin;

import dev.pellatec.embersquesting.client.ui.QuestWindow;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** While a quest window is open, keeps the mouse from being grabbed except by a click made with no screen open. */
@Mixin(MouseHandler.class)
public abstract class MouseHandlerMixin {
	/**
	 * True only within a mouse button event that began with no screen open.
	 */
	@Unique
	private boolean eq$clicking;

	/** A press made with no screen open. */
	@Inject(method = "onButton", at = @At("HEAD"))
	private void eq$pressStart(CallbackInfo ci) {
		// The screen is checked at the start, because handling the press may open or close one.
		this.eq$clicking = Minecraft.getInstance().screen == null;
	}

	@Inject(method = "onButton", at = @At("RETURN"))
	private void eq$pressEnd(CallbackInfo ci) {
		// Reset on return so a grab from anywhere other than a button press is still blocked.
		this.eq$clicking = false;
	}

	/** Cancels the grab while a quest window is open, unless it comes from such a press. */
	@Inject(method = "grabMouse", at = @At("HEAD"), cancellable = true)
	private void eq$awaitPopOut(CallbackInfo ci) {
		// With no quest window open, grabs are never touched.
		if (QuestWindow.screen() != null && !this.eq$clicking) ci.cancel();
	}
}
