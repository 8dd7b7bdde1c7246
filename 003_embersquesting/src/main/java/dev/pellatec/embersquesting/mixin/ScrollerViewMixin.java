/*
 * Forces scroll clamping to 0 in scroller views whose vertical overflow is hidden. For such views,
 * horizontalClamp and verticalClamp return 0 whenever the container size does not exceed the
 * viewport's content size on that axis. Otherwise the normal clamp of the normalized value runs.
 */
package dev.pellatec.embersquesting.mixin;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;

import dev.vfyjxf.taffy.style.Overflow;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ScrollerView.class, remap = false)
public abstract class ScrollerViewMixin {
    @Shadow
    @Final
    public UIElement viewPort;

    @Shadow
    public abstract float getContainerWidth();

    @Shadow
    public abstract float getContainerHeight();

    // Scroller views with hidden vertical overflow are the ones this mod styles.
    private boolean eq$ours() {
        // Both the horizontal and the vertical check key off the y overflow only.
        return ((UIElement) (Object) this).getTaffyStyle().style.overflow.y == Overflow.HIDDEN;
    }

    @Inject(method = "horizontalClamp", at = @At("HEAD"), cancellable = true)
    private void eq$horizontalNothingToScroll(float normalizedValue, CallbackInfoReturnable<Float> cir) {
        // For example, container width 80 with viewport content width 100 gives -20, so the result
        // is 0 whatever normalizedValue is. At a container width of 120, the original clamp runs.
        if (eq$ours() && getContainerWidth() - viewPort.getContentWidth() <= 0) {
            cir.setReturnValue(0F);
        }
    }

    @Inject(method = "verticalClamp", at = @At("HEAD"), cancellable = true)
    private void eq$verticalNothingToScroll(float normalizedValue, CallbackInfoReturnable<Float> cir) {
        if (eq$ours() && getContainerHeight() - viewPort.getContentHeight() <= 0) {
            cir.setReturnValue(0F);
        }
    }
}
