// Stand-in for FTB Chunks' Waypoint: a named position on the map.
package dev.ftb.mods.ftbchunks.api.client.waypoint;

import net.minecraft.core.BlockPos;

public final class Waypoint {
    private final BlockPos pos;
    private final String name;

    Waypoint(BlockPos pos, String name) {
        this.pos = pos;
        this.name = name;
    }

    public BlockPos getPos() {
        return pos;
    }

    public String getName() {
        return name;
    }
}
