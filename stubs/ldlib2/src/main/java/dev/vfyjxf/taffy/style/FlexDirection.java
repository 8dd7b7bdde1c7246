// Stand-in for Taffy's FlexDirection: only the members this mod calls.
package dev.vfyjxf.taffy.style;

public enum FlexDirection {
    ROW, COLUMN
}
