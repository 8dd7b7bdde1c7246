// Stand-in for Taffy's AlignItems: only the members this mod calls.
package dev.vfyjxf.taffy.style;

public enum AlignItems {
    FLEX_START, CENTER, FLEX_END
}
