// Stand-in for JourneyMap's IClientAPI: keeps the waypoints each mod adds.
package journeymap.api.v2.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import journeymap.api.v2.common.waypoint.Waypoint;

public class IClientAPI {
    private final Map<String, List<Waypoint>> waypoints = new HashMap<>();

    /**
     * Waypoints are only kept in memory; JourneyMap also draws them and saves persistent ones.
     */
    public void addWaypoint(String modId, Waypoint waypoint) {
        waypoints.computeIfAbsent(modId, key -> new ArrayList<>()).add(waypoint);
    }

    public List<Waypoint> getWaypoints(String modId) {
        return waypoints.getOrDefault(modId, List.of());
    }

    public void removeWaypoint(String modId, Waypoint waypoint) {
        waypoints.getOrDefault(modId, new ArrayList<>()).remove(waypoint);
    }
}
