// Stand-in for JourneyMap's WaypointFactory: makes waypoints.
package journeymap.api.v2.common.waypoint;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class WaypointFactory {
    private WaypointFactory() {
    }

    /**
     * modId is ignored here, while JourneyMap's waypoint records the mod that made it.
     */
    public static Waypoint createWaypoint(String modId, BlockPos pos, String name, ResourceKey<Level> dimension,
                                          boolean persistent) {
        return new Waypoint(pos.immutable(), name, dimension.identifier().toString(), persistent);
    }
}
