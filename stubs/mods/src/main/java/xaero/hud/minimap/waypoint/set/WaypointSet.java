// Stand-in for Xaero's WaypointSet: keeps a set of waypoints.
package xaero.hud.minimap.waypoint.set;

import java.util.ArrayList;
import java.util.List;

import xaero.common.minimap.waypoints.Waypoint;

public class WaypointSet {
    private final List<Waypoint> waypoints = new ArrayList<>();

    public void add(Waypoint waypoint) {
        waypoints.add(waypoint);
    }

    public void remove(Waypoint waypoint) {
        waypoints.remove(waypoint);
    }

    public Iterable<Waypoint> getWaypoints() {
        return waypoints;
    }
}
