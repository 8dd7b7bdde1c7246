package dev.pellatec.embersquesting.client.world;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

import org.jetbrains.annotations.Nullable;

/**
 * Builds deterministic voxel worlds from quest-map layouts.
 */
public final class WorldBuilder {

    /** The end points of one authored connection, plus every cell of the route itself. */
    public record Route(String from, String to, int[] cells) {}

    /** Throne anchor for one authored quest. */
    public static final class Site {
        final String id;
        int x, z;
        final int design;
        final int kind;

        Site(String id, int x, int z, int design, int kind) {
            this.id = id;
            this.x = x;
            this.z = z;
            this.design = design;
            this.kind = kind;
        }

        public String id() {
            return id;
        }

        public int x() {
            return x;
        }

        public int z() {
            return z;
        }

        public int design() {
            return design;
        }

        /** Height of the crowning capstone above the walkable platform top. */
        public float top() {
            // Design 2 gives 2.5, design 3 gives 1, and any other gives 1.5.
            return design == 2 ? 2.5F : design == 3 ? 1F : 1.5F;
        }
    }

    /** Applies blocks to a concrete world; local targets may resolve structure components. */
    public interface Placer {
        void put(int x, int y, int z, BlockState state);
        BlockState get(int x, int y, int z);
        @Nullable
        default WorldStructures.Structure structure(String id) {
            return null;
        }
        default void entity(int x, int y, int z, WorldStructures.Part part) {}
    }

    /** Grid bounds, sites, routes and per-cell data of one built world. */
    public static final class Layout {
        int seed, minX, minZ, w, d, ox, oz;
        BlockState ground;
        final List<Site> sites = new ArrayList<>();
        final Map<String, Site> byId = new HashMap<>();
        /**
         * Insertion order is kept, so route passes run in a fixed order for a given layout.
         */
        final Map<List<String>, Route> routes = new LinkedHashMap<>();
        int questMinX, questMaxX, questMinZ, questMaxZ;
        int landMinX, landMaxX, landMinZ, landMaxZ, landCells;
        float fogStart, fogEnd;
        final List<Spire> spires = new ArrayList<>();
        // Straight bridge arms: start x, start z, step x, step z and length.
        final List<int[]> arms = new ArrayList<>();
        // Per-cell data, indexed by at(x, z).
        float[] dist, inland;
        boolean[] land;
        byte[] level, flags;
        int[] thick;
        byte[] wall;
        BlockState[] routeGround;

        int at(int x, int z) {
            // Row-major index, valid only when inside(x, z) holds. With minX -4, minZ -2 and w 10,
            // cell (0, 0) maps to 2 * 10 + 4 = 24.
            return (z - minZ) * w + (x - minX);
        }

        boolean inside(int x, int z) {
            return x >= minX && z >= minZ && x < minX + w && z < minZ + d;
        }

        float far(int x, int z) {
            // Distance from the world origin to the centre of the cell.
            return Mth.sqrt((x + 0.5F) * (x + 0.5F) + (z + 0.5F) * (z + 0.5F));
        }

        float fade(int x, int z) {
            // Full strength up to fogStart, then linear down to 0.3 at fogEnd and beyond. With
            // fogStart 20, fogEnd 40 and far 30, this gives 1 - 0.7 * 0.5 = 0.65.
            return Mth.clamp(1F - 0.7F * (far(x, z) - fogStart) / (fogEnd - fogStart), 0.3F, 1F);
        }

        public float fogStart() {
            return fogStart;
        }

        public float fogEnd() {
            return fogEnd;
        }

        public List<Site> sites() {
            // Read-only view that still reflects later changes to the list.
            return Collections.unmodifiableList(sites);
        }

        @Nullable
        public Site site(String id) {
            return byId.get(id);
        }

        public Collection<Route> routes() {
            return Collections.unmodifiableCollection(routes.values());
        }

        public int landMinX() {
            return landMinX;
        }

        public int landMaxX() {
            return landMaxX;
        }

        public int landMinZ() {
            return landMinZ;
        }

        public int landMaxZ() {
            return landMaxZ;
        }

