// Stand-in for Taffy's Overflow: only the members this mod calls.
package dev.vfyjxf.taffy.style;

public enum Overflow {
    VISIBLE, HIDDEN
}
