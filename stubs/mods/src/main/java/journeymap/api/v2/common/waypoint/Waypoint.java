// Stand-in for JourneyMap's Waypoint: a named position in one dimension.
package journeymap.api.v2.common.waypoint;

import net.minecraft.core.BlockPos;

public final class Waypoint {
    private final BlockPos pos;
    private final String name;
    private final String primaryDimension;
    // Whether JourneyMap saves it with the world.
    private final boolean persistent;

    Waypoint(BlockPos pos, String name, String primaryDimension, boolean persistent) {
        this.pos = pos;
        this.name = name;
        this.primaryDimension = primaryDimension;
        this.persistent = persistent;
    }

    public BlockPos getBlockPos() {
        return pos;
    }

    public String getName() {
        return name;
    }

    public String getPrimaryDimension() {
        return primaryDimension;
    }
}