        /** Half-diagonal of the land bounds, in cells. */
        public float radius() {
            // Land spanning 10 by 10 cells gives 0.5 * sqrt(200), about 7.07.
            float x = landMaxX - landMinX + 1F, z = landMaxZ - landMinZ + 1F;
            return 0.5F * Mth.sqrt(x * x + z * z);
        }

        /** Doubled-grid to centred cell space. */
        public float cellX(float gridX) {
            // Grid x 3 maps to 2.5 * 2 + 0.5 - ox = 5.5 - ox.
            return (gridX - 0.5F) * 2.0F + 0.5F - ox;
        }

        public float cellZ(float gridY) {
            return (gridY - 0.5F) * 2.0F + 0.5F - oz;
        }

        /** Route material, falling back for any cell outside the authored bounds. */
        public BlockState routeGround(int x, int z) {
            // Empty entries also fall back to the ground material.
            BlockState state = inside(x, z) ? routeGround[at(x, z)] : null;
            return state == null ? ground : state;
        }
    }

    private static final class Spire {
        final int x, z;
        final float r;
        final int top;
        int base;
        // Per-height radius and centre offsets, starting at base.
        float[] rad, ox, oz;

        Spire(int x, int z, float r, int top) {
            this.x = x;
            this.z = z;
            this.r = r;
            this.top = top;
        }

        boolean in(int x, int y, int z) {
            int j = y - base;
            // Index j counts up from base, so the rad, ox and oz arrays need top - base + 1
            // entries.
            if (j < 0 || y > top) return false;
            float dx = x - this.x - ox[j], dz = z - this.z - oz[j];
            return dx * dx + dz * dz <= rad[j] * rad[j];
        }
    }

    /** Layout, theme and placer plus the cell primitives every pass shares. */
    private static final class Work {
        final Layout l;
        final WorldTheme t;
        final Placer placer;

        Work(Layout l, WorldTheme t, Placer placer) {
            this.l = l;
            this.t = t;
            this.placer = placer;
        }

        /**
         * Inverse of Layout.at for a flat index.
         */
        int x(int i) { return i % l.w + l.minX; }
        int z(int i) { return i / l.w + l.minZ; }
        boolean land(int x, int z) { return l.inside(x, z) && l.land[l.at(x, z)]; }
        boolean is(int x, int z, int flag) { return l.inside(x, z) && (l.flags[l.at(x, z)] & flag) != 0; }
        /**
         * level, dist and inland do no bounds check, so callers must pass cells inside the layout.
         */
        int level(int x, int z) { return l.level[l.at(x, z)]; }
        float dist(int x, int z) { return l.dist[l.at(x, z)]; }
        float inland(int x, int z) { return l.inland[l.at(x, z)]; }
        int wall(int x, int z) { return l.inside(x, z) ? l.wall[l.at(x, z)] : 0; }
        boolean beside(int x, int z, int flag) {
            return is(x + 1, z, flag) || is(x - 1, z, flag) || is(x, z + 1, flag) || is(x, z - 1, flag);
        }
        float h(int x, int z, int salt) { return hash(x, z, l.seed + salt); }
        void set(int x, int y, int z, BlockState state) { placer.put(x, y, z, state); }
        BlockState get(int x, int y, int z) { return placer.get(x, y, z); }

        // Land with none of the blocking flags set, including cells already claimed by use().
        boolean open(int x, int z) {
            // 0x57 includes 0x40, the bit set by use(), so a claimed cell is never open again.
            // Flags 8 and 32 are outside the mask and do not block.
            return land(x, z) && (l.flags[l.at(x, z)] & 0x57) == 0;
        }

        // Open land with a non-negative distance value.
        boolean small(int x, int z) {
            return open(x, z) && dist(x, z) >= 0F;
        }

        boolean tall(int x, int z, float clear) {
            // Beyond open, a tall cell must lack flag 32, have dist at least clear and inland at
            // least 2.
            return open(x, z) && !is(x, z, 32) && dist(x, z) >= clear && inland(x, z) >= 2F;
        }

        // Marks the square of cells within reach as claimed.
        void use(int x, int z, int reach) {
            // Reach 0 claims only the cell itself, and reach 1 claims a 3 by 3 square.
            for (int dz = -reach; dz <= reach; dz++)
                for (int dx = -reach; dx <= reach; dx++) if (l.inside(x + dx, z + dz)) l.flags[l.at(x + dx, z + dz)] |= 0x40;
        }

