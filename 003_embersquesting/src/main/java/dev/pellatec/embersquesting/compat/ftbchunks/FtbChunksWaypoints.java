/*
 * Mirrors quest waypoints into FTB Chunks through its client API. available() only checks that a
 * waypoint manager exists. add() and remove() each look up the manager for the given dimension
 * afresh on every call. remove() deletes every waypoint there whose position and name both match.
 */
package dev.pellatec.embersquesting.compat.ftbchunks;

import dev.ftb.mods.ftbchunks.api.FTBChunksAPI;
import dev.ftb.mods.ftbchunks.api.client.waypoint.Waypoint;
import dev.ftb.mods.ftbchunks.api.client.waypoint.WaypointManager;
import dev.pellatec.embersquesting.client.compat.MapCompat;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** {@link MapCompat} backend that mirrors quest waypoints into FTB Chunks. */
public class FtbChunksWaypoints implements MapCompat {

    @Override
    public String name() {
        return "FTB Chunks";
    }

    @Override
    public boolean available() {
        return FTBChunksAPI.clientApi().getWaypointManager().isPresent();
    }

    @Override
    public boolean add(BlockPos pos, String name, ResourceKey<Level> dimension) {
        Optional<WaypointManager> manager = FTBChunksAPI.clientApi().getWaypointManager(dimension);
        // Optional.map yields a value only when a manager exists for the dimension and
        // addWaypointAt returns non-null, so a dimension without a manager gives false; the
        // created waypoint itself is discarded.
        return manager.map(waypoints -> waypoints.addWaypointAt(pos, name)).isPresent();
    }

    @Override
    public boolean remove(BlockPos pos, String name, ResourceKey<Level> dimension) {
        Optional<WaypointManager> manager = FTBChunksAPI.clientApi().getWaypointManager(dimension);
        if (manager.isEmpty()) return false;
        // The matches are collected into their own list before any removal, so removing waypoints
        // does not alter the collection being searched.
        List<Waypoint> matching = matching(manager.get(), pos, name);
        // remove every waypoint with this position and name
        matching.forEach(manager.get()::removeWaypoint);
        // True when at least one waypoint was removed; duplicates at the same position and name
        // are all removed in one call.
        return !matching.isEmpty();
    }

    /**
     * Both checks use equals, so a waypoint with the same position but a differently cased name is
     * not matched.
     */
    private static List<Waypoint> matching(
            WaypointManager manager, BlockPos pos, String name) {
        return manager.getAllWaypoints().stream()
                .filter(wp -> wp.getPos().equals(pos) && wp.getName().equals(name))
                .toList();
    }
}
