/*
 * After TextArea.setSelection runs, clamps both ends of the selection. Each line index is kept
 * within the existing lines, and each column within its line's length.
 */
package dev.pellatec.embersquesting.mixin;

import com.lowdragmc.lowdraglib2.gui.ui.data.Cursor;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextArea;

import java.util.List;

import net.minecraft.util.Mth;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = TextArea.class, remap = false)
public abstract class TextAreaMixin {
    @Shadow
    @Final
    protected List<String> lines;

    @Shadow
    private int selStartLine;

    @Shadow
    private int selStartCol;

    @Shadow
    private int selEndLine;

    @Shadow
    private int selEndCol;

    // Keeps the selection inside the existing lines and columns.
    @Inject(method = "setSelection", at = @At("TAIL"))
    private void eq$clampSelection(Cursor start, Cursor end, CallbackInfo ci) {
        // With no lines there is no valid index, so the selection is left as set; clamping to size
        // - 1 would give -1.
        if (lines.isEmpty()) {
            return;
        }
        selStartLine = Mth.clamp(selStartLine, 0, lines.size() - 1);
        // The line is clamped first so that the column is checked against that line. For example,
        // column 9 on a 4-character line becomes 4, the end of the line.
        selStartCol = Mth.clamp(selStartCol, 0, lines.get(selStartLine).length());
        selEndLine = Mth.clamp(selEndLine, 0, lines.size() - 1);
        selEndCol = Mth.clamp(selEndCol, 0, lines.get(selEndLine).length());
    }
}
