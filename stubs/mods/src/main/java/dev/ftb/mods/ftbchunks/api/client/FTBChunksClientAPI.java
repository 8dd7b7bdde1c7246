// Stand-in for FTB Chunks' client API: a waypoint manager per dimension the client has been in.
package dev.ftb.mods.ftbchunks.api.client;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import dev.ftb.mods.ftbchunks.api.client.waypoint.WaypointManager;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class FTBChunksClientAPI {
    private final Map<ResourceKey<Level>, WaypointManager> managers = new HashMap<>();

    /** The manager of the dimension the client is in; empty outside a world. */
    public Optional<WaypointManager> getWaypointManager() {
        Level level = Minecraft.getInstance().level;
        return level == null ? Optional.empty() : getWaypointManager(level.dimension());
    }

    public Optional<WaypointManager> getWaypointManager(ResourceKey<Level> dimension) {
        return Optional.of(managers.computeIfAbsent(dimension, key -> new WaypointManager()));
    }
}