        int[] shuffled(int salt) {
            return order(l, salt);
        }

        int floor(int x, int z) {
            if (!land(x, z)) return 1000;
            // Cells off the land read as 1000, and bridge-form cells with flag 8 or 16 read as
            // -15.
            return t.form() == WorldTheme.Form.BRIDGES && is(x, z, 24) ? -15 : level(x, z);
        }

        boolean thin(int x, int z, int salt) {
            return h(x, z, salt) < l.fade(x, z);
        }

        // Whether a structure up to this height stays within the sight limit of the cell.
        boolean rise(int x, int z, int top) {
            return top <= sight(l, x, z);
        }

        float grove(int x, int z, float sparse, float dense) {
            // Noise above 0.25 picks the dense rate, and both rates are scaled down by fog.
            return (noise(x / 9F, z / 9F, l.seed + 169) > 0.25F ? dense : sparse) * l.fade(x, z);
        }

    }

    private static void pillar(Work w, int x, int z) {
        // For hash values from 0 to 1, this gives 2 to 4 layers. 2.99 keeps an input of 1 at 4.
        int g = w.level(x, z), h = 2 + (int) (w.h(x, z, 241) * 2.99F);
        for (int k = 1; k <= h; k++) w.set(x, g + k, z, b(w.h(x, z + k, 242) < 0.3F ? Blocks.CRACKED_DEEPSLATE_BRICKS : (k == h ? Blocks.CHISELED_DEEPSLATE : Blocks.DEEPSLATE_BRICKS)));
        float r = w.h(x, z, 243);
        if (r < 0.4F) w.set(x, g + h + 1, z, b(Blocks.SOUL_LANTERN));
        else if (r < 0.6F) w.set(x, g + h + 1, z, b(Blocks.DEEPSLATE_TILE_SLAB));
        if (w.open(x + 1, z) && w.level(x + 1, z) == g && w.h(x, z, 244) < 0.5F) {
            BlockState f = WorldTheme.with(b(Blocks.DARK_OAK_FENCE), BlockStateProperties.WEST, true);
            w.set(x + 1, g + 1, z, f);
            if (!w.is(x + 1, z, 32)) w.set(x + 1, g + 2, z, f);
        }
        // Reach 2 claims the 5 by 5 square around the pillar.
        w.use(x, z, 2);
    }

    private static boolean arch(Work w, int x, int z) {
        int g = w.level(x, z);
        // All four cells along +x must be open, lack flag 32 and share one level. Otherwise
        // nothing is placed.
        for (int k = 0; k <= 3; k++)
            if (!w.open(x+k,z) || w.is(x+k,z,32) || w.level(x+k,z)!=g) return false;
        // A broken arch has a right post only 2 high, no top block at x + 2, and rubble at its
        // foot instead.
        boolean broken = w.h(x, z, 245) < 0.5F;
        for (int y = 1; y <= 4; y++) {
            w.set(x,   g + y, z, b(y==4 ? Blocks.DEEPSLATE_TILES : Blocks.DEEPSLATE_BRICKS));
            if (!broken || y<=2) w.set(x+3, g + y, z, b(y==4 ? Blocks.DEEPSLATE_TILES : (w.h(x+3, z+y, 246)<0.3F ? Blocks.CRACKED_DEEPSLATE_BRICKS : Blocks.DEEPSLATE_BRICKS)));
        }
        w.set(x+1, g + 4, z, b(Blocks.DEEPSLATE_TILES));
        w.set(x+1, g + 3, z, WorldTheme.with(b(Blocks.SOUL_LANTERN), BlockStateProperties.HANGING, true));
        if (broken) w.set(x+2, g + 1, z, b(Blocks.COBBLED_DEEPSLATE));
        else w.set(x+2, g + 4, z, b(Blocks.DEEPSLATE_TILES));
        // Claims a 6 by 3 block of cells around the span.
        for (int k = 0; k <= 3; k++) w.use(x+k,z,1);
        return true;
    }

