/*
 * Replaces the second BakedGlyph.render call inside LDTextLayoutCache.emit with two render calls.
 * Both calls use the same color, light and pose, and only the x shift differs.
 */
package dev.pellatec.embersquesting.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.lowdragmc.lowdraglib2.client.font.LDTextLayoutCache;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.font.glyphs.BakedGlyph;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = LDTextLayoutCache.class, remap = false)
public class LDTextLayoutCacheMixin {

    /**
     * Replaces the cached bold overdraw with two passes: one shifted back by half the bold
     * offset and one at the original position.
     */
    @WrapOperation(method = "emit", require = 0,
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/font/glyphs/BakedGlyph;render(ZFFLorg/joml/Matrix4f;Lcom/mojang/blaze3d/vertex/VertexConsumer;FFFFI)V",
                    ordinal = 1))
    private static void eq$solidBold(BakedGlyph glyph, boolean italic, float shiftX, float shiftY,
                                     Matrix4f pose, VertexConsumer consumer,
                                     float r, float g, float b, float a, int light,
                                     Operation<Void> original,
                                     @Local LDTextLayoutCache.PositionedGlyph positioned) {
        // The first pass moves left by half the glyph's bold offset. With boldOffset 1 and shiftX
        // 4, it draws at 3.5.
        original.call(glyph, italic, shiftX - positioned.boldOffset() / 2f, shiftY,
                pose, consumer, r, g, b, a, light);
        // The second pass draws at the unshifted position, for example 4 in the case above.
        original.call(glyph, italic, shiftX, shiftY, pose, consumer, r, g, b, a, light);
    }
}
