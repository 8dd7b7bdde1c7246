// Stand-in for Xaero's WaypointColor: only the colour this mod uses.
package xaero.hud.minimap.waypoint;

public enum WaypointColor {
    GOLD
}
