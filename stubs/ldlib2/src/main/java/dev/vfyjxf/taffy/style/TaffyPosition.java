// Stand-in for Taffy's TaffyPosition: only the members this mod calls.
package dev.vfyjxf.taffy.style;

public enum TaffyPosition {
    RELATIVE, ABSOLUTE
}