    private static void deepDark(Work w) {
        frame(w);
        Block[] gray = {(Block) Blocks.DYED_CANDLE.gray()};
        BlockState[] city = {b(Blocks.DEEPSLATE_BRICKS), b(Blocks.CRACKED_DEEPSLATE_BRICKS), b(Blocks.DEEPSLATE_TILES), b(Blocks.CRACKED_DEEPSLATE_TILES)};
        // Budgets scale with land size. At 6000 land cells: 24 sensors (50 clamped), 6 shriekers
        // (12 clamped), 3 catalysts and 10 fires (20 clamped).
        int sensors = Mth.clamp(w.l.landCells / 120, 2, 24);
        int shriekers = Mth.clamp(w.l.landCells / 500, 1, 6);
        int catalysts = 1 + w.l.landCells / 2500, fires = Mth.clamp(w.l.landCells / 300, 1, 10);
        int chests = 1;
        for (int i : w.shuffled(232)) {
            int x = w.x(i), z = w.z(i);
            if (w.tall(x, z, 2.4F) && w.h(x, z, 230) < 0.15F * w.l.fade(x, z) && w.rise(x, z, w.level(x, z) + 5)) {
                float pick = w.h(x, z, 233);
                if (pick < 0.35F && arch(w, x, z)) continue;
                // A failed arch falls through to ruin() because pick is also below 0.65. The only
                // chest is spent only when ruin() reports success. Either way the cell takes no
                // smaller feature.
                if (pick < 0.65F) { if (ruin(w, x, z, city, b(Blocks.DEEPSLATE_TILE_SLAB), chests > 0 ? b(Blocks.CHEST) : null)) chests--; }
                else pillar(w, x, z);
                continue;
            }
            // A sculk catalyst with a ring of sculk on the level cells around it.
            if (catalysts > 0 && w.open(x, z) && w.dist(x, z) >= 2.2F && w.inland(x, z)>=2F) {
                int g = w.level(x, z);
                w.set(x, g, z, b(Blocks.SCULK_CATALYST));
                for (int dz = -1; dz <= 1; dz++)
                    for (int dx = -1; dx <= 1; dx++)
                        if ((dx != 0 || dz != 0) && w.open(x + dx, z + dz) && w.level(x + dx, z + dz) == g)
                            w.set(x + dx, g, z + dz, b(Blocks.SCULK));
                w.use(x, z, 2);
                catalysts--;
            }
            else if (shriekers > 0 && w.open(x, z) && w.dist(x, z) >= 1.8F && w.h(x, z, 234) < 0.4F) {
                int g = w.level(x, z);
                w.set(x, g, z, b(Blocks.SCULK));
                w.set(x, g + 1, z, b(Blocks.SCULK_SHRIEKER)); w.use(x, z, 1); shriekers--;
            }
            else if (fires > 0 && w.open(x, z) && w.dist(x, z) >= 1.8F && w.h(x, z, 235) < 0.3F) {
                w.set(x, w.level(x, z) + 1, z, WorldTheme.with(b(Blocks.SOUL_CAMPFIRE), BlockStateProperties.LIT, true));
                w.use(x, z, 1);
                fires--;
            }
            else if (sensors > 0 && w.open(x, z) && w.dist(x, z) >= 1.6F && w.h(x, z, 236) < 0.4F) {
                w.set(x, w.level(x, z) + 1, z, b(Blocks.SCULK_SENSOR));
                w.use(x, z, 1); sensors--;
            }
        }
        // Candles, soul lanterns and sculk veins on the open floor, thinned by fog.
        BlockState vein = WorldTheme.with(b(Blocks.SCULK_VEIN), MultifaceBlock.getFaceProperty(Direction.DOWN), true);
        for (int z = w.l.minZ; z < w.l.minZ + w.l.d; z++)
            for (int x = w.l.minX; x < w.l.minX + w.l.w; x++)
                if (w.small(x, z) && w.thin(x, z, 231)) {
                    int g = w.level(x, z);
                    float r = w.h(x, z, 237);
                    if (r < 0.03F) w.set(x, g + 1, z, candle(w, gray, x, z, 238, 2.99F));
                    else if (r < 0.04F) w.set(x, g + 1, z, b(Blocks.SOUL_LANTERN));
                    else if (r < 0.22F && !w.get(x, g, z).is(Blocks.SCULK) && noise(x / 3F, z / 3F, w.l.seed + 239) > -0.1F)
                        w.set(x, g + 1, z, vein);
                }
    }

