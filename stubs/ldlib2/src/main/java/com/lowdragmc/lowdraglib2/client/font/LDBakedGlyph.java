// Stand-in for LDLib2's LDBakedGlyph (a mixin target): only the members this mod calls.
package com.lowdragmc.lowdraglib2.client.font;

/** A glyph baked into a font atlas; none is baked. */
public class LDBakedGlyph {
}
