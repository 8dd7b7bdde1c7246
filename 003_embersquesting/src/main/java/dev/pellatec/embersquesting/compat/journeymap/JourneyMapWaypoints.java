/*
 * Connects the mod's map interface to JourneyMap's client API. JourneyMap calls initialize with
 * its API, which is stored in a static field, and available reports whether that has happened yet.
 * Waypoints are created and removed under the "embersquesting" namespace. add and remove use the
 * API directly, so they rely on available being true first.
 */
package dev.pellatec.embersquesting.compat.journeymap;

import dev.pellatec.embersquesting.client.compat.MapCompat;

import java.util.List;

import journeymap.api.v2.client.IClientAPI;
import journeymap.api.v2.client.IClientPlugin;
import journeymap.api.v2.common.JourneyMapPlugin;
import journeymap.api.v2.common.waypoint.WaypointFactory;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

@JourneyMapPlugin(apiVersion = "2.0.0-SNAPSHOT")
public class JourneyMapWaypoints implements IClientPlugin, MapCompat  {
    @Nullable
    private static IClientAPI api;

    @Override
    public void initialize(IClientAPI jm) {
        api = jm;
    }

    @Override
    public String getModId() {
        return "embersquesting";
    }

    @Override
    public String name() {
        return "JourneyMap";
    }

    @Override
    public boolean available() {
        return api != null;
    }

    @Override
    public boolean add(BlockPos pos, String name, ResourceKey<Level> dimension) {
        // The waypoint is built in the same namespace that remove later searches, so remove can
        // find it.
        api.addWaypoint("embersquesting", WaypointFactory.createWaypoint("embersquesting", pos, name, dimension, true));
        return true;
    }

    @Override
    public boolean remove(BlockPos pos, String name, ResourceKey<Level> dimension) {
        // Dimensions are compared as identifier strings, because a stored waypoint exposes its
        // primary dimension as a string.
        var dim = dimension.identifier().toString();
        var removed = false;
        // Iterate a copy, since waypoints are removed from the live collection.
        for (var w : List.copyOf(api.getWaypoints("embersquesting"))) {
            if (w.getBlockPos().equals(pos) && w.getName().equals(name)
                    && dim.equals(w.getPrimaryDimension())) {
                api.removeWaypoint("embersquesting", w);
                // Every waypoint that matches position, name and dimension is removed, so
                // duplicates go together; the result is true if at least one was removed.
                removed = true;
            }
        }
        return removed;
    }
}
