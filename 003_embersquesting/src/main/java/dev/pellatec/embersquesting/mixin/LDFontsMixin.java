/*
 * Wraps LDFonts.drawText so that text drawn in the quest screen, the quest window or the quest HUD
 * lands on whole framebuffer pixels. It reads the current 2D pose and takes the quest window's GUI
 * scale while that window is drawing, or the main window's scale otherwise. It then rounds the
 * transformed x and y before calling the original draw.
 */
package dev.pellatec.embersquesting.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.lowdragmc.lowdraglib2.client.font.LDFonts;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;

import dev.pellatec.embersquesting.client.ui.QuestHud;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.client.ui.QuestWindow;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2f;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = LDFonts.class, remap = false)
public class LDFontsMixin {
    // Snaps text to whole framebuffer pixels when drawn with an axis-aligned, uniform scale.
    @WrapMethod(method = "drawText(Lcom/lowdragmc/lowdraglib2/gui/ui/rendering/GUIContext;Lnet/minecraft/client/gui/Font;Ljava/lang/Object;Ljava/util/function/Supplier;FFIZ)V", require = 0)
    private static void eq$snap(GUIContext context, Font font, Object formatCache, Supplier<FormattedCharSequence> text, float x, float y, int color, boolean drawShadow, Operation<Void> original) {
        Matrix3x2f pose = context.pose.pose;
        // While the quest window is drawing, its own scale sets the pixel grid, not the main
        // window's scale.
        float gui = (float) (QuestWindow.drawing() ? QuestWindow.guiScale() : Minecraft.getInstance().getWindow().getGuiScale());
        // This is the height of a 9-unit line in framebuffer pixels. Snapping is skipped unless it
        // lies within 0.02 of a whole number; for example, pose scale 1 with gui 2 gives 18.
        float framebuffer = 9.0F * pose.m00() * gui;
        boolean snapped = Minecraft.getInstance().gui.screen() instanceof QuestScreen || QuestWindow.drawing() || QuestHud.drawing();
        if (snapped && pose.m01() == 0.0F && pose.m10() == 0.0F && pose.m00() > 0.0F && pose.m00() == pose.m11() && Math.abs(framebuffer - Math.round(framebuffer)) <= 0.02F) {
            // Maps x to screen space (m00·x + m20), scales it to framebuffer pixels by gui,
            // rounds, then inverts both steps. For example, m00 = 1, m20 = 0.3, gui = 2 and x = 5
            // gives 5.3, then 10.6, then 11, then 5.5, then 5.2.
            x = (Math.round((pose.m00() * x + pose.m20()) * gui) / gui - pose.m20()) / pose.m00();
            y = (Math.round((pose.m11() * y + pose.m21()) * gui) / gui - pose.m21()) / pose.m11();
        }
        original.call(context, font, formatCache, text, x, y, color, drawShadow);
    }
}
