// Stand-in for Minecraft's BakedGlyph: a glyph ready to draw (named by a mixin target only).
package net.minecraft.client.gui.font.glyphs;

public interface BakedGlyph {
}