    // -- Fortress --

    /** Nether-brick columns under the bridge cells at and around a point. */
    private static void pier(Work w, int x, int z) {
        for (int[] o : new int[][]{{0,0},{1,0},{-1,0},{0,1},{0,-1}}) {
            int px = x + o[0], pz = z + o[1];
            // Only cells with flag 8 get a column. It runs from just below the cell's thickness
            // down to y -15, so thick 3 fills y -3 through -15.
            if (w.is(px, pz, 8)) for (int y = -w.l.thick[w.l.at(px, pz)]; y >= -15; y--) w.set(px, y, pz, b(Blocks.NETHER_BRICKS));
        }
    }

    private static boolean tower(Work w, int x, int z) {
        if (!w.open(x,z) || w.is(x,z,32)) return false;
        // Fortress heights are absolute (posts from y 1, soul sand at y 0) and do not follow
        // level().
        for (int y = 1; y <= 4; y++) w.set(x, y, z, b(Blocks.NETHER_BRICKS));
        w.set(x, 5, z, b(Blocks.NETHER_BRICK_FENCE));
        for (int[] o : new int[][]{{1,0},{0,1},{-1,0},{0,-1}}) {
            int ax = x + o[0], az = z + o[1];
            if (!w.open(ax,az) || w.is(ax,az,32)) continue;
            int h = 1 + (int) (w.h(ax, az, 255) * 2.99F);
            for (int y = 1; y <= h; y++) w.set(ax, y, az, b(Blocks.NETHER_BRICKS));
            w.use(ax,az,0);
        }
        w.use(x,z,0);
        return true;
    }

    private static void planter(Work w, int x, int z) {
        for (int dx = -1; dx <= 1; dx++) {
            if (!w.open(x+dx,z)) continue;
            w.set(x+dx, 0, z, b(Blocks.SOUL_SAND));
            w.set(x+dx, 1, z, WorldTheme.with(b(Blocks.NETHER_WART), BlockStateProperties.AGE_3, 1 + (int) (w.h(x + dx, z, 256) * 2.99F)));
            w.use(x+dx,z,0);
        }
    }

    private static boolean cage(Work w, int x, int z) {
        if (!w.open(x,z)) return false;
        w.set(x, 1, z, b(Blocks.SPAWNER));
        w.use(x,z,0);
        for (int[] o : new int[][]{{1,0},{0,1},{-1,0},{0,-1}}) {
            if (!w.open(x+o[0],z+o[1])) continue;
            // The east side gets a gate facing east; the other sides get fences.
            w.set(x+o[0], 1, z+o[1], o[0]==1
                    ? WorldTheme.with(b(Blocks.CRIMSON_FENCE_GATE), BlockStateProperties.HORIZONTAL_FACING, Direction.EAST)
                    : b(Blocks.NETHER_BRICK_FENCE));
            w.use(x+o[0],z+o[1],0);
        }
        return true;
    }

    // Whether a fence at y 1 connects towards this cell.
    private static boolean joins(Work w, int x, int z) {
        BlockState s = w.get(x, 1, z);
        // Fences, brick columns and spawners all count as connections.
        return s.is(Blocks.NETHER_BRICK_FENCE) || s.is(Blocks.NETHER_BRICKS) || s.is(Blocks.SPAWNER);
    }

    // A gate across a fortress bridge: brick posts on both sides and a slab lintel over the middle.
    private static void gate(Work w, int x, int z, int px, int pz) {
        for (int s = -1; s <= 1; s += 2)
            if (!w.is(x+px*s,z+pz*s,8) || !w.rise(x + px * s, z + pz * s, 4)) return;
        for (int s = -1; s <= 1; s++) {
            int gx = x + px * s, gz = z + pz * s;
            w.set(gx, 4, gz, b(s == 0 ? Blocks.NETHER_BRICK_SLAB : Blocks.NETHER_BRICKS));
            if (s == 0) continue;
            for (int y = 1; y <= 3; y++) w.set(gx, y, gz, b(Blocks.NETHER_BRICKS));
        }
    }

