/*
 * Wraps LDLib's text drawing at the same drawText method in two ways: one moves the draw position
 * onto the physical pixel grid for quest UI, and the other keeps animated text out of the layout
 * cache. Both use require = 0, so a missing target is skipped without an error.
 */
package dev.pellatec.embersquesting.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.lowdragmc.lowdraglib2.gui.LDLibFonts;

import dev.pellatec.embersquesting.client.compat.EtaText;
import dev.pellatec.embersquesting.client.ui.QuestHud;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.client.ui.QuestWindow;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = LDLibFonts.class, remap = false)
public class LDLibFontsMixin {

    /**
     * Snaps the text origin to the physical pixel grid when quest UI draws text through a
     * pose that is a pure uniform scale plus translation and whose line height lands on a
     * whole number of physical pixels.
     */
    @WrapMethod(method = "drawText(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/client/gui/Font;Ljava/lang/Object;Ljava/util/function/Supplier;FFIZ)I", require = 0)
    private static int eq$snap(GuiGraphics graphics, Font font, Object key, Supplier<FormattedCharSequence> text,
                               float posX, float posY, int color, boolean shadow, Operation<Integer> original) {
        Matrix4f m = graphics.pose().last().pose();
        // While QuestWindow draws, its own GUI scale is used; otherwise the game window's scale is
        // used.
        float g = (float) (QuestWindow.drawing() ? QuestWindow.guiScale() : Minecraft.getInstance().getWindow().getGuiScale());
        float m00 = m.m00();
        // This is the physical pixel height of a 9-unit line. With m00 = 1 and g = 2 the result is
        // 18, a whole number, so snapping is allowed. With m00 = 0.75 and g = 3 it is 20.25, which
        // is off by 0.25, more than 0.02, so the text is left where it is.
        float physPerGui = 9f * m00 * g;
        // Snapping applies only while quest UI is active, the pose has no rotation or shear terms,
        // and the x and y scales are equal and positive.
        if ((Minecraft.getInstance().screen instanceof QuestScreen || QuestWindow.drawing() || QuestHud.drawing())
                && m.m01() == 0f && m.m10() == 0f && m.m02() == 0f && m.m20() == 0f
                && m.m12() == 0f && m.m21() == 0f
                && m00 > 0f && m00 == m.m11()
                && Math.abs(physPerGui - Math.round(physPerGui)) <= 0.02f) {
            // posX is mapped to screen units (m00·posX + m30), scaled by g to physical pixels,
            // rounded, then mapped back through the inverse. With m00 = 1, m30 = 0, g = 2 and posX
            // = 10.3, the value goes to 20.6, rounds to 21, and comes back as 10.5.
            posX = (Math.round((m00 * posX + m.m30()) * g) / g - m.m30()) / m00;
            posY = (Math.round((m00 * posY + m.m31()) * g) / g - m.m31()) / m00;
        }
        return original.call(graphics, font, key, text, posX, posY, color, shadow);
    }

    /**
     * Bypasses LDLib's text layout cache for animated text so its effects are laid out on
     * every draw.
     */
    @WrapOperation(method = "drawText(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/client/gui/Font;Ljava/lang/Object;Ljava/util/function/Supplier;FFIZ)I",
            at = @At(value = "INVOKE", target = "Lcom/lowdragmc/lowdraglib2/client/LDLibClientConfig;isTextLayoutCache()Z"), require = 0)
    private static boolean eq$effectsSkipCache(Operation<Boolean> original,
                                    @Local(argsOnly = true) Object key,
                                    @Local(argsOnly = true) Supplier<FormattedCharSequence> text) {
        // The cache is used only when the config enables it and EtaText does not report the text
        // as animated.
        return original.call() && !EtaText.animated(key, text);
    }
}
