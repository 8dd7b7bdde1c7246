// Stand-in for Xaero's Waypoint: a named, coloured position on the minimap.
package xaero.common.minimap.waypoints;

import xaero.hud.minimap.waypoint.WaypointColor;
import xaero.hud.minimap.waypoint.WaypointPurpose;

public class Waypoint {
    private final int x;
    private final int y;
    private final int z;
    private final String name;
    private final String initials;
    private final WaypointColor color;
    private final WaypointPurpose purpose;
    private final boolean temporary;

    public Waypoint(int x, int y, int z, String name, String initials, WaypointColor color, WaypointPurpose purpose,
                    boolean temporary) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.name = name;
        this.initials = initials;
        this.color = color;
        this.purpose = purpose;
        this.temporary = temporary;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public String getName() {
        return name;
    }
}
