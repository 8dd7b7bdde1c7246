// Stand-in for Taffy's TaffyTree: only the members this mod calls.
package dev.vfyjxf.taffy;

public class TaffyTree {
    private boolean rounding;

    /** Round computed layouts to whole pixels. */
    public void enableRounding() {
        rounding = true;
    }

    public boolean isRounding() {
        return rounding;
    }
}
