/*
 * Adds and removes quest waypoints in Xaero's Minimap for the MapCompat interface. Both edits look
 * up the current minimap world through world(), change its current waypoint set and call save
 * straight away. Minimap calls are wrapped so that a LinkageError becomes a false result rather
 * than a crash.
 */
package dev.pellatec.embersquesting.compat.xaero;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.client.compat.MapCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import xaero.common.minimap.waypoints.Waypoint;
import xaero.hud.minimap.BuiltInHudModules;
import xaero.hud.minimap.module.MinimapSession;
import xaero.hud.minimap.waypoint.WaypointColor;
import xaero.hud.minimap.waypoint.WaypointPurpose;
import xaero.hud.minimap.world.MinimapWorld;

public class XaeroWaypoints implements MapCompat {

    @Override
    public String name() {
        return "Xaero's Minimap";
    }

    @Override
    public boolean available() {
        // A missing or incompatible minimap shows up as a linkage error
        try {
            return world() != null;
        } catch (LinkageError e) {
            return false;
        }
    }

    @Nullable
    private static MinimapWorld world() {
        MinimapSession session = BuiltInHudModules.MINIMAP.getCurrentSession();
        return session == null ? null : session.getWorldManager().getCurrentWorld();
    }

    @Override
    public boolean add(BlockPos pos, String name, ResourceKey<Level> dimension) {
        try {
            MinimapWorld world = world();
            // A position in any dimension other than the client's current one returns false and
            // writes nothing.
            if (world == null || !dimension.equals(Minecraft.getInstance().level.dimension())) {
                return false;
            }
            // The label is the name's first character in upper case, e.g. "forge" gives "F"; an
            // empty name gets "Q".
            String initials = name.isEmpty() ? "Q" : name.substring(0, 1).toUpperCase(Locale.ROOT);
            world.getCurrentWaypointSet().add(new Waypoint(pos.getX(), pos.getY(), pos.getZ(), name, initials,
                    WaypointColor.GOLD, WaypointPurpose.NORMAL, false));
            // A failed save is only logged, so true is still returned once the waypoint is in the
            // set.
            save(world);
            return true;
        } catch (LinkageError e) {
            Constants.LOGGER.warn("Could not add a Xaero's Minimap waypoint", e);
            return false;
        }
    }

    @Override
    public boolean remove(BlockPos pos, String name, ResourceKey<Level> dimension) {
        try {
            MinimapWorld world = world();
            if (world == null || !dimension.equals(Minecraft.getInstance().level.dimension())) {
                return false;
            }
            // Matches are collected first and removed afterwards so the list is not changed while
            // it is being iterated. Every waypoint with these exact coordinates and this exact
            // name is removed, not only the first.
            List<Waypoint> matching = new ArrayList<>();
            for (Waypoint waypoint : world.getCurrentWaypointSet().getWaypoints()) {
                if (waypoint.getX() == pos.getX() && waypoint.getY() == pos.getY() && waypoint.getZ() == pos.getZ()
                        && waypoint.getName().equals(name)) {
                    matching.add(waypoint);
                }
            }
            if (matching.isEmpty()) {
                return false;
            }
            matching.forEach(world.getCurrentWaypointSet()::remove);
            save(world);
            return true;
        } catch (LinkageError e) {
            Constants.LOGGER.warn("Could not remove a Xaero's Minimap waypoint", e);
            return false;
        }
    }

    private static void save(MinimapWorld world) {
        try {
            BuiltInHudModules.MINIMAP.getCurrentSession().getWorldManagerIO().saveWorld(world);
        } catch (IOException e) {
            Constants.LOGGER.warn("Could not save Xaero's Minimap waypoints", e);
        }
    }
}
