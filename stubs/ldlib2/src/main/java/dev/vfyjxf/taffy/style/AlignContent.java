// Stand-in for Taffy's AlignContent: only the members this mod calls.
package dev.vfyjxf.taffy.style;

public enum AlignContent {
    FLEX_START, CENTER, FLEX_END
}
