package dev.pellatec.embersquesting.client.world;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

import org.jetbrains.annotations.Nullable;

/**
 * Find a route a player can follow over the land, by A* on a grid of walkable columns. It
 * refuses to slip diagonally between two blocked cells that meet only at a corner.
 */
final class WorldWalk {

    private WorldWalk() {
    }

    interface Ground {
        boolean walkable(int x, int z);
    }

    /**
     * A route between two columns, or null where none reaches within the budget. The margin widens
     * the box the search is allowed to stray over.
     */
    static @Nullable List<int[]> find(Ground ground, int sx, int sz, int gx, int gz, int margin, float maxCost) {
        // An unwalkable goal can never be reached, so this returns before allocating the grid.
        if (!ground.walkable(gx, gz)) return null;
        var minX = Math.min(sx, gx) - margin;
        var minZ = Math.min(sz, gz) - margin;
        // The box covers both endpoints plus the margin on every side. For example, sx=0, gx=3,
        // margin=2 gives a width of 8, from x=-2 to x=5.
        var width = Math.abs(sx - gx) + margin * 2 + 1;
        var depth = Math.abs(sz - gz) + margin * 2 + 1;
        var walkable = new boolean[width * depth];
        for (var i = 0; i < walkable.length; i++) {
            walkable[i] = ground.walkable(minX + i % width, minZ + i / width);
        }
        var start = (sz - minZ) * width + (sx - minX);
        var goal = (gz - minZ) * width + (gx - minX);
        // The start counts as walkable wherever it stands.
        walkable[start] = true;
        var cost = new float[width * depth];
        var came = new int[cost.length];
        Arrays.fill(cost, Float.MAX_VALUE);
        cost[start] = 0;
        var frontier = new PriorityQueue<float[]>(Comparator.comparingDouble(e -> e[0]));
        frontier.add(new float[]{guess(sx - gx, sz - gz), start});
        while (!frontier.isEmpty()) {
            var e = frontier.poll();
            var c = (int) e[1];
            var cx = c % width;
            var cz = c / width;
            if (c == goal) break;
            // Stale queue entries, left behind when a cheaper cost was found later, are skipped.
            // The small epsilon absorbs float rounding.
            if (e[0] > cost[c] + guess(cx + minX - gx, cz + minZ - gz) + .001f) continue;
            for (var dx = -1; dx <= 1; dx++) for (var dz = -1; dz <= 1; dz++) {
                int nx = cx + dx, nz = cz + dz;
                if ((dx == 0 && dz == 0) || nx < 0 || nz < 0 || nx >= width || nz >= depth) continue;
                if (!walkable[nz * width + nx]) continue;
                // A diagonal between two blocked cells that only touch at the corner would cut it.
                if (dx != 0 && dz != 0 && (!walkable[cz * width + nx] || !walkable[nz * width + cx])) continue;
                var n = nz * width + nx;
                var g = cost[c] + (dx != 0 && dz != 0 ? 1.4142135f : 1f);
                // Steps past maxCost are never recorded, so a goal beyond the budget stays at
                // MAX_VALUE and the method returns null.
                if (g < cost[n] && g <= maxCost) {
                    cost[n] = g;
                    came[n] = c;
                    frontier.add(new float[]{g + guess(nx + minX - gx, nz + minZ - gz), n});
                }
            }
        }
        // The path excludes the start and ends at the goal. When start equals goal it comes back
        // empty rather than null.
        if (cost[goal] == Float.MAX_VALUE) return null;
        var path = new ArrayList<int[]>();
        for (var c = goal; c != start; c = came[c]) path.add(0, new int[]{c % width + minX, c / width + minZ});
        return path;
    }

    /**
     * The smallest cost on this grid of travelling {@code (dx, dz)} — the admissible guess.
     */
    private static float guess(int dx, int dz) {
        var x = Math.abs(dx);
        var z = Math.abs(dz);
        // This is the octile distance. For example, (3, 1) gives 3 + 0.414 = 3.414, which equals
        // one diagonal step plus two straight ones. It never overestimates, so A* stays optimal.
        return Math.max(x, z) + Math.min(x, z) * .41421357f;
    }
}
