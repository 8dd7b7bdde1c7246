/*
 * Before a lowdraglib text draw, moves the text origin onto the nearest physical pixel. This
 * happens only while the quest screen, window or HUD is drawing, and only when the pose is an
 * unrotated, positive, uniform scale. Any other draw passes through unchanged, and require = 0
 * lets the game run if the target method is absent.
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

/**
 * Snaps quest UI text to whole pixels when the pose is an unrotated uniform scale whose line height lands on whole
 * pixels.
 */
@Mixin(value = LDFonts.class, remap = false)
public class LDFontsMixin {
	@WrapMethod(method = "drawText(Lcom/lowdragmc/lowdraglib2/gui/ui/rendering/GUIContext;Lnet/minecraft/client/gui/Font;Ljava/lang/Object;Ljava/util/function/Supplier;FFIZ)V", require = 0)
	private static void eq$snap(GUIContext context, Font font, Object key, Supplier<FormattedCharSequence> text,
			float x, float y, int color, boolean dropShadow, Operation<Void> original) {
		Matrix3x2f pose = context.pose.pose;
		// A drawing QuestWindow uses its own GUI scale; otherwise the main window's scale applies.
		float gui = (float) (QuestWindow.drawing() ? QuestWindow.guiScale() : Minecraft.getInstance().getWindow().getGuiScale());
		// Physical height of a 9-unit text line. For example, scale 1.5 at GUI 2 gives 27 and
		// snaps, while 1.25 at GUI 3 gives 33.75 and does not.
		float line = 9.0F * pose.m00() * gui;
		if ((Minecraft.getInstance().screen instanceof QuestScreen || QuestWindow.drawing() || QuestHud.drawing()) &&
				pose.m01() == 0 && pose.m10() == 0 && pose.m00() > 0 && pose.m00() == pose.m11() &&
				Math.abs(line - Math.round(line)) <= 0.02F) {
			// Maps x to screen units, then to physical pixels, rounds, and inverts both steps.
			// With m00 2, m20 0.3, GUI 2 and x 10.2: 20.7 becomes 41.4, rounds to 41, then 20.5,
			// and x is 10.1.
			x = (Math.round((pose.m00() * x + pose.m20()) * gui) / gui - pose.m20()) / pose.m00();
			// Same snapping for y, using the vertical scale and translation.
			y = (Math.round((pose.m11() * y + pose.m21()) * gui) / gui - pose.m21()) / pose.m11();
		}
		original.call(context, font, key, text, x, y, color, dropShadow);
	}
}