    private static void fortress(Work w) {
        Layout l = w.l;
        for (Site s : l.sites) pier(w, s.x, s.z);
        for (Route r : l.routes.values()) {
            int[] cells = r.cells();
            // Each route cell packs x into the high 16 bits and z into the low 16, and the short
            // cast restores a negative z. For example, (3 << 16) | 0xFFFE gives x 3 and z -2.
            // Piers go on every fifth cell, starting at the third and stopping two cells before
            // either end.
            for (int k = 2; k < cells.length - 2; k += 5) pier(w, cells[k] >> 16, (short) cells[k]);
        }
        for (int[] arm : l.arms) {
            for (int k = 2; k < arm[4]; k += 5) pier(w, arm[0] + arm[2] * k, arm[1] + arm[3] * k);
            // The step components are passed in swapped order, so the posts sit across the arm
            // rather than along it. An arm stepping (1, 0) gets posts at z - 1 and z + 1. Gates go
            // at steps 6, 15, 24 and so on, short of the last cell.
            for (int k = 6; k < arm[4] - 1; k += 9) gate(w, arm[0] + arm[2] * k, arm[1] + arm[3] * k, arm[3], arm[2]);
        }
        int towers = Mth.clamp(l.sites.size() / 3, 1, 4);
        int planters = Mth.clamp(l.sites.size() / 3, 1, 4);
        int cages = l.sites.size() >= 6 ? 2 : 1;
        int chests = 1;
        for (int i : w.shuffled(254)) {
            int x = w.x(i), z = w.z(i);
            // Fortress features only go on cells no farther from the origin than fogStart.
            if (!w.open(x,z) || l.far(x,z) > l.fogStart) continue;
            float r = w.h(x, z, 255);
            if (towers > 0 && r < 0.3F && tower(w,x,z)) {
                // Only the first open diagonal gets the single chest. It faces south when on the
                // +z side and north otherwise.
                for (int[] o : new int[][]{{1,1},{-1,1},{1,-1},{-1,-1}})
                    if (chests > 0 && w.open(x+o[0],z+o[1])) {
                        w.set(x+o[0], 1, z+o[1], WorldTheme.with(b(Blocks.CHEST), BlockStateProperties.HORIZONTAL_FACING, o[1]>0?Direction.SOUTH:Direction.NORTH));
                        w.use(x+o[0],z+o[1],0); chests--;
                    }
                towers--;
            }
            else if (planters > 0 && r < 0.6F && w.open(x-1,z) && w.open(x+1,z)) { planter(w,x,z); planters--; }
            else if (cages > 0 && r >= 0.6F && cage(w,x,z)) cages--;
        }
        // Rail every free open cell that has a neighbour outside the bridge cells.
        BlockState rail = b(Blocks.NETHER_BRICK_FENCE);
        for (int z = l.minZ; z < l.minZ + l.d; z++)
            for (int x = l.minX; x < l.minX + l.w; x++) if (w.open(x,z) && (!w.is(x+1,z,8) || !w.is(x-1,z,8) || !w.is(x,z+1,8) || !w.is(x,z-1,8)) && w.get(x, 1, z).isAir())
                w.set(x, 1, z, rail);
        // Settle connections only after the whole railed layer exists, so each
        // rail's shape reflects its true four neighbours.
        for (int z = l.minZ; z < l.minZ + l.d; z++)
            for (int x = l.minX; x < l.minX + l.w; x++) if (w.land(x,z) && w.get(x, 1, z).is(Blocks.NETHER_BRICK_FENCE)) {
                BlockState s = WorldTheme.with(rail, BlockStateProperties.NORTH, joins(w,x,z-1));
                s = WorldTheme.with(s, BlockStateProperties.SOUTH, joins(w,x,z+1));
                s = WorldTheme.with(s, BlockStateProperties.EAST, joins(w,x+1,z));
                w.set(x, 1, z, WorldTheme.with(s, BlockStateProperties.WEST, joins(w,x-1,z)));
            }
    }

}
