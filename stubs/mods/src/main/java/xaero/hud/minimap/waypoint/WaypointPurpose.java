// Stand-in for Xaero's WaypointPurpose: only the purpose this mod uses.
package xaero.hud.minimap.waypoint;

public enum WaypointPurpose {
    NORMAL
}
