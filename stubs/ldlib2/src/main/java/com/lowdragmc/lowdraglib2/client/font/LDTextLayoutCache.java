// Stand-in for LDLib2's LDTextLayoutCache (a mixin target): only the members this mod calls.
package com.lowdragmc.lowdraglib2.client.font;

/** Laid-out text runs; no text is laid out. */
public class LDTextLayoutCache {
    /** One glyph at its position in a laid-out run, with the extra shift of its bold copy. */
    public record PositionedGlyph(float x, float y, float boldOffset) {
    }
}
