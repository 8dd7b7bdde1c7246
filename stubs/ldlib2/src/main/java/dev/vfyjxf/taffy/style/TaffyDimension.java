// Stand-in for Taffy's TaffyDimension: only the members this mod calls.
package dev.vfyjxf.taffy.style;

/** A length in pixels, or auto. */
public record TaffyDimension(boolean isLength, float value) {
    public static TaffyDimension length(float value) {
        return new TaffyDimension(true, value);
    }

    public static TaffyDimension auto() {
        return new TaffyDimension(false, 0);
    }
}
