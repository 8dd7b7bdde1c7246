// Stand-in for AE2's AEColor: the sixteen dye colours, then the uncoloured (fluix) one.
package appeng.api.util;

public enum AEColor {
    WHITE, ORANGE, MAGENTA, LIGHT_BLUE, YELLOW, LIME, PINK, GRAY, LIGHT_GRAY, CYAN, PURPLE, BLUE, BROWN, GREEN, RED,
    BLACK, TRANSPARENT
}
