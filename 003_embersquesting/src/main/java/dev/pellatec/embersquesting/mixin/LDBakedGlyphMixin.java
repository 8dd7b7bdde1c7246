/*
 * Changes how LDLib draws bold glyphs in renderChar by wrapping the fourth render call there
 * (ordinal 3) so that it draws twice. Because require is 0, the mixin applies without error when
 * that call is not found.
 */
package dev.pellatec.embersquesting.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.lowdragmc.lowdraglib2.client.font.LDBakedGlyph;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = LDBakedGlyph.class, remap = false)
public class LDBakedGlyphMixin {
    // Fills the gap of the bold offset by drawing an extra glyph halfway between.
    @WrapOperation(method = "renderChar", at = @At(value = "INVOKE", target = "Lcom/lowdragmc/lowdraglib2/client/font/LDBakedGlyph;render(ZFFFLorg/joml/Matrix4fc;Lcom/mojang/blaze3d/vertex/VertexConsumer;IZI)V", ordinal = 3), require = 0)
    private void eq$solidBold(LDBakedGlyph glyph, boolean italic, float x, float y, float z, Matrix4fc pose, VertexConsumer consumer,
                              int color, boolean dropShadow, int packedLight, Operation<Void> original, @Local(ordinal = 0) float x0) {
        // x0 is the first float local of renderChar. Drawing at the midpoint first covers the gap
        // before the original draw at x; for example, x0 = 10 and x = 11 gives an extra glyph at
        // 10.5.
        original.call(glyph, italic, (x0 + x) / 2.0F, y, z, pose, consumer, color, dropShadow, packedLight);
        original.call(glyph, italic, x, y, z, pose, consumer, color, dropShadow, packedLight);
    }
}
