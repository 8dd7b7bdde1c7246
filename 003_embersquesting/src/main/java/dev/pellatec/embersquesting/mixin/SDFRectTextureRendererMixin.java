/*
 * Replaces LDLib's signed-distance rectangle rendering with plain rounded fills and borders drawn
 * through GUIContext. It tints the fill and border by the element colour and premultiplies both by
 * alpha. It then draws with the element colour reset so the tint is not applied twice, and
 * restores that colour afterwards.
 */
package dev.pellatec.embersquesting.mixin;

import com.lowdragmc.lowdraglib2.gui.texture.SDFRectTexture;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import com.lowdragmc.lowdraglib2.utils.ColorUtils;

import net.minecraft.util.ARGB;

import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SDFRectTexture.RegisteredSDFRectTextureRenderer.class, remap = false)
public abstract class SDFRectTextureRendererMixin {
    // Replaces the SDF draw with a rounded fill inset by the stroke plus a separate border.
    @Inject(method = "drawInternal", at = @At("HEAD"), cancellable = true)
    private void eq$drawLikeLegacy(SDFRectTexture texture, GUIContext context, float x, float y, float width, float height, CallbackInfo ci) {
        // Cancelling at HEAD means none of the original drawInternal body runs.
        ci.cancel();
        int element = context.getElementColor();
        int fill = eq$premultiply(ColorUtils.mulColor(texture.getColor(), element));
        int border = eq$premultiply(ColorUtils.mulColor(texture.getBorderColor(), element));
        float stroke = texture.getStroke();
        Vector4f radius = texture.getRadius();
        context.resetElementColor();
        if (ARGB.alpha(fill) > 0) {
            if (stroke > 0) {
                // Inner corners shrink by the stroke and stop at zero; for example, radius 6 with
                // stroke 2 gives 4, and radius 1 gives 0.
                Vector4f inner = new Vector4f(radius).sub(stroke, stroke, stroke, stroke).max(new Vector4f());
                // Width and height are clamped at 0 when twice the stroke exceeds the box size.
                context.fillRoundedRect(x + stroke, y + stroke, Math.max(0, width - 2 * stroke), Math.max(0, height - 2 * stroke), inner, fill);
            } else {
                context.fillRoundedRect(x, y, width, height, radius, fill);
            }
        }
        if (stroke > 0 && ARGB.alpha(border) > 0) {
            context.borderRoundedRect(x, y, width, height, radius, stroke, border);
        }
        context.setElementColor(element);
    }

    // Multiplies the colour channels by alpha.
    private static int eq$premultiply(int color) {
        int a = ARGB.alpha(color);
        // Integer division truncates; for example, red 200 at alpha 128 gives 200*128/255 = 100.
        return ARGB.color(a, ARGB.red(color) * a / 255, ARGB.green(color) * a / 255, ARGB.blue(color) * a / 255);
    }
}
