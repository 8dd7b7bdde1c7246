// Stand-in for LDLib2's LDFonts (a mixin target): only the members this mod calls.
package com.lowdragmc.lowdraglib2.client.font;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;

public class LDFonts {
    /** The font UI text is measured and drawn with. */
    public static Font font() {
        return Minecraft.getInstance().font;
    }
}
