// Stand-in for Xaero's MinimapWorld: one world's waypoint set.
package xaero.hud.minimap.world;

import xaero.hud.minimap.waypoint.set.WaypointSet;

public class MinimapWorld {
    private final WaypointSet currentWaypointSet = new WaypointSet();

    public WaypointSet getCurrentWaypointSet() {
        return currentWaypointSet;
    }
}
