// Stand-in for Taffy's FlexWrap: only the members this mod calls.
package dev.vfyjxf.taffy.style;

public enum FlexWrap {
    NO_WRAP, WRAP
}
