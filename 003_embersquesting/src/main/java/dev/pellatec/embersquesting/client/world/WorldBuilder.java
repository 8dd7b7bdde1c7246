/*
 * Turns a chapter's quest nodes into a repeatable voxel world in two stages. plan() snaps each
 * node to a doubled grid, pushes crowded sites apart and centres them on the origin. It then sizes
 * a grid (a padded rectangle for islands, a fog-bounded square otherwise) and fills per-cell
 * arrays for distance from quests, distance inland, land, surface level, flag bits, column
 * thickness and wall height, all shaped by the theme's form. raise() walks that Layout through a
 * Work wrapper: it fills land columns, lava sea, cave walls, spires and quest pedestals, then runs
 * each theme decoration in list order, writing every block through the caller's Placer. All
 * variation comes from hash() and noise() salted with a seed taken from the chapter id, so the
 * same nodes, chapter and theme give the same world. Decorations claim the cells they use with the
 * USED flag, so earlier passes decide what later ones can still take.
 */
package dev.pellatec.embersquesting.client.world;

import dev.pellatec.embersquesting.quest.Quest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BellAttachType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.level.block.state.properties.SpeleothemThickness;

import org.jetbrains.annotations.Nullable;

/**
 * Builds deterministic voxel worlds from quest-map layouts.
 */
public final class WorldBuilder {

    /** a quest's spot on the grid, and the id it is known by */
    public static final class Site {
        final String id;
        /**
         * Mutable because seat() nudges a crowded site to a free cell and plan() then shifts every
         * site by the centring offset; both finish before any per-cell array is built, so the
         * arrays only see the final position.
         */
        int x, z;
        /**
         * Picks the stack pedestal() builds (cases 1, 2 and 3, anything else the default) and the
         * height top() reports.
         */
        final int design;
        /**
         * Passed to the theme's variant lookup in pedestal(); kind() maps a quest to FAIL, ACCEPT,
         * OPTIONAL or 0, and the shorter Node constructor supplies 0.
         */
        final int kind;

        Site(String id, int x, int z, int design, int kind) {
            this.id = id;
            this.x = x;
            this.z = z;
            this.design = design;
            this.kind = kind;
        }

        public String id() { return id; }
        public int x() { return x; }
        public int z() { return z; }
        public int design() { return design; }

        /** floor height of this site's design */
        public float top() {
            // Follows the stacks pedestal() sets: design 2 fills y 1 to 3 and reports 2.5, design
            // 3 is a single pad at y 1 and reports 1.0, and every other design fills y 1 and 2 and
            // reports 1.5.
            return design == 2 ? 2.5F : design == 3 ? 1.0F : 1.5F;
        }
    }

    /** a rock column, leaning a little per layer */
    private static final class Spire {
        final int x;
        final int z;
        /**
         * Base radius, drawn in spires() between 1.4 and 1.4 plus the caller's width; the
         * footprint claimed around the spire reaches r + 1.5.
         */
        final float r;
        /**
         * Crest height in world y, the same value spires() writes into the wall array of every
         * claimed cell.
         */
        final int top;
        /**
         * Set by spire() to the lowest floor under the spire's SPIRE cells; entry j of the arrays
         * below describes world height base + j.
         */
        int base;
        /**
         * Per-layer radius and centre offsets, each of length top - base + 1; spire() fills them
         * only when base lies below top and leaves them null otherwise.
         */
        float[] rad;
        float[] ox;
        float[] oz;

        Spire(int x, int z, float r, int top) {
            this.x = x;
            this.z = z;
            this.r = r;
            this.top = top;
        }

        /**
         * Needs base and the arrays from spire(); spire() is the only caller and fills them first.
         */
        boolean in(int x, int y, int z) {
            int j = y - base;
            // Rejecting heights below base or above top keeps j inside 0..top - base, the arrays'
            // index range.
            if (j >= 0 && y <= top) {
                float dx = x - this.x - ox[j];
                float dz = z - this.z - oz[j];
                // Inside when the point falls in this layer's disc, centred on the column shifted
                // by the layer's lean offset.
                return dx * dx + dz * dz <= rad[j] * rad[j];
            }
            return false;
        }
    }

    public static final int PAD = 3;

    /** values of a site's kind */
    public static final int OPTIONAL = 1, ACCEPT = 2, FAIL = 3;

    /**
     * Each chapter grid unit covers two cells: plan() doubles node x and y and rounds, so a node
     * at x 1.5 lands on cell 3 and one at x -0.7 on cell -1.
     */
    static final int UNIT = 2;
    /**
     * SEA is the lava level sea() uses, SLAB the extra depth fill() gives columns inside the fog,
     * CLEAR the rows past the southernmost quest where sight() stays at 2, and MARGIN and
     * MARGIN_FAR the island padding on the x sides and +z, and on -z.
     */
    private static final int DEPTH = 11, MARGIN = 8, MARGIN_FAR = 14, SLAB = 8, SEA = -14, CLEAR = 6;
    /**
     * Distances in cells: the fog begins FOG_NEAR (CAVE_NEAR in caverns) past the farthest site
     * and runs FOG_SPAN (CAVE_SPAN) further, land ends EDGE past the fog end, and each RISE and
     * MAX pair is the slope and cap of a height ramp measured along dist.
     */
    private static final float FOG_NEAR = 6, FOG_SPAN = 24, CAVE_NEAR = 3, CAVE_SPAN = 12,
            EDGE = 2.0f, FADE = 0.7f, SIGHT = 0.3f,
            HILL_RISE = 0.4f, HILL_MAX = 16, FLOOR_RISE = 0.2f, FLOOR_MAX = 4,
            RIDGE_RISE = 0.5f, RIDGE_MAX = 14, SHORE_RISE = 0.8f, LAND = 2.7f;

    /** one flag per cell */
    private static final int FLAT = 1, SPOT = 2, ROUTE = 4, DECK = 8,
            POND = 0x10, NO_TALL = 0x20, USED = 0x40, SPIRE = 0x80, TAKEN = FLAT | SPOT | ROUTE | POND | USED;

    /** the theme feature ids */
    public static final Set<String> FEATURES = Set.of(
            "embersquesting:meadow", "embersquesting:court",
            "embersquesting:geode", "embersquesting:nether",
            "embersquesting:end", "embersquesting:ocean",
            "embersquesting:study", "embersquesting:workshop",
            "embersquesting:grid", "embersquesting:stars",
            "embersquesting:plains", "embersquesting:village",
            "embersquesting:desert", "embersquesting:snowy",
            "embersquesting:cave", "embersquesting:lush_cave", "embersquesting:deep_dark",
            "embersquesting:fortress",
            "embersquesting:create_yard", "embersquesting:ae2_base");

    private static final int[][] SAILS = {{0, 1}, {1, 1}, {0, 2}, {1, 2}, {1, 0}, {2, 0}, {1, -1}, {2, -1}, {0, -1},
            {-1, -1}, {0, -2}, {-1, -2}, {-1, 0}, {-2, 0}, {-1, 1}, {-2, 1}};

    /** a quest as the chapter hands it over */
    public record Node(String id, double x, double y, List<String> deps,
                       boolean lines, int design, int kind) {
        /** kind defaults to 0 */
        public Node(String id, double x, double y, List<String> deps, boolean lines, int design) {
            // Kind 0 matches none of OPTIONAL, ACCEPT or FAIL.
            this(id, x, y, deps, lines, design, 0);
        }
    }

    /** where the built blocks go */
    public interface Placer {
        /**
         * Receives every block the build sets, in world coordinates; passes read results back
         * through get() to test for air or for a ground block left by earlier passes.
         */
        void put(int x, int y, int z, BlockState state);
        BlockState get(int x, int y, int z);

        /** a piece by id, or null where there is none to ask */
        @Nullable default WorldStructures.Structure structure(String id) { return null; }

        /**
         * stamp() calls this for structure parts that carry NBT or client data, after the part's
         * block state has been put.
         */
        default void entity(int x, int y, int z, WorldStructures.Part part) {}
    }

    /** cells packed as x in the high half, z in the low half */
    public record Route(String from, String to, int[] cells) {}

    /**
     * Callback that line() feeds with each cell strictly between two endpoints.
     */
    private interface Cell {
        void at(int x, int z);
    }

    /**
     * Callback to which lot() hands the chosen start cell and the direction its footprint runs.
     */
    private interface Lot {
        void at(int x, int z, Direction facing);
    }

    private WorldBuilder() {}

    /**
     * Builds the per-cell arrays in a fixed order: sites and routes, land shape for the form,
     * shade and sight flags, spires, ponds, levels and thickness, then ridges or shores. Each step
     * reads flags set by earlier ones, so reordering changes the result.
     */
    public static Layout plan(List<Node> nodes, String chapterId, WorldTheme theme) {
        Layout l = new Layout();
        // The seed depends on the chapter id alone; int overflow in the product just wraps, so the
        // same chapter always gets the same seed.
        l.seed = chapterId.hashCode() * 31 + 7;
        // Kept as the fallback block that routeGround() returns for cells that stored none.
        l.ground = theme.top;
        WorldTheme.Form form = theme.form();
        // Only GROUND and CAVERN take the noise heights of height() and the deep columns of
        // fill(); the other forms get levels 0 to 2, and bridge worlds later get shore heights.
        boolean slab = form == WorldTheme.Form.GROUND || form == WorldTheme.Form.CAVERN;
        for (Node n : nodes) {
            // Doubling then rounding: a node at (2.3, -0.7) lands on cell (5, -1) before seat()
            // and centring move it.
            Site s = new Site(n.id(), (int) Math.round(n.x() * UNIT), (int) Math.round(n.y() * UNIT), n.design(),
                    n.kind());
            // Seated only against sites already placed, so when two nodes collide the one later in
            // the list moves.
            seat(l.sites, s);
            l.sites.add(s);
            // A repeated id replaces the earlier map entry while both sites stay in the list, so
            // routes and site() resolve to the later one.
            l.byId.put(s.id, s);
        }
        int minX = 0;
        int maxX = 0;
        int minZ = 0;
        int maxZ = 0;
        // The first site seeds all four bounds; with no sites they stay 0 and the layout centres
        // on the origin.
        boolean first = true;
        for (Site s : l.sites) {
            if (first || s.x < minX) {
                minX = s.x;
            }
            if (first || s.x > maxX) {
                maxX = s.x;
            }
            if (first || s.z < minZ) {
                minZ = s.z;
            }
            if (first || s.z > maxZ) {
                maxZ = s.z;
            }
            first = false;
        }
        // centre the sites on the origin
        int ox = Math.floorDiv(minX + maxX, 2);
        // floorDiv rounds toward negative infinity: sites spanning x -3 to 8 shift by floorDiv(5,
        // 2) = 2 and end up at -5 to 6, and a span of -8 to 3 shifts by floorDiv(-5, 2) = -3.
        int oz = Math.floorDiv(minZ + maxZ, 2);
        // Kept so cellX and cellZ can move chapter coordinates into the same centred cell space.
        l.ox = ox;
        l.oz = oz;
        for (Site s : l.sites) {
            s.x -= ox;
            s.z -= oz;
        }
        // Quest bounds in centred space; sight(), lobes(), frame() and the island margins read
        // them.
        l.questMinX = minX - ox;
        l.questMaxX = maxX - ox;
        l.questMinZ = minZ - oz;
        l.questMaxZ = maxZ - oz;
        // Islands have no fog: both fog values are Float.MAX_VALUE, so fade() stays at 1 and
        // nothing is thinned. The grid pads the quest box by 8 cells on x and +z and 14 on -z:
        // quests spanning x -5 to 6 give minX -13 and width 12 + 16 = 28.
        if (form == WorldTheme.Form.ISLAND) {
            l.fogStart = Float.MAX_VALUE;
            l.fogEnd = Float.MAX_VALUE;
            l.minX = l.questMinX - MARGIN;
            l.minZ = l.questMinZ - MARGIN_FAR;
            l.w = l.questMaxX - l.questMinX + 1 + 2 * MARGIN;
            l.d = l.questMaxZ - l.questMinZ + 1 + MARGIN + MARGIN_FAR;
        } else {
            // Other forms get a square grid around the origin sized by fog: with the farthest site
            // 10 cells out, ground starts fog at 10 + 1 + 6 = 17, ends it at 41 and takes n =
            // ceil(43) + 1 = 44, an 89 by 89 grid; a cavern gets 14, 26 and 59 by 59.
            float reach = 0.0F;
            for (Site s : l.sites) {
                reach = Math.max(reach, l.far(s.x, s.z));
            }
            boolean cavern = form == WorldTheme.Form.CAVERN;
            l.fogStart = reach + 1.0F + (cavern ? CAVE_NEAR : FOG_NEAR);
            l.fogEnd = l.fogStart + (cavern ? CAVE_SPAN : FOG_SPAN);
            int n = Mth.ceil(l.fogEnd + EDGE) + 1;
            l.minX = -n;
            l.minZ = -n;
            l.w = 2 * n + 1;
            l.d = 2 * n + 1;
        }
        // Every per-cell array shares this row-major size and is indexed through at(x, z).
        int cells = l.w * l.d;
        l.dist = new float[cells];
        l.inland = new float[cells];
        l.land = new boolean[cells];
        l.level = new byte[cells];
        l.flags = new byte[cells];
        l.thick = new int[cells];
        l.wall = new byte[cells];
        l.routeGround = new BlockState[cells];
        // 1E06 stands for unreached; chamfer() later lowers each cell to the nearest seed value
        // plus the step distance.
        Arrays.fill(l.dist, 1E06F);
        if (l.sites.isEmpty()) {
            // Without sites the origin gets a seed so the distance field still has a centre.
            l.dist[l.at(0, 0)] = -1.5F;
        }
        for (Site s : l.sites) {
            l.flags[l.at(s.x, s.z)] |= SPOT;
            // Site cells seed -2.35 and route cells -FADE, so after chamfer() dist is zero about
            // 2.35 cells from a site and 0.7 from a route; a threshold like dist >= 2.1 therefore
            // means roughly 4.5 cells from a site.
            l.dist[l.at(s.x, s.z)] = -2.35F;
            // The 3 by 3 around each site is FLAT, which is part of TAKEN, so open() fails there
            // and no decoration lands on it.
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    l.flags[l.at(s.x + dx, s.z + dz)] |= FLAT;
                }
            }
        }
        // Routes exist only for nodes with the lines flag whose id resolved to a site; unknown
        // dependencies and dependencies on the node itself are skipped.
        for (Node n : nodes) {
            Site to = l.byId.get(n.id());
            if (n.lines() && to != null) {
                for (String dep : n.deps()) {
                    Site from = l.byId.get(dep);
                    if (from != null && from != to) {
                        List<Integer> path = new ArrayList<>();
                        // line() excludes both endpoints, and cells under any site's SPOT are left
                        // out, so site cells never get ROUTE.
                        line(from.x, from.z, to.x, to.z, (cx, cz) -> {
                            int ci = l.at(cx, cz);
                            if ((l.flags[ci] & SPOT) == 0) {
                                // Packs x into the high 16 bits and z into the low 16 (& binds
                                // tighter than |); readers recover them with c >> 16 and (short)
                                // c, so (3, -2) becomes 0x3FFFE and unpacks to 3 and -2, valid
                                // while both fit a signed 16-bit range.
                                path.add(cx << 16 | cz & 0xffff);
                                l.flags[ci] |= ROUTE;
                                // min keeps any lower seed already there, so a cell shared by two
                                // routes stays at -FADE.
                                l.dist[ci] = Math.min(l.dist[ci], -FADE);
                            }
                        });
                        // Keyed by the (from, to) pair, so a dependency listed twice keeps only
                        // its last route; the map keeps insertion order, so every later pass over
                        // routes runs in the same order.
                        l.routes.put(List.of(from.id, to.id),
                                new Route(from.id, to.id, path.stream().mapToInt(Integer::intValue).toArray()));
                    }
                }
            }
        }
        // Islands grow land from their own shape field and take inland as the chamfered distance
        // to the nearest non-land cell; other forms chamfer dist here and get a disc of land from
        // disc().
        if (form == WorldTheme.Form.ISLAND) {
            island(l, theme);
            for (int i = 0; i < cells; i++) {
                // Land starts at 1E06 and water at 0, so after chamfer() a land cell beside water
                // reads 1 and one a step further in reads 2.
                l.inland[i] = l.land[i] ? 1E06F : 0.0F;
            }
            chamfer(l.inland, l.w, l.d);
        } else {
            chamfer(l.dist, l.w, l.d);
            disc(l);
            // Bridge worlds lay decks over sites, routes and arms; shores() later turns every
            // other land cell into low terrain around them.
            if (form == WorldTheme.Form.BRIDGES) {
                decks(l);
                arms(l);
            }
        }
        // Sentinels so the first land cell found sets all four bounds.
        l.landMinX = Integer.MAX_VALUE;
        l.landMinZ = Integer.MAX_VALUE;
        l.landMaxX = Integer.MIN_VALUE;
        l.landMaxZ = Integer.MIN_VALUE;
        for (int z = 0; z < l.d; z++) {
            for (int x = 0; x < l.w; x++) {
                if (l.land[z * l.w + x]) {
                    l.landCells++;
                    l.landMinX = Math.min(l.landMinX, x + l.minX);
                    l.landMaxX = Math.max(l.landMaxX, x + l.minX);
                    l.landMinZ = Math.min(l.landMinZ, z + l.minZ);
                    l.landMaxZ = Math.max(l.landMaxZ, z + l.minZ);
                }
            }
        }
        // With no land the bounds fall back to -1..1, which keeps radius() at 0.5 × sqrt(18),
        // about 2.12.
        if (l.landCells == 0) {
            l.landMinZ = -1;
            l.landMinX = -1;
            l.landMaxZ = 1;
            l.landMaxX = 1;
        }
        // NO_TALL covers 5 columns across each site from 1 row north to 7 rows south (+z), and 3
        // columns across each route cell from its own row to 3 rows south.
        for (Site s : l.sites) {
            shade(l, s.x, s.z, -2, 2, -1, 7);
        }
        for (Route r : l.routes.values()) {
            for (int c : r.cells()) {
                shade(l, c >> 16, (short) c, -1, 1, 0, 3);
            }
        }
        // Outside islands NO_TALL also covers rows where sight() is below 3: sight() is 2 through
        // questMaxZ + 6 and climbs 0.3 a row, so the band runs from questMaxZ + 1 to questMaxZ + 9
        // (2.9 there, 3.2 one row further).
        if (form != WorldTheme.Form.ISLAND) {
            for (int z = 0; z < l.d; z++) {
                for (int x = 0; x < l.w; x++) {
                    if (sight(l, x + l.minX, z + l.minZ) < 3.0F) {
                        l.flags[z * l.w + x] |= NO_TALL;
                    }
                }
            }
        }
        if (form == WorldTheme.Form.CAVERN) {
            // Caverns get at least 3 spires, one per 400 land cells once that gives more, with
            // dist as the clearance field so they keep away from quests and routes.
            spires(l, l.dist, Math.max(3, l.landCells / 400), 1.6F, 26, 6);
        }
        // ponds and rivers, kept off the paths and walls
        for (int z = 0; z < l.d; z++) {
            for (int x = 0; x < l.w; x++) {
                int i = z * l.w + x;
                if (l.land[i]) {
                    // A land cell becomes pond only with positive relief, at least 2 cells inland
                    // and pondClear from the quests, where the small-scale noise dips below the
                    // theme's pond level or the river noise lies within the theme's river width of
                    // zero.
                    if (theme.relief > 0.0F && l.inland[i] >= 2.0F && l.dist[i] >= theme.pondClear && (noise((x + l.minX)
                            / 5.0F, (z + l.minZ) / 5.0F, l.seed + 3) < theme.ponds
                            || theme.river > 0.0F && Math.abs(river(l, x + l.minX, z + l.minZ)) < theme.river)) {
                        l.flags[i] |= POND;
                    }
                    // Pond is cleared again near quests (dist under 1.4) and on wall cells, which
                    // only spires() has written at this point; enclosed holes that island() marked
                    // as pond lose the flag here too and stay plain land.
                    if (l.dist[i] < 1.4F || l.wall[i] > 0) {
                        l.flags[i] &= ~POND;
                    }
                }
            }
        }
        // single-cell ponds are dropped
        boolean[] alone = new boolean[cells];
        // Border rows and columns are skipped, so the four neighbour reads below stay in range.
        for (int z = 1; z < l.d - 1; z++) {
            for (int x = 1; x < l.w - 1; x++) {
                int i = z * l.w + x;
                // A pond cell is alone when none of its four neighbours is pond; two touching pond
                // cells both stay.
                alone[i] = (l.flags[i] & POND) != 0
                        && ((l.flags[i - 1] | l.flags[i + 1] | l.flags[i - l.w] | l.flags[i + l.w]) & POND) == 0;
            }
        }
        for (int i = 0; i < cells; i++) {
            if (alone[i]) {
                l.flags[i] &= ~POND;
            }
        }
        // Levels per land cell: slab forms take height(), the others get 0, 1 or 2 steps from
        // noise.
        for (int z = 0; z < l.d; z++) {
            for (int x = 0; x < l.w; x++) {
                int i = z * l.w + x;
                if (l.land[i]) {
                    int wx = x + l.minX;
                    int wz = z + l.minZ;
                    if (slab) {
                        l.level[i] = (byte) height(l, theme, i, wx, wz);
                    } else {
                        float hill = noise(wx / 5.0F, wz / 5.0F, l.seed + 3);
                        int level = 0;
                        // Steps need dist 2.1, no pond or wall and positive relief. With relief 1
                        // a cell rises to 1 where the noise passes 0.3 with inland 1.5, and to 2
                        // where it passes 0.62 with inland 2.5, dist 3.2 and no NO_TALL; relief 2
                        // halves both thresholds.
                        if (l.dist[i] >= 2.1F && theme.relief > 0.0F && (l.flags[i] & POND) == 0 && l.wall[i] == 0) {
                            if (hill > 0.3F / theme.relief && l.inland[i] >= 1.5F) {
                                level = 1;
                            }
                            if (hill > 0.62F / theme.relief && l.inland[i] >= 2.5F && l.dist[i] >= 3.2F
                                    && (l.flags[i] & NO_TALL) == 0) {
                                level = 2;
                            }
                        }
                        l.level[i] = (byte) level;
                        if (form == WorldTheme.Form.ISLAND) {
                            // underside depth, thicker inland with the odd deep drip
                            float t = 0.6F + (l.inland[i] - 1.0F) * 1.25F + hash(wx, wz, l.seed + 11) * 1.6F;
                            // About one in ten cells that lie at least 2 inland gets 2 to 4 extra
                            // blocks.
                            if (l.inland[i] >= 2.0F && hash(wx, wz, l.seed + 12) < 0.1F) {
                                t += 2.0F + 2.0F * hash(wx, wz, l.seed + 13);
                            }
                            // Clamped to 1..9 before the level is added: inland 3 with hash 0.5
                            // gives 0.6 + 2.5 + 0.8 = 3.9, rounded to 4, and 5 on a level-1 cell.
                            l.thick[i] = Mth.clamp(Math.round(t), 1, 9) + level;
                        }
                    }
                }
            }
        }
        // fill() needs the final levels and pond flags, so it runs after the level loop.
        if (slab) {
            fill(l);
        }
        // Last come ridges(), which raises walls over finished levels, and shores(), which
        // overwrites the levels of non-deck land.
        if (form == WorldTheme.Form.CAVERN) {
            ridges(l);
        } else if (form == WorldTheme.Form.BRIDGES) {
            shores(l);
        }
        return l;
    }

    /**
     * Makes land a disc of radius fogEnd + EDGE around the origin, with inland counting down to 0
     * at its rim: a cell 3 in from the rim reads 3.
     */
    private static void disc(Layout l) {
        float edge = l.fogEnd + EDGE;
        for (int z = 0; z < l.d; z++) {
            for (int x = 0; x < l.w; x++) {
                float r = l.far(x + l.minX, z + l.minZ);
                // The grid half-width n is ceil(edge) + 1, so every border cell centre lies at
                // least n - 0.5 from the origin and no border cell is land; fill() relies on that
                // when it reads four neighbours without a bounds check.
                l.land[z * l.w + x] = r <= edge;
                l.inland[z * l.w + x] = Math.max(0.0F, edge - r);
            }
        }
    }

    /** highest a rise may stand at this cell, so nothing south of the quests blocks the view */
    private static float sight(Layout l, int x, int z) {
        // Unlimited for rows up to the southernmost quest; south of it the cap is 2 for CLEAR rows
        // and then climbs 0.3 a row, so 16 rows past questMaxZ it is 2 + 10 × 0.3 = 5.
        return z <= l.questMaxZ ? Float.MAX_VALUE : 2.0F + Math.max(0, z - l.questMaxZ - CLEAR) * SIGHT;
    }

    /**
     * Two octaves of noise; ponds take cells where its absolute value is below the theme's river
     * width, which traces thin bands along the noise's zero line.
     */
    private static float river(Layout l, int x, int z) {
        return noise(x / 17.0F, z / 17.0F, l.seed + 5) + 0.25F * noise(x / 6.0F, z / 6.0F, l.seed + 6);
    }

    private static int height(Layout l, WorldTheme t, int i, int x, int z) {
        // Ground within dist 2.1 of quests, ponds and walls stays at level 0.
        if (!(l.dist[i] < 2.1F) && (l.flags[i] & POND) == 0 && l.wall[i] <= 0) {
            boolean cavern = t.form() == WorldTheme.Form.CAVERN;
            // Amplitude grows with dist up to a cap: relief 1 at dist 12 gives min(16, 10 × 0.4) =
            // 4 on ground and min(4, 10 × 0.2) = 2 in a cavern.
            float amp = t.relief * Math.min(cavern ? FLOOR_MAX : HILL_MAX, (l.dist[i] - 2.0F) * (cavern ? FLOOR_RISE : HILL_RISE));
            float n;
            // Dunes take one minus the absolute noise, which peaks along the noise's zero line,
            // square it into sharp crests and add a quarter of gentle rolling.
            if (t.def.land().dunes()) {
                float dune = 1.0F - Math.abs(noise(x / 10.0F + z / 25.0F, z / 6.0F, l.seed + 4));
                n = 0.75F * dune * dune + 0.25F * (0.5F + 0.5F * noise(x / 13.0F, z / 13.0F, l.seed + 3));
            } else {
                // Two octaves mapped into 0..1, then squared so low ground widens and peaks
                // narrow.
                n = 0.5F + 0.5F * (0.65F * noise(x / 11.0F, z / 11.0F, l.seed + 3)
                        + 0.35F * noise(x / 4.5F, z / 4.5F, l.seed + 4));
                n *= n;
            }
            // flatten toward ponds and rivers
            float dip = noise(x / 5.0F, z / 5.0F, l.seed + 3) - t.ponds;
            // dip is the lesser margin above the pond and river tests, so either kind of water
            // pulls the ground down.
            if (t.river > 0.0F) {
                dip = Math.min(dip, Math.abs(river(l, x, z)) - t.river);
            }
            // dip scales height from 0 where the water tests would pass to full 0.35 above them,
            // so land slopes into ponds: amp 4, n 0.5 and dip 0.7 give 4 × 0.5 × 1 = 2.
            float h = amp * n * Mth.clamp(dip / 0.35F, 0.0F, 1.0F);
            // Shaded cells rise at most 1.
            if ((l.flags[i] & NO_TALL) != 0) {
                h = Math.min(h, 1.0F);
            }
            // Held under sight() before rounding.
            return Math.round(Math.min(h, sight(l, x, z)));
        }
        return 0;
    }

    /**
     * A pond reads as -1, the height of a shallow pond bed in column().
     */
    private static int surf(Layout l, int i) {
        return (l.flags[i] & POND) != 0 ? -1 : (int) l.level[i];
    }

    /**
     * Sets column thickness for slab forms: deep inside the fog, and only enough past it to close
     * the sides.
     */
    private static void fill(Layout l) {
        for (int z = 0; z < l.d; z++) {
            for (int x = 0; x < l.w; x++) {
                int i = z * l.w + x;
                if (l.land[i]) {
                    // Inside the fog thickness is level + 9, so column() runs each cell down to y
                    // -8 whatever its level: level 3 fills 3 down to -8. Pond cells end there too,
                    // because column() takes the water depth off.
                    if (l.far(x + l.minX, z + l.minZ) <= l.fogStart) {
                        l.thick[i] = l.level[i] + SLAB + 1;
                    } else {
                        // past the fog only down to the lowest neighbour
                        int low = surf(l, i);
                        // fill() runs only for the disc-shaped forms, whose border cells are never
                        // land, so these four indices stay inside the array.
                        for (int j : new int[]{i - 1, i + 1, i - l.w, i + l.w}) {
                            if (l.land[j]) {
                                low = Math.min(low, surf(l, j));
                            }
                        }
                        // Past the fog a column only covers the drop to its lowest land neighbour:
                        // level 3 beside a neighbour at 1 gets 3 - 1 + 2 = 4 blocks, y 3 down to
                        // 0.
                        l.thick[i] = l.level[i] - low + 2;
                    }
                }
            }
        }
    }

    /**
     * Places up to count spires on land, spacing them apart and claiming their footprints so
     * nothing else is built there.
     */
    private static void spires(Layout l, float[] clear, int count, float wide, int tall, int spread) {
        float edge = l.fogEnd + EDGE;
        // Walks every cell in a seeded shuffle; cells that fail a test are passed over, and the
        // walk stops once count spires exist.
        for (int i : order(l, 59)) {
            if (count == 0) {
                return;
            }
            int x = i % l.w + l.minX;
            int z = i / l.w + l.minZ;
            // Radius runs 1.4 to 1.4 + wide and the crest tall to tall + spread - 1; a cavern
            // spire gets radius 1.4 to 3.0 and top 26 to 31.
            float r = 1.4F + wide * hash(x, z, l.seed + 60);
            int top = tall + (int) (spread * hash(x, z, l.seed + 61));
            int reach = Mth.ceil(r + 1.5F);
            // Needs land, r + 4 of clearance in the given field, room for r + 5 inside the land
            // edge, and a top no higher than sight() allows just south of the footprint.
            if (l.land[i] && !(clear[i] < r + 4.0F) && !(l.far(x, z) + r + 5.0F > edge)
                    && !(top > sight(l, x, z + reach))) {
                // at least ten cells from every other spire
                boolean apart = true;
                for (Spire s : l.spires) {
                    // A squared distance of 100 means ten cells between centres.
                    apart &= (s.x - x) * (s.x - x) + (s.z - z) * (s.z - z) >= 100;
                }
                if (apart) {
                    l.spires.add(new Spire(x, z, r, top));
                    // Claims land within r + 1.5: wall takes the crest height for walls() and
                    // spire(), and USED plus SPIRE keep decorations, ponds and ridges off it.
                    for (int dz = -reach; dz <= reach; dz++) {
                        for (int dx = -reach; dx <= reach; dx++) {
                            int j = l.at(x + dx, z + dz);
                            if (dx * dx + dz * dz <= (r + 1.5F) * (r + 1.5F) && l.land[j]) {
                                l.wall[j] = (byte) top;
                                l.flags[j] |= USED | SPIRE;
                            }
                        }
                    }
                    count--;
                }
            }
        }
    }

    /**
     * Raises rock walls over plain cavern floor where ridge or mound noise is high enough.
     */
    private static void ridges(Layout l) {
        for (int z = 0; z < l.d; z++) {
            for (int x = 0; x < l.w; x++) {
                int i = z * l.w + x;
                // Quest, route, pond, shaded and spire cells are left alone.
                if (l.land[i] && (l.flags[i] & (FLAT | SPOT | ROUTE | POND | NO_TALL | SPIRE)) == 0) {
                    // Amplitude reaches 1 at dist 6 and its cap of 14 at dist 32.
                    float amp = Math.min(RIDGE_MAX, (l.dist[i] - 4.0F) * RIDGE_RISE);
                    int wx = x + l.minX;
                    int wz = z + l.minZ;
                    float ridge = 1.0F - Math.abs(noise(wx / 9.0F, wz / 9.0F, l.seed + 57));
                    float mound = noise(wx / 4.0F, wz / 4.0F, l.seed + 58);
                    // shape is positive on narrow crests where the ridge noise is near zero, or
                    // where the mound noise is high; at dist 20 (amp 8) a ridge value of 0.89
                    // gives shape 0.5 and a height of 4 plus up to 1.2.
                    float shape = Math.max((ridge - 0.78F) / 0.22F, (mound - 0.45F) / 0.55F * 0.7F);
                    if (!(amp < 1.0F) && !(shape <= 0.0F)) {
                        // The crest is held under sight(); walls under 1 block are not made.
                        int h = Math.round(Math.min(amp * shape + hash(wx, wz, l.seed + 56) * 1.2F,
                                sight(l, wx, wz) - l.level[i]));
                        if (h >= 1) {
                            // wall stores the crest's world height; walls() builds rock from level
                            // + 1 up to it.
                            l.wall[i] = (byte) (l.level[i] + h);
                            l.flags[i] |= USED;
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns bridge-world land around the decks into low terrain that rises with distance from the
     * decks and from the centre.
     */
    private static void shores(Layout l) {
        // distance from the nearest deck
        float[] gap = new float[l.w * l.d];
        for (int i = 0; i < gap.length; i++) {
            // Deck cells seed 0, so after chamfer() gap is each cell's distance from the nearest
            // deck.
            gap[i] = (l.flags[i] & DECK) != 0 ? 0.0F : 1E06F;
        }
        chamfer(gap, l.w, l.d);
        for (int z = 0; z < l.d; z++) {
            for (int x = 0; x < l.w; x++) {
                int i = z * l.w + x;
                if (l.land[i] && (l.flags[i] & DECK) == 0) {
                    // Every non-deck land cell is claimed, so decorations only find room on the
                    // decks.
                    l.flags[i] |= USED;
                    int wx = x + l.minX;
                    int wz = z + l.minZ;
                    float n = 0.6F * noise(wx / 10.0F, wz / 10.0F, l.seed + 251)
                            + 0.4F * noise(wx / 4.5F, wz / 4.5F, l.seed + 252);
                    // Amplitude 5 near the centre, growing 0.8 a cell past half the fog start.
                    float amp = 5.0F + SHORE_RISE * Math.max(0.0F, l.far(wx, wz) - l.fogStart * 0.5F);
                    // cap is measured up from the floor of -15: 2 cells from a deck terrain tops
                    // out at y -3 (cap 12), each further cell lifts that by 1.2, and sight() still
                    // limits it.
                    float cap = Math.min(-3.0F + Math.max(0.0F, gap[i] - 2.0F) * 1.2F, sight(l, wx, wz)) - -15.0F;
                    // Heights count up from -15; a cell left at 0 becomes pond, which floor()
                    // reads as -15 and sea() covers with lava.
                    int h = Math.max(0, Math.round(Math.min(Math.max(0.0F, n - 0.1F) / 0.9F * amp, cap)));
                    l.level[i] = (byte) (-15 + h);
                    if (h == 0) {
                        l.flags[i] |= POND;
                    }
                }
            }
        }
        // Two to four spires, narrower and shorter than cavern ones, kept r + 4 from the decks by
        // using gap as the clearance field.
        spires(l, gap, 2 + (int) (hash(7, 8, l.seed + 74) * 2.99F), 0.9F, 11, 12);
    }

    /**
     * Shapes an island coast from the site seeds, a tree of corridors between sites and extra
     * lobes, roughened with noise.
     */
    private static void island(Layout l, WorldTheme theme) {
        // A copy, so tie() and lobes() can add seeds that do not change dist.
        float[] shape = l.dist.clone();
        tie(l, shape);
        lobes(l, shape);
        // Both fields are chamfered: dist for the later level and pond rules, shape for the
        // coastline.
        chamfer(l.dist, l.w, l.d);
        chamfer(shape, l.w, l.d);
        // Flat themes roughen the coast about half as much.
        float rough = theme.relief <= 0.0F ? 0.55F : 1.0F;
        // The outer ring is skipped and stays water, which outside() needs to start its flood.
        for (int z = 1; z < l.d - 1; z++) {
            for (int x = 1; x < l.w - 1; x++) {
                int i = z * l.w + x;
                float n = (1.5F * noise((x + l.minX) / 6.5F, (z + l.minZ) / 6.5F, l.seed)
                        + 0.6F * (hash(x + l.minX, z + l.minZ, l.seed + 7) - 0.5F)) * rough;
                // Land where shape plus noise stays under LAND + spread: a cell 3 cells from a
                // site has shape 0.65 or less and stays land unless the noise adds more than 2.05
                // + spread.
                l.land[i] = shape[i] + n < LAND + theme.spread;
            }
        }
        // enclosed holes become ponds
        boolean[] outside = outside(l);
        for (int i = 0; i < l.land.length; i++) {
            if (!l.land[i] && !outside[i]) {
                l.land[i] = true;
                l.flags[i] |= POND;
            }
        }
    }

    /**
     * Decks every site as a full platform and every route cell as a 3-wide strip.
     */
    private static void decks(Layout l) {
        for (Site s : l.sites) {
            // Site decks are thickness 2 throughout; route decks only along their centre line.
            deck(l, s.x, s.z, true);
        }
        for (Route r : l.routes.values()) {
            for (int c : r.cells()) {
                deck(l, c >> 16, (short) c, false);
            }
        }
    }

    /// Flags the land cells of the 3x3 around (x, z) as deck; the centre, or every cell of
    /// a platform, gets thickness 2, the rest 1.
    private static void deck(Layout l, int x, int z, boolean platform) {
        for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++)
            if (l.inside(x + dx, z + dz) && l.land[l.at(x + dx, z + dz)]) {
                int i = l.at(x + dx, z + dz);
                l.flags[i] |= DECK;
                // max keeps a thicker value from an earlier overlapping deck.
                l.thick[i] = Math.max(l.thick[i], platform || (dx == 0 && dz == 0) ? 2 : 1);
            }
    }

    /// Arms running from the outermost site in each chosen direction, decked for as long
    /// as they stay on land. The first arm always points to -z; the others take hashed
    /// directions from the remaining three.
    private static void arms(Layout l) {
        // Without sites there is no root for an arm.
        if (l.sites.isEmpty()) return;
        int[][] dirs = {{ 0, -1 }, { -1, 0 }, { 1, 0 }, { 0, 1 }};
        // Two arms, one more on half the seeds and another on 30%: 2 to 4 in all.
        int n = 2 + (hash(1, 2, l.seed + 71) < 0.5f ? 1 : 0) + (hash(3, 4, l.seed + 72) < 0.3f ? 1 : 0);
        int start = (int) (hash(5, 6, l.seed + 73) * 2.99f);
        for (int i = 0; i < n; i++) {
            // The first arm points to -z; the rest take directions 1..3 in turn from a seeded
            // start, each once: start 2 gives +z, then -x, then +x.
            int[] d = dirs[i == 0 ? 0 : 1 + (start + i - 1) % 3];
            Site root = null;
            for (Site s : l.sites) {
                // Root is the site reaching farthest along the arm's direction; ties go to the one
                // nearest the centre line, then to the earlier site.
                int along = s.x * d[0] + s.z * d[1];
                int best = root == null ? 0 : root.x * d[0] + root.z * d[1];
                if (root == null || along > best || (along == best
                        && Math.abs(s.x * d[1] + s.z * d[0]) < Math.abs(root.x * d[1] + root.z * d[0]))) root = s;
            }
            // The arm starts two cells past its root and decks cells until it leaves the grid or
            // meets non-land; it may end with length 0.
            int ax = root.x + 2 * d[0], az = root.z + 2 * d[1], reach = 0;
            while (l.inside(ax + reach * d[0], az + reach * d[1])
                    && l.land[l.at(ax + reach * d[0], az + reach * d[1])]) {
                deck(l, ax + reach * d[0], az + reach * d[1], false);
                reach++;
            }
            // Stored as start x, start z, step x, step z and length for fortress().
            l.arms.add(new int[]{ ax, az, d[0], d[1], reach });
        }
    }

    /// Sets the shade flag on the given rectangle of offsets around (x, z).
    private static void shade(Layout l, int x, int z, int x0, int x1, int z0, int z1) {
        for (int dz = z0; dz <= z1; dz++) for (int dx = x0; dx <= x1; dx++)
            if (l.inside(x + dx, z + dz)) l.flags[l.at(x + dx, z + dz)] |= NO_TALL;
    }

    /// Moves a site that crowds an already placed one to the nearest free cell, searching
    /// ring by ring out to 12; ties are broken by a small directional bias.
    private static void seat(List<Site> placed, Site s) {
        // Crowding means within one cell on both axes of a placed site.
        if (free(placed, s.x, s.z)) return;
        for (int r = 1; r <= 12; r++) {
            int bx = 0, bz = 0;
            float best = Float.MAX_VALUE;
            for (int dz = -r; dz <= r; dz++)
                for (int dx = -r; dx <= r; dx++) {
                    // Only cells on the ring's square boundary are tried.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r || !free(placed, s.x + dx, s.z + dz)) continue;
                    // Squared distance plus a tiny bias toward -z, then -x: on ring 1, (0, -1)
                    // scores 0.98 and (-1, 0) 0.99, so the site moves north first.
                    float v = dx * dx + dz * dz + 0.01f * (dx + 2 * dz);
                    if (v < best) { best = v; bx = dx; bz = dz; }
                }
            // The first ring with any free cell wins; if none of the 12 rings has one the site
            // stays where it is, still crowded.
            if (best < Float.MAX_VALUE) { s.x += bx; s.z += bz; return; }
        }
    }

    private static boolean free(List<Site> placed, int x, int z) {
        // Chebyshev distance under 2: any site one cell away, diagonals included, blocks the cell.
        for (Site o : placed) if (Math.max(Math.abs(o.x - x), Math.abs(o.z - z)) < 2) return false;
        return true;
    }

    // ---- path shape ----

    /// Visits the grid cells on the step path between two points, excluding both ends.
    private static void line(int x0, int z0, int x1, int z1, Cell fn) {
        int dx = Math.abs(x1 - x0), dz = Math.abs(z1 - z0);
        int sx = Integer.signum(x1 - x0), sz = Integer.signum(z1 - z0);
        int x = x0, z = z0, ex = 0, ez = 0;
        while (ex < dx || ez < dz) {
            // Steps one axis at a time, so the path is 4-connected; x steps when its next
            // half-step point comes first along the segment, compared in long to avoid overflow.
            // From (0, 0) to (2, 1) it visits (1, 0) and (1, 1), then reaches (2, 1) and stops.
            if (ez >= dz || (ex < dx && (1L + 2L * ex) * dz <= (1L + 2L * ez) * dx)) { x += sx; ex++; }
            else { z += sz; ez++; }
            // The end is excluded by breaking before the callback; the start is excluded because a
            // step always comes first, and equal endpoints visit nothing.
            if (x == x1 && z == z1) break;
            fn.at(x, z);
        }
    }

    /// Lobes spread along the quest span: each one is seeded a few cells before the
    /// lowest-z site near its x, with a hashed negative shape value.
    private static void lobes(Layout l, float[] shape) {
        int width = l.questMaxX - l.questMinX;
        // One lobe per 8 columns of quest span, 1 to 6: a span of 40 gives 5.
        int n = Mth.clamp(Math.round(width / 8f), 1, 6);
        for (int k = 0; k < n; k++) {
            // Evenly spaced across the span with up to 1.5 cells of seeded jitter either way.
            float tx = l.questMinX + (k + .5f) * (width + 1) / n + (hash(k, 3, l.seed + 17) - .5f) * 3f;
            int tz = Integer.MAX_VALUE;
            // Each lobe goes 4 to 6 cells north (-z) of the northernmost site within 5 columns, or
            // of the quest box's north edge when no site is that close.
            for (Site s : l.sites) if (Math.abs(s.x - tx) <= 5) tz = Math.min(tz, s.z);
            if (tz == Integer.MAX_VALUE) tz = l.questMinZ;
            int x = Math.round(tx), z = tz - 4 - Math.round(hash(k, 5, l.seed + 18) * 2);
            if (!l.inside(x, z)) continue;
            // A seed of -1.2 to -2.5 keeps the chamfered shape under LAND further out, so the
            // coast bulges there; lobes falling off the grid are skipped.
            shape[l.at(x, z)] = Math.min(shape[l.at(x, z)], -1.2f - 1.3f * hash(k, 7, l.seed + 19));
        }
    }

    /// Joins all sites by a Prim minimum spanning tree, capping the shape along each edge
    /// so the sites stay connected.
    private static void tie(Layout l, float[] shape) {
        int n = l.sites.size();
        // Fewer than two sites need no corridors.
        if (n < 2) return;
        boolean[] in = new boolean[n];
        float[] best = new float[n];
        int[] link = new int[n];
        Arrays.fill(best, Float.MAX_VALUE);
        // Prim's algorithm on squared distances, starting from the first site; each round adds the
        // outside site nearest the tree.
        best[0] = 0;
        for (int added = 0; added < n; added++) {
            int u = -1;
            for (int i = 0; i < n; i++) if (!in[i] && (u < 0 || best[i] < best[u])) u = i;
            in[u] = true;
            Site a = l.sites.get(u);
            // Every site after the first draws its corridor to the tree site it was nearest to.
            if (added > 0) {
                Site b = l.sites.get(link[u]);
                line(a.x, a.z, b.x, b.z, (x, z) -> {
                    int i = l.at(x, z);
                    // 0.3 is well below LAND, and the coastal noise stays under 1.8, so these
                    // corridors stay land whenever spread is above -0.6.
                    shape[i] = Math.min(shape[i], 0.3f);
                });
            }
            // Distances of sites still outside are relaxed through the one just added.
            for (int v = 0; v < n; v++) if (!in[v]) {
                Site b = l.sites.get(v);
                float d = (a.x - b.x) * (a.x - b.x) + (a.z - b.z) * (a.z - b.z);
                if (d < best[v]) { best[v] = d; link[v] = u; }
            }
        }
    }

    // ---- shared helpers ----

    /// Two-pass chamfer distance transform with cell metric 1 and diagonal sqrt 2.
    private static void chamfer(float[] d, int w, int h) {
        final float diag = Mth.SQRT_OF_TWO;
        // The forward pass pulls from the left and the row above, the backward pass from the right
        // and the row below; together each cell gets its lowest seed value plus path length, 1 per
        // side step and about 1.414 per diagonal, so a knight's move from a 0 seed reads about
        // 2.414. Values only go down.
        for (int z = 0; z < h; z++) for (int x = 0; x < w; x++) {
            int i = z * w + x; float v = d[i];
            if (x > 0) v = Math.min(v, d[i - 1] + 1);
            if (z > 0) {
                v = Math.min(v, d[i - w] + 1);
                if (x > 0) v = Math.min(v, d[i - w - 1] + diag);
                if (x < w - 1) v = Math.min(v, d[i - w + 1] + diag);
            }
            d[i] = v;
        }
        for (int z = h - 1; z >= 0; z--) for (int x = w - 1; x >= 0; x--) {
            int i = z * w + x; float v = d[i];
            if (x < w - 1) v = Math.min(v, d[i + 1] + 1);
            if (z < h - 1) {
                v = Math.min(v, d[i + w] + 1);
                if (x < w - 1) v = Math.min(v, d[i + w + 1] + diag);
                if (x > 0) v = Math.min(v, d[i + w - 1] + diag);
            }
            d[i] = v;
        }
    }

    /// All cell indices ordered by hashed position - a deterministic shuffle.
    private static int[] order(Layout l, int salt) {
        Integer[] order = new Integer[l.w * l.d];
        for (int i = 0; i < order.length; i++) order[i] = i;
        int s = l.seed + salt;
        // Sorting indices by a salted hash gives a different order per salt, and the object sort
        // is stable, so equal hashes keep index order and the result is repeatable.
        Arrays.sort(order, (p, q) -> Float.compare(
                hash(p % l.w + l.minX, p / l.w + l.minZ, s),
                hash(q % l.w + l.minX, q / l.w + l.minZ, s)));
        return Arrays.stream(order).mapToInt(Integer::intValue).toArray();
    }

    /// Cells reached from the grid's border through non-land cells - the exterior.
    private static boolean[] outside(Layout l) {
        boolean[] out = new boolean[l.w * l.d];
        int[] stack = new int[l.w * l.d];
        int n = 0;
        // Seeds the whole border as outside; island() leaves every border cell as water.
        for (int x = 0; x < l.w; x++) { stack[n++] = x; stack[n++] = (l.d - 1) * l.w + x; }
        for (int z = 1; z < l.d - 1; z++) { stack[n++] = z * l.w; stack[n++] = z * l.w + l.w - 1; }
        for (int i = 0; i < n; i++) out[stack[i]] = true;
        // Depth-first flood through non-land cells; a cell is marked when it goes on the stack and
        // only unmarked cells are added, so a w × d stack is enough.
        while (n > 0) {
            int i = stack[--n], x = i % l.w, z = i / l.w;
            if (x > 0) n = spread(l, out, stack, n, i - 1);
            if (x < l.w - 1) n = spread(l, out, stack, n, i + 1);
            if (z > 0) n = spread(l, out, stack, n, i - l.w);
            if (z < l.d - 1) n = spread(l, out, stack, n, i + l.w);
        }
        return out;
    }

    private static int spread(Layout l, boolean[] out, int[] stack, int n, int i) {
        // Returns the new stack size, unchanged for land or already marked cells.
        if (out[i] || l.land[i]) return n;
        out[i] = true;
        stack[n] = i;
        return n + 1;
    }

    // ---- deterministic noise: hashed integer lattice plus smoothstep ----

    /// Deterministic pseudo-random value in [0, 1) from a position hash.
    static float hash(int x, int z, int salt) {
        // Mixes the coordinates and salt with wrapping int multiplies and shifts, keeps the low 24
        // bits, which a float holds exactly, and scales them into [0, 1) in steps of 2^-24.
        int h = x * 374761393 + z * 668265263 + salt * -1640531535;
        h = (h ^ (h >>> 13)) * 1274126177;
        h ^= (h >>> 16);
        return (h & 0xFFFFFF) / (float) 0x1000000;
    }

    /// Smooth value noise in about -1..1.
    static float noise(float x, float z, int salt) {
        // Value noise: the hashes at the four lattice corners around the point are blended with
        // smoothstep weights, so the result is continuous and changes with the salt; mapping [0,
        // 1) to [-1, 1) centres it.
        int x0 = Mth.floor(x), z0 = Mth.floor(z);
        float tx = smooth(x - x0), tz = smooth(z - z0);
        float a = Mth.lerp(tx, hash(x0, z0, salt), hash(x0 + 1, z0, salt));
        float b = Mth.lerp(tx, hash(x0, z0 + 1, salt), hash(x0 + 1, z0 + 1, salt));
        return Mth.lerp(tz, a, b) * 2f - 1f;
    }

    /**
     * 3t² - 2t³ runs from 0 to 1 with zero slope at both ends, so lattice lines leave no creases.
     */
    private static float smooth(float t) { return t * t * (3f - 2f * t); }

    /// Builds the layout into blocks: columns, sea or walls, spires, pedestals, then the
    /// theme's decorations in order.
    public static void raise(Layout layout, WorldTheme theme, Placer placer) {
        Work w = new Work(layout, theme, placer);
        // Bridge worlds build columns only on deck cells; the rest of their land is left to sea().
        boolean territory = theme.form() == WorldTheme.Form.BRIDGES;
        for (int z = layout.minZ; z < layout.minZ + layout.d; z++)
            for (int x = layout.minX; x < layout.minX + layout.w; x++)
                if (w.land(x, z) && (!territory || w.is(x, z, DECK)))
                    column(w, x, z);
        // sea() and walls() run after the columns so they build over finished ground.
        if (territory) sea(w);
        if (theme.form() == WorldTheme.Form.CAVERN) walls(w);
        // The index salts each spire so nearby spires differ.
        for (int k = 0; k < layout.spires.size(); k++) spire(w, layout.spires.get(k), k);
        // Pedestals come after terrain and spires; site cells always have level 0, since every
        // level rule skips cells with dist under 2.1, so y 1 sits on the plinth.
        for (Site s : layout.sites) pedestal(w, s);

        // Decorations run in the theme's list order and claim cells through use(), so earlier
        // entries get first pick; unknown types are skipped.
        for (int k = 0; k < theme.decorations.size(); k++) {
            WorldDef.Decoration deco = theme.decorations.get(k);
            switch (deco.type()) {
                case "feature" -> feature(w, deco.id());
                case "tree" -> trees(w, deco, k);
                case "cover" -> cover(w, deco, k);
                case "pile" -> piles(w, deco, k);
                case "structure" -> structures(w, deco, k);
                default -> {}
            }
        }
    }

    /// Runs the built-in feature named by {@code id}; unknown ids do nothing.
    private static void feature(Work w, String id) {
        WorldTheme t = w.t;

        switch (id) {
            case "embersquesting:meadow" -> {
                // On a farmland top this feature builds a field; on a chosen ground other than
                // farmland it builds a court instead of a meadow.
                if (t.top.is(Blocks.FARMLAND)) field(w);
                else if (!t.chosenGround) meadow(w);
                else court(w);
            }
            case "embersquesting:court" -> court(w);
            case "embersquesting:geode" -> geode(w);
            case "embersquesting:nether" -> nether(w);
            case "embersquesting:end" -> end(w);
            case "embersquesting:ocean" -> ocean(w);
            case "embersquesting:study" -> study(w);
            case "embersquesting:workshop" -> workshop(w);
            case "embersquesting:stars" -> stars(w);
            case "embersquesting:plains" -> plains(w, 1);
            case "embersquesting:village" -> village(w);
            case "embersquesting:desert" -> desert(w);
            case "embersquesting:snowy" -> snowy(w);
            case "embersquesting:cave" -> cave(w);
            case "embersquesting:lush_cave" -> lush(w);
            case "embersquesting:deep_dark" -> deepDark(w);
            case "embersquesting:fortress" -> fortress(w);
            case "embersquesting:create_yard" -> create(w);
            case "embersquesting:ae2_base" -> ae2(w);
            default -> {}
        }
    }

    /// Count for a decoration clause against this realm's land cells.
    private static int count(Work w, WorldDef.Decoration d) {
        // With perCells set the count scales with land and is clamped to 1..count, or 1..64 when
        // count is not positive: 900 land cells at 200 per piece with count 3 give 4, clamped to
        // 3. Otherwise the plain count is used, even 0.
        if (d.perCells() > 0)
            return Mth.clamp(w.l.landCells / d.perCells(), 1, d.count() > 0 ? d.count() : 64);
        return d.count();
    }

    /// Stamps up to the clause's count of a structure: the first pass takes only sites
    /// that pass the strict checks, the second any site that fits.
    private static void structures(Work w, WorldDef.Decoration d, int k) {
        WorldStructures.Structure s = w.placer.structure(d.id());
        // Nothing to place when the placer supplies no such piece or it has no parts.
        if (s == null || s.parts().isEmpty()) return;
        // At least one copy is attempted, even when the clause count is 0.
        int quota = Math.max(1, count(w, d));
        boolean bricks = floor(s);
        // Two passes over the same seeded order, strict then loose, until the quota is met;
        // stamp() claims each footprint, so later candidates overlapping it fail open().
        O: for (int pass = 0; pass < 2 && quota > 0; pass++)
            for (int i : w.shuffled(220 + k)) {
                int x = w.x(i), z = w.z(i);
                int y = site(w, s, x, z, pass == 0);
                if (y == Integer.MIN_VALUE) continue;
                stamp(w, s, x, z, y, bricks);
                if (--quota == 0) break O;
            }
    }

    /// Whether at least two thirds of the structure's bottom layer is solid, so it can
    /// stand in for the ground.
    private static boolean floor(WorldStructures.Structure s) {
        int mass = 0;
        // Counts solid parts in the bottom layer: a 5 by 5 piece needs 17 of its 25 (17 × 3 = 51,
        // at least 50).
        for (WorldStructures.Part p : s.parts()) if (p.pos().getY() == 0 && p.state().isSolid()) mass++;
        return mass * 3 >= s.sizeX() * s.sizeZ() * 2;
    }

    /// The base level for a structure at (x, z), or {@link Integer#MIN_VALUE} if its
    /// footprint is not open, too close to the edge, decked or more than 2 blocks uneven.
    /// The patient pass also wants land near the edge and room above taller structures.
    private static int site(Work w, WorldStructures.Structure s, int x, int z, boolean patient) {
        // The strict pass also wants land at the origin with dist at most 10, close to the quests.
        if (patient && (!w.land(x, z) || w.dist(x, z) > 10.0f)) return Integer.MIN_VALUE;
        int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
        for (int v = 0; v < s.sizeZ(); v++) for (int u = 0; u < s.sizeX(); u++) {
            int xx = x + u, zz = z + v;
            // open() is tested first because dist() and level() read the arrays without a bounds
            // check; cells with dist under 1.6 or on a deck reject the spot.
            if (!w.open(xx, zz) || w.dist(xx, zz) < 1.6f || w.is(xx, zz, DECK)) return Integer.MIN_VALUE;
            lo = Math.min(lo, w.level(xx, zz));
            hi = Math.max(hi, w.level(xx, zz));
            // Gives up as soon as the footprint spans more than 2 levels.
            if (hi - lo > 2) return Integer.MIN_VALUE;
        }
        // On the strict pass, pieces taller than 2 also stay off shaded cells and must fit under
        // sight() at every footprint cell.
        if (patient && s.sizeY() > 2) for (int v = 0; v < s.sizeZ(); v++) for (int u = 0; u < s.sizeX(); u++)
            if (w.is(x + u, z + v, NO_TALL) || !w.rise(x + u, z + v, hi + s.sizeY())) return Integer.MIN_VALUE;
        // Returns the highest level, so stamp() only has to raise lower cells.
        return hi;
    }

    /// Raises the footprint to the base level, keeping each cell's surface block on top,
    /// then places the structure's parts on it (or one above it when it has no floor).
    private static void stamp(Work w, WorldStructures.Structure s, int x, int z, int base, boolean bricks) {
        // Each footprint cell is built up with the under block from its level to base and keeps
        // its own surface block on top: a cell at level 1 under base 3 gets under at 1 and 2 and
        // its old top at 3. use(..., 0) claims just that cell.
        for (int v = 0; v < s.sizeZ(); v++) for (int u = 0; u < s.sizeX(); u++) {
            int xx = x + u, zz = z + v, g = w.level(xx, zz);
            BlockState skin = w.get(xx, g, zz);
            for (int y = g; y < base; y++) w.set(xx, y, zz, w.t.under);
            w.set(xx, base, zz, skin);
            w.use(xx, zz, 0);
        }
        // A piece with a floor puts its bottom layer at base, in place of the surface blocks; one
        // without stands a block higher.
        int top = bricks ? base : base + 1;
        for (WorldStructures.Part piece : s.parts()) {
            int px = x + piece.pos().getX(), py = top + piece.pos().getY(), pz = z + piece.pos().getZ();
            w.set(px, py, pz, piece.state());
            // Parts with NBT or client data are passed on to the placer after their block is set.
            if (piece.nbt() != null || piece.client() != null) w.placer.entity(px, py, pz, piece);
        }
    }

    /// Trees of the clause's log and leaves on shuffled cells that have room, with a
    /// hashed height in the clause's range.
    private static void trees(Work w, WorldDef.Decoration d, int k) {
        // Salt 1000 + 16k keeps each clause's rolls apart; salt + 1 is the chance roll and salt +
        // 2 the height roll.
        int salt = 1000 + k * 16;
        Block log = WorldDefs.state(d.log()).getBlock(), leaves = WorldDefs.state(d.leaves()).getBlock();
        // The height range may be given in either order.
        int lo = Math.min(d.height().get(0), d.height().get(1));
        int hi = Math.max(d.height().get(0), d.height().get(1));
        int quota = count(w, d);
        for (int i : w.shuffled(salt)) {
            if (quota <= 0) break;
            int x = w.x(i), z = w.z(i);
            // tall() wants open, unshaded land with dist 3.6 and inland 2; the clause's chance
            // then thins the candidates.
            if (w.tall(x, z, 3.6f) && w.h(x, z, salt + 1) < d.chance()) {
                // Height spreads evenly over lo..hi: with 4 to 6 a roll of 0.9 gives 4 + int(2.7)
                // = 6.
                int height = lo + Math.min(hi - lo, (int) (w.h(x, z, salt + 2) * (hi - lo + 1)));
                tree(w, x, z, log, leaves, height);
                quota--;
            }
        }
    }

    /// Single blocks set on open cells away from the edge, on shuffled cells.
    private static void piles(Work w, WorldDef.Decoration d, int k) {
        int salt = 1000 + k * 16;
        BlockState place = WorldDefs.state(d.block());
        int quota = count(w, d);
        for (int i : w.shuffled(salt)) {
            if (quota <= 0) break;
            int x = w.x(i), z = w.z(i);
            if (!w.open(x, z) || w.dist(x, z) < 1.8f || w.inland(x, z) < 1.5f || w.h(x, z, salt + 1) >= d.chance()) continue;
            w.set(x, w.level(x, z) + 1, z, place);
            // Each pile claims the 3 by 3 around it, so no two piles touch.
            w.use(x, z, 1);
            quota--;
        }
    }

    /// Weighted blocks set on top of free land cells, optionally only on a given ground
    /// block; two-tall blocks get both halves when there is room.
    private static void cover(Work w, WorldDef.Decoration d, int k) {
        int salt = 1000 + k * 16;
        // An empty on value means any ground will do.
        Block requires = d.on().isEmpty() ? null : WorldDefs.state(d.on()).getBlock();
        BlockState[] blocks = d.blocks().stream().map(e -> WorldDefs.state(e.block())).toArray(BlockState[]::new);
        // The weight total lets one roll pick among the blocks below.
        int total = d.blocks().stream().mapToInt(WorldDef.Weighted::weight).sum();
        for (int z = w.l.minZ; z < w.l.minZ + w.l.d; z++)
            for (int x = w.l.minX; x < w.l.minX + w.l.w; x++) {
                // small() keeps cover off claimed cells and off ground within about 2.35 of a
                // site; cover claims nothing itself.
                if (!w.land(x, z) || w.is(x, z, POND) || !w.small(x, z)) continue;
                if (w.h(x, z, salt) >= d.chance()) continue;
                int y = w.level(x, z);
                if ((requires == null || w.get(x, y, z).is(requires)) && w.get(x, y + 1, z).isAir()) {
                    int roll = (int) (w.h(x, z, salt + 1) * total);
                    int idx = 0;
                    // Weighted pick: roll is 0 to total - 1 and weights are subtracted in order,
                    // so with weights 3 and 1 rolls 0 to 2 pick the first block and 3 the second;
                    // the last entry takes any remainder.
                    while (idx < blocks.length - 1 && roll >= d.blocks().get(idx).weight()) { roll -= d.blocks().get(idx).weight(); idx++; }
                    BlockState bottom = blocks[idx];
                    // A two-tall block needs air two above the ground; if that spot is filled the
                    // cell is skipped, otherwise the upper half goes in and the lower half below
                    // it.
                    if (bottom.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
                        if (!w.get(x, y + 2, z).isAir()) continue;
                        w.set(x, y + 2, z, bottom.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER));
                        bottom = bottom.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER);
                    }
                    w.set(x, y + 1, z, bottom);
                }
            }
    }

    // ---- stations ----

    /// The pedestal kind of a quest: 3 if it can fail, 2 if it must be accepted,
    /// 1 if optional, 0 otherwise.
    static int kind(Quest q) {
        // Checked in this order, so a quest that can fail counts as FAIL even if it is also
        // optional or needs accepting.
        return q.fail().isPresent() ? FAIL : q.accept() ? ACCEPT : q.optional() ? OPTIONAL : 0;
    }

    private static void pedestal(Work w, Site s) {
        WorldTheme t = w.t;
        // The theme's variant for the kind, when there is one, replaces the lowest block of
        // designs 1, 2 and the default; design 3 uses the pad regardless.
        BlockState material = t.variant(s.kind);
        switch (s.design) {
            case 1 -> { w.set(s.x, 1, s.z, material != null ? material : t.goal); w.set(s.x, 2, s.z, t.cap); }
            case 2 -> { w.set(s.x, 1, s.z, material != null ? material : t.challenge); w.set(s.x, 2, s.z, t.post); w.set(s.x, 3, s.z, t.cap); }
            case 3 -> w.set(s.x, 1, s.z, t.pad);
            default -> { w.set(s.x, 1, s.z, material != null ? material : t.post); w.set(s.x, 2, s.z, t.cap); }
        }
    }

    /** Fills one land column from its surface down, with ponds, soil, rock and an optional underside. */
    private static void column(Work w, int x, int z) {
        Layout l = w.l;
        WorldTheme t = w.t;
        int i = l.at(x, z);
        int flags = l.flags[i];
        int level = l.level[i];
        boolean pond = (flags & POND) != 0;
        // Quest cells show the plinth; all other cells ask surface().
        BlockState surface = (flags & SPOT) != 0 ? t.plinth : surface(w, x, z);
        int from = level;
        if (pond) {
            if (t.fluid != null) {
                boolean deep = t.def.land().deepPonds() && l.inland[i] >= 3.0F && w.h(x, z, 21) < 0.5F;
                w.set(x, 0, z, t.fluid);
                if (deep) {
                    w.set(x, -1, z, t.fluid);
                }
                from = deep ? -2 : -1;
                surface = t.bed;
            } else {
                from = -1;
            }
        }
        boolean slab = t.form() == WorldTheme.Form.GROUND || t.form() == WorldTheme.Form.CAVERN;
        int thick = Math.max(pond ? 2 : 1, l.thick[i] - (level - from));
        int soil = 2 + (w.h(x, z, 22) < 0.4F ? 1 : 0);
        for (int k = 0; k < thick; k++) {
            int y = from - k;
            if (y < -11) {
                break;
            }
            BlockState state;
            if (k == 0) {
                state = surface;
            } else if (k <= soil) {
                state = t.under;
            } else if (slab && y == -8) {
                state = w.h(x, z, 25) < 0.75F ? b(Blocks.BEDROCK) : t.tip;
            } else if (slab && y <= -6 + (w.h(x, z, 23) < 0.4F ? 1 : 0)) {
                state = t.tip;
            } else if (k >= thick - 1 - (w.h(x, z, 23) < 0.35F ? 1 : 0) && thick >= 5) {
                state = t.tip;
            } else {
                state = rock(w, x, y, z);
            }
            // Route cells keep their ground for later instead of placing it now.
            if (k == 0 && (flags & ROUTE) != 0 && !pond) {
                l.routeGround[i] = surface.is(Blocks.FARMLAND) ? t.under : surface;
            } else {
                w.set(x, y, z, state);
            }
        }
        int foot = from - thick;
        if (foot >= -11 && t.form() == WorldTheme.Form.ISLAND) {
            WorldDef.Underside under = t.def.terrain().underside().orElse(null);
            if (under != null && thick >= under.minThick() && thick <= under.maxThick()
                    && (!under.natural() || !t.chosenGround) && w.h(x, z, 24) < under.chance()) {
                w.set(x, foot, z, t.underside);
            }
            return;
        }
    }

    /** Picks the top block of a column from the theme's features, patches or plain top. */
    private static BlockState surface(Work w, int x, int z) {
        WorldTheme t = w.t;
        float patch = noise(x / 3.3F, z / 3.3F, w.l.seed + 31);
        for (String f : t.features) {
            switch (f) {
                case "embersquesting:geode":
                    if (!t.chosenGround && w.h(x, z, 36) < 0.035F) {
                        Block[] found = {Blocks.COAL_ORE, Blocks.IRON_ORE, Blocks.COPPER_ORE, Blocks.COAL_ORE};
                        return b(found[(int) (w.h(x, z, 37) * found.length) % found.length]);
                    }
                    continue;
                case "embersquesting:cave":
                    if (!t.chosenGround && w.h(x, z, 36) < 0.05F) {
                        Block[] found = {Blocks.COAL_ORE, Blocks.IRON_ORE, Blocks.COPPER_ORE, Blocks.COAL_ORE,
                                Blocks.GOLD_ORE, Blocks.REDSTONE_ORE};
                        return b(found[(int) (w.h(x, z, 37) * found.length) % found.length]);
                    }
                    continue;
                case "embersquesting:nether":
                    if (!t.chosenGround) {
                        if (patch > 0.36F) {
                            return b(w.h(x >> 3, z >> 3, 33) < 0.25F ? Blocks.WARPED_NYLIUM : Blocks.CRIMSON_NYLIUM);
                        }
                        return patch < -0.55F ? b(Blocks.SOUL_SOIL) : t.top;
                    }
                    continue;
                case "embersquesting:study":
                    if (!t.chosenGround) {
                        return Math.floorMod(x, 5) != 0 && Math.floorMod(z, 5) != 0 ? t.top
                                : b(Blocks.DYED_TERRACOTTA.white());
                    }
                    continue;
                case "embersquesting:workshop":
                    if (!t.chosenGround) {
                        if (w.inland(x, z) < 1.6F) {
                            return b(w.h(x, z, 32) < 0.25F ? Blocks.CRACKED_STONE_BRICKS : Blocks.STONE_BRICKS);
                        }
                        return Math.floorMod(x, 4) == 0
                                ? WorldTheme.with(b(Blocks.STRIPPED_SPRUCE_LOG), BlockStateProperties.AXIS,
                                Direction.Axis.Z) : t.top;
                    }
                    continue;
                case "embersquesting:grid":
                    return Math.floorMod(x, 4) != 0 && Math.floorMod(z, 4) != 0 ? t.top
                            : b(Blocks.CONCRETE.lightGray());
                case "embersquesting:ae2_base":
                    if (w.l.far(x, z) < w.l.fogStart - 4.0F + 4.0F * w.h(x, z, 38)) {
                        if (Math.floorMod(x, 5) != 0 && Math.floorMod(z, 5) != 0) {
                            float tile = w.h(Math.floorDiv(x, 5), Math.floorDiv(z, 5), 39);
                            if (tile < 0.35F) {
                                return ae("smooth_sky_stone_block");
                            }
                            if (tile < 0.55F) {
                                return ae("sky_stone_brick");
                            }
                            if (tile < 0.65F) {
                                return ae("quartz_bricks");
                            }
                            if (tile < 0.72F) {
                                return b(Blocks.SMOOTH_STONE);
                            }
                            continue;
                        }
                        return ae("sky_stone_small_brick");
                    }
                    continue;
                case "embersquesting:create_yard":
                    if (w.l.far(x, z) < w.l.fogStart - 3.0F + 4.0F * w.h(x, z, 38)) {
                        if (Math.floorMod(x, 7) != 0 && Math.floorMod(z, 7) != 0) {
                            float tile = w.h(Math.floorDiv(x, 7), Math.floorDiv(z, 7), 39);
                            if (tile < 0.3F) {
                                return b(Blocks.SMOOTH_STONE);
                            }
                            if (tile < 0.5F) {
                                return cs("andesite_alloy_block");
                            }
                            if (tile < 0.65F) {
                                return b(Blocks.SPRUCE_PLANKS);
                            }
                            if (tile < 0.75F) {
                                return b(w.h(x, z, 40) < 0.2F ? Blocks.CRACKED_STONE_BRICKS : Blocks.STONE_BRICKS);
                            }
                            continue;
                        }
                        return b(Blocks.POLISHED_ANDESITE);
                    }
                    continue;
                default:
                    continue;
            }
        }
        if (t.patches.length > 0 && Math.abs(patch) > 0.42F && w.h(x, z, 34) < 0.7F) {
            return t.patches[Math.min(t.patches.length - 1, (int) (w.h(x >> 2, z >> 2, 35) * t.patches.length))];
        }
        return t.top;
    }

    /** Deep rock, sprinkled with the theme's ores. */
    private static BlockState rock(Work w, int x, int y, int z) {
        WorldTheme t = w.t;
        if (t.ores.length == 0) {
            return t.deep;
        }
        float ore = hash(x * 7 + y * 131, z * 3 - y * 17, w.l.seed + 41);
        return ore < 0.2F ? t.ores[(int) (ore / 0.2F * t.ores.length) % t.ores.length] : t.deep;
    }

    private static BlockState b(Block block) {
        return block.defaultBlockState();
    }

    private static void tree(Work w, int x, int z, Block log, Block leaf, int height) {
        int ground = w.level(x, z);
        for (int i = 1; i <= height; i++) {
            w.set(x, ground + i, z, b(log));
        }
        BlockState crown = WorldTheme.with(b(leaf), BlockStateProperties.PERSISTENT, true);
        for (int dy = height - 2; dy <= height + 1; dy++) {
            int reach = dy >= height ? 1 : 2;
            for (int dx = -reach; dx <= reach; dx++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    if (dx != 0 || dz != 0 || dy >= height) {
                        boolean corner = Math.abs(dx) == reach && Math.abs(dz) == reach;
                        boolean keep = !corner || reach != 1 && w.h(x + dx * 3 + dy, z + dz * 5 - dy, 51) >= 0.55F;
                        if (keep && w.get(x + dx, ground + dy + 1, z + dz).isAir()) {
                            w.set(x + dx, ground + dy + 1, z + dz, crown);
                        }
                    }
                }
            }
        }
        w.use(x, z, 3);
    }

    /** Meadow: trees, boulders, flowers, lily pads. */
    private static void meadow(Work w) {
        Block[] flowers = {Blocks.POPPY, Blocks.DANDELION, Blocks.AZURE_BLUET, Blocks.OXEYE_DAISY, Blocks.CORNFLOWER,
                Blocks.ALLIUM};
        int trees = Mth.clamp(w.l.landCells / 110, 1, 7);
        int boulders = Mth.clamp(w.l.landCells / 160, 1, 5);
        for (int i : w.shuffled(61)) {
            int x = w.x(i);
            int z = w.z(i);
            if (trees > 0 && w.tall(x, z, 3.6F) && w.level(x, z) <= 1) {
                boolean birch = w.h(x, z, 62) < 0.3F;
                tree(w, x, z, birch ? Blocks.BIRCH_LOG : Blocks.OAK_LOG,
                        birch ? Blocks.BIRCH_LEAVES : Blocks.OAK_LEAVES, 4 + (w.h(x, z, 63) < 0.5F ? 1 : 0));
                trees--;
            } else if (boulders > 0 && w.open(x, z) && w.dist(x, z) >= 1.8F && w.inland(x, z) >= 1.5F
                    && w.h(x, z, 64) < 0.5F) {
                int g = w.level(x, z);
                w.set(x, g + 1, z, b(w.h(x, z, 65) < 0.5F ? Blocks.MOSSY_COBBLESTONE : Blocks.COBBLESTONE));
                if (w.open(x + 1, z) && w.level(x + 1, z) == g) {
                    w.set(x + 1, g, z, b(Blocks.MOSSY_COBBLESTONE));
                }
                w.use(x, z, 1);
                boulders--;
            }
        }
        for (int z = w.l.minZ; z < w.l.minZ + w.l.d; z++) {
            for (int x = w.l.minX; x < w.l.minX + w.l.w; x++) {
                if (w.land(x, z)) {
                    if (w.is(x, z, POND)) {
                        if (w.t.fluid != null && w.h(x, z, 66) < 0.2F) {
                            w.set(x, 1, z, b(Blocks.LILY_PAD));
                        }
                    } else if (w.small(x, z) && w.get(x, w.level(x, z), z).is(Blocks.GRASS_BLOCK)) {
                        float r = w.h(x, z, 67);
                        int on = w.level(x, z) + 1;
                        if (r < 0.22F) {
                            w.set(x, on, z, b(Blocks.SHORT_GRASS));
                        } else if (r < 0.26F) {
                            w.set(x, on, z, b(Blocks.FERN));
                        } else if (r < 0.34F) {
                            w.set(x, on, z, b(flowers[(int) (w.h(x, z, 68) * flowers.length) % flowers.length]));
                        }
                    }
                }
            }
        }
    }

    /** Field: a scarecrow, hay bales and ripe crops on farmland. */
    private static void field(Work w) {
        int bales = Mth.clamp(w.l.landCells / 140, 1, 4);
        int watchers = 1;
        for (int i : w.shuffled(71)) {
            int x = w.x(i);
            int z = w.z(i);
            if (watchers > 0 && w.tall(x, z, 2.8F)) {
                int g = w.level(x, z);
                w.set(x, g + 1, z, b(Blocks.OAK_FENCE));
                w.set(x, g + 2, z, b(Blocks.HAY_BLOCK));
                w.set(x, g + 3, z, b(Blocks.CARVED_PUMPKIN));
                w.use(x, z, 1);
                watchers--;
            } else if (bales > 0 && w.open(x, z) && w.dist(x, z) >= 1.8F && w.h(x, z, 72) < 0.4F) {
                int g = w.level(x, z);
                w.set(x, g + 1, z, b(Blocks.HAY_BLOCK));
                if (!w.is(x, z, NO_TALL) && w.h(x, z, 73) < 0.5F) {
                    w.set(x, g + 2, z, b(Blocks.HAY_BLOCK));
                } else if (w.open(x + 1, z)) {
                    w.set(x + 1, w.level(x + 1, z) + 1, z, b(Blocks.COMPOSTER));
                }
                w.use(x, z, 1);
                bales--;
            }
        }
        BlockState[] crops = {WorldTheme.with(b(Blocks.WHEAT), BlockStateProperties.AGE_7, 7),
                WorldTheme.with(b(Blocks.WHEAT), BlockStateProperties.AGE_7, 7),
                WorldTheme.with(b(Blocks.CARROTS), BlockStateProperties.AGE_7, 7),
                WorldTheme.with(b(Blocks.POTATOES), BlockStateProperties.AGE_7, 7),
                WorldTheme.with(b(Blocks.BEETROOTS), BlockStateProperties.AGE_3, 3)};
        for (int z = w.l.minZ; z < w.l.minZ + w.l.d; z++) {
            for (int x = w.l.minX; x < w.l.minX + w.l.w; x++) {
                if (w.small(x, z) && w.get(x, w.level(x, z), z).is(Blocks.FARMLAND) && w.h(x, z, 74) < 0.72F) {
                    w.set(x, w.level(x, z) + 1, z, crops[(int) (w.h(x >> 2, z >> 2, 75) * crops.length) % crops.length]);
                }
            }
        }
    }

    /** Court: lamp posts with one bell, broken stubs on stone ground, moss carpets. */
    private static void court(Work w) {
        int posts = Mth.clamp(w.l.landCells / 150, 1, 5);
        int stubs = Mth.clamp(w.l.landCells / 120, 1, 6);
        boolean stone = !w.t.top.is(BlockTags.DIRT);
        int bells = 1;
        for (int i : w.shuffled(81)) {
            int x = w.x(i);
            int z = w.z(i);
            if (posts > 0 && w.tall(x, z, 2.4F)) {
                int g = w.level(x, z);
                w.set(x, g + 1, z, w.t.post);
                w.set(x, g + 2, z, w.t.post);
                w.set(x, g + 3, z,
                        bells-- > 0
                        ? WorldTheme.with(b(Blocks.BELL), BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH)
                        : b(Blocks.LANTERN));
                w.use(x, z, 2);
                posts--;
            } else if (stubs > 0 && stone && w.open(x, z) && w.dist(x, z) >= 1.8F && w.inland(x, z) >= 1.5F
                    && w.h(x, z, 82) < 0.4F) {
                int g = w.level(x, z);
                BlockState piece = w.t.patches.length > 0
                        ? w.t.patches[(int) (w.h(x, z, 83) * w.t.patches.length) % w.t.patches.length] : w.t.top;
                w.set(x, g + 1, z, piece);
                if (w.open(x + 1, z) && w.level(x + 1, z) == g && w.h(x, z, 84) < 0.6F) {
                    w.set(x + 1, g + 1, z, w.t.top);
                }
                w.use(x, z, 1);
                stubs--;
            }
        }
        for (int z = w.l.minZ; z < w.l.minZ + w.l.d; z++) {
            for (int x = w.l.minX; x < w.l.minX + w.l.w; x++) {
                if (w.open(x, z) && w.h(x, z, 85) <= 0.025F && w.get(x, w.level(x, z) + 1, z).isAir()) {
                    w.set(x, w.level(x, z) + 1, z, b(Blocks.MOSS_CARPET));
                }
            }
        }
    }

    /** Geode: amethyst clusters, torches, dripstone, mushrooms and glow lichen. */
    private static void geode(Work w) {
        int geodes = 1 + w.l.landCells / 260;
        int torches = Mth.clamp(w.l.landCells / 110, 1, 6);
        for (int i : w.shuffled(91)) {
            int x = w.x(i);
            int z = w.z(i);
            if (geodes > 0 && w.open(x, z) && w.dist(x, z) >= 2.3F && w.inland(x, z) >= 2.0F) {
                int g = w.level(x, z);
                w.set(x, g, z, b(Blocks.BUDDING_AMETHYST));
                w.set(x, g + 1, z, b(Blocks.AMETHYST_CLUSTER));
                for (int[] o : new int[][]{{1, 0}, {0, 1}, {-1, 0}, {0, -1}, {1, 1}}) {
                    int ax = x + o[0];
                    int az = z + o[1];
                    if (w.open(ax, az) && w.level(ax, az) == g) {
                        float r = w.h(ax, az, 92);
                        w.set(ax, g, az, b(r < 0.6F ? Blocks.AMETHYST_BLOCK : Blocks.CALCITE));
                        if (r < 0.45F) {
                            w.set(ax, g + 1, az, b(r < 0.2F ? Blocks.LARGE_AMETHYST_BUD : Blocks.MEDIUM_AMETHYST_BUD));
                        }
                    }
                }
                w.use(x, z, 2);
                geodes--;
            } else if (torches > 0 && w.open(x, z) && w.dist(x, z) >= 1.6F && w.h(x, z, 93) < 0.35F) {
                w.set(x, w.level(x, z) + 1, z, b(Blocks.TORCH));
                w.use(x, z, 1);
                torches--;
            }
        }
        BlockState stalagmite = WorldTheme.with(b(Blocks.POINTED_DRIPSTONE), BlockStateProperties.SPELEOTHEM_THICKNESS,
                SpeleothemThickness.TIP);
        BlockState lichen = WorldTheme.with(b(Blocks.GLOW_LICHEN),
                MultifaceBlock.getFaceProperty(Direction.DOWN), true);
        for (int z = w.l.minZ; z < w.l.minZ + w.l.d; z++) {
            for (int x = w.l.minX; x < w.l.minX + w.l.w; x++) {
                if (w.small(x, z)) {
                    float r = w.h(x, z, 94);
                    int on = w.level(x, z) + 1;
                    if (r < 0.035F) {
                        w.set(x, on, z, stalagmite);
                    } else if (r < 0.06F) {
                        w.set(x, on, z, b(Blocks.BROWN_MUSHROOM));
                    } else if (r < 0.1F) {
                        w.set(x, on, z, lichen);
                    }
                }
            }
        }
    }

    /** Nether: huge fungi, basalt pillars, roots, sprouts and fires. */
    private static void nether(Work w) {
        int fungi = Mth.clamp(w.l.landCells / 120, 1, 6);
        int pillars = Mth.clamp(w.l.landCells / 170, 1, 4);
        for (int i : w.shuffled(101)) {
            int x = w.x(i);
            int z = w.z(i);
            if (fungi > 0 && w.tall(x, z, 3.4F)) {
                int g = w.level(x, z);
                boolean warped = w.get(x, g, z).is(Blocks.WARPED_NYLIUM);
                int h = 3 + (w.h(x, z, 102) < 0.5F ? 1 : 0);
                for (int k = 1; k <= h; k++) {
                    w.set(x, g + k, z, b(warped ? Blocks.WARPED_STEM : Blocks.CRIMSON_STEM));
                }
                BlockState cap = b(warped ? Blocks.WARPED_WART_BLOCK : Blocks.NETHER_WART_BLOCK);
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        w.set(x + dx, g + h + 1, z + dz, cap);
                        if ((dx != 0 || dz != 0) && w.h(x + dx, z + dz, 103) < 0.5F) {
                            w.set(x + dx, g + h, z + dz, w.h(x + dx, z + dz, 104) < 0.35F ? b(Blocks.SHROOMLIGHT) : cap);
                        }
                    }
                }
                w.use(x, z, 3);
                fungi--;
            } else if (pillars > 0 && w.tall(x, z, 2.4F) && w.h(x, z, 105) < 0.4F) {
                int g = w.level(x, z);
                int h = 2 + (int) (w.h(x, z, 106) * 2.5F);
                for (int k = 1; k <= h; k++) {
                    w.set(x, g + k, z, b(Blocks.BASALT));
                }
                if (w.open(x + 1, z) && w.level(x + 1, z) == g) {
                    w.set(x + 1, g + 1, z, b(Blocks.BASALT));
                }
                w.use(x, z, 1);
                pillars--;
            }
        }
        for (int z = w.l.minZ; z < w.l.minZ + w.l.d; z++) {
            for (int x = w.l.minX; x < w.l.minX + w.l.w; x++) {
                if (w.small(x, z)) {
                    int g = w.level(x, z);
                    BlockState ground = w.get(x, g, z);
                    float r = w.h(x, z, 107);
                    if (ground.is(Blocks.CRIMSON_NYLIUM)) {
                        if (r < 0.2F) {
                            w.set(x, g + 1, z, b(Blocks.CRIMSON_ROOTS));
                        } else if (r < 0.27F) {
                            w.set(x, g + 1, z, b(Blocks.CRIMSON_FUNGUS));
                        }
                    } else if (ground.is(Blocks.WARPED_NYLIUM)) {
                        if (r < 0.18F) {
                            w.set(x, g + 1, z, b(Blocks.WARPED_ROOTS));
                        } else if (r < 0.3F) {
                            w.set(x, g + 1, z, b(Blocks.NETHER_SPROUTS));
                        } else if (r < 0.36F) {
                            w.set(x, g + 1, z, b(Blocks.WARPED_FUNGUS));
                        }
                    } else if (ground.is(Blocks.SOUL_SOIL)) {
                        if (r < 0.07F && w.dist(x, z) >= 1.6F) {
                            w.set(x, g + 1, z, b(Blocks.SOUL_FIRE));
                        }
                    } else if (ground.is(Blocks.NETHERRACK) && r < 0.02F && w.dist(x, z) >= 1.8F) {
                        w.set(x, g + 1, z, b(Blocks.FIRE));
                    }
                }
            }
        }
    }

    private static void end(Work builder) {
        int pillars = 1 + builder.l.landCells / 150;
        int chorus = Mth.clamp(builder.l.landCells / 60, 2, 12);
        BlockState stem = WorldTheme.with(WorldTheme.with(b(Blocks.CHORUS_PLANT), BlockStateProperties.UP, true),
                BlockStateProperties.DOWN, true);
        for (int i : builder.shuffled(111)) {
            int x = builder.x(i);
            int z = builder.z(i);
            if (pillars > 0 && builder.tall(x, z, 3.0F)) {
                int ground = builder.level(x, z);
                int height = 3 + (int) (builder.h(x, z, 112) * 3.0F);
                for (int k = 1; k <= height; k++) {
                    builder.set(x, ground + k, z,
                            b(k == height && builder.h(x, z, 113) < 0.5F ? Blocks.CRYING_OBSIDIAN : Blocks.OBSIDIAN));
                }
                builder.set(x, ground + height + 1, z, b(Blocks.END_ROD));
                builder.use(x, z, 2);
                pillars--;
            } else if (chorus > 0 && builder.open(x, z) && builder.dist(x, z) >= 2.0F && builder.h(x, z, 114) < 0.5F) {
                int ground = builder.level(x, z);
                // Stalks are 2 to 4 high, or a single stem on cells passing is(x, z, NO_TALL).
                int height = builder.is(x, z, NO_TALL) ? 1 : 2 + (int) (builder.h(x, z, 115) * 2.5F);
                for (int k = 1; k <= height; k++) {
                    builder.set(x, ground + k, z, stem);
                }
                builder.set(x, ground + height + 1, z,
                        WorldTheme.with(b(Blocks.CHORUS_FLOWER), BlockStateProperties.AGE_5,
                                builder.h(x, z, 116) < 0.25F ? 5 : 0));
                builder.use(x, z, 1);
                chorus--;
            }
        }
    }

    /** Prismarine ruins and sea lanterns, then kelp, seagrass, coral, pickles and shore reeds. */
    private static void ocean(Work builder) {
        Block[] corals = {Blocks.TUBE_CORAL, Blocks.BRAIN_CORAL, Blocks.BUBBLE_CORAL, Blocks.FIRE_CORAL,
                Blocks.HORN_CORAL};
        Block[] coralBlocks = {Blocks.TUBE_CORAL_BLOCK, Blocks.BRAIN_CORAL_BLOCK, Blocks.BUBBLE_CORAL_BLOCK,
                Blocks.FIRE_CORAL_BLOCK, Blocks.HORN_CORAL_BLOCK};
        int ruins = Mth.clamp(builder.l.landCells / 170, 1, 4);
        int lanterns = Mth.clamp(builder.l.landCells / 110, 1, 5);
        for (int i : builder.shuffled(121)) {
            int x = builder.x(i);
            int z = builder.z(i);
            if (ruins > 0 && builder.tall(x, z, 2.6F)) {
                int ground = builder.level(x, z);
                int height = 2 + (builder.h(x, z, 122) < 0.5F ? 1 : 0);
                for (int k = 1; k <= height; k++) {
                    builder.set(x, ground + k, z, b(Blocks.PRISMARINE_BRICKS));
                }
                builder.set(x, ground + height + 1, z, b(Blocks.SEA_LANTERN));
                builder.use(x, z, 2);
                ruins--;
            } else if (lanterns > 0 && builder.open(x, z) && builder.dist(x, z) >= 1.6F
                    && builder.h(x, z, 123) < 0.3F) {
                builder.set(x, builder.level(x, z), z, b(Blocks.SEA_LANTERN));
                builder.use(x, z, 2);
                lanterns--;
            }
        }
        for (int z = builder.l.minZ; z < builder.l.minZ + builder.l.d; z++) {
            for (int x = builder.l.minX; x < builder.l.minX + builder.l.w; x++) {
                if (!builder.land(x, z)) {
                    continue;
                }
                float roll = builder.h(x, z, 124);
                if (builder.is(x, z, POND)) {
                    if (builder.get(x, -1, z).is(Blocks.WATER)) {
                        if (roll < 0.5F) {
                            builder.set(x, -1, z, b(Blocks.KELP_PLANT));
                            builder.set(x, 0, z, b(Blocks.KELP));
                        }
                    } else if (roll < 0.30F) {
                        builder.set(x, 0, z, b(Blocks.SEAGRASS));
                    } else if (roll < 0.42F) {
                        builder.set(x, 0, z,
                                b(corals[(int) (builder.h(x, z, 125) * corals.length) % corals.length]));
                    } else if (roll < 0.50F) {
                        BlockState pickle = WorldTheme.with(b(Blocks.SEA_PICKLE), BlockStateProperties.PICKLES,
                                1 + (int) (builder.h(x, z, 126) * 3.99F));
                        builder.set(x, 0, z, WorldTheme.with(pickle, BlockStateProperties.WATERLOGGED, true));
                    }
                } else if (builder.open(x, z)) {
                    // A cell counts as shore when any of its four neighbours passes is(..., POND).
                    boolean shore = builder.is(x + 1, z, POND) || builder.is(x - 1, z, POND)
                            || builder.is(x, z + 1, POND) || builder.is(x, z - 1, POND);
                    int ground = builder.level(x, z);
                    if (shore && roll < 0.16F) {
                        builder.set(x, ground, z,
                                b(coralBlocks[(int) (builder.h(x, z, 127) * coralBlocks.length) % coralBlocks.length]));
                    } else if (shore && roll < 0.30F && builder.get(x, ground, z).is(Blocks.SAND)) {
                        int height = builder.is(x, z, NO_TALL) ? 1
                                : 2 + (builder.h(x, z, 128) < 0.4F ? 1 : 0);
                        for (int k = 1; k <= height; k++) {
                            builder.set(x, ground + k, z, b(Blocks.SUGAR_CANE));
                        }
                    } else if (roll < 0.020F && builder.get(x, ground, z).is(Blocks.SAND)) {
                        builder.set(x, ground + 1, z, b(Blocks.DEAD_BUSH));
                    }
                }
            }
        }
    }

    private static BlockState candle(Work builder, Block[] candles, int x, int z, int salt, float most) {
        BlockState candle = WorldTheme.with(b(candles[(int) (builder.h(x, z, salt) * candles.length) % candles.length]),
                BlockStateProperties.CANDLES, 1 + (int) (builder.h(x, z, salt + 1) * most));
        return WorldTheme.with(candle, BlockStateProperties.LIT, true);
    }

    private static void study(Work builder) {
        int shelves = Mth.clamp(builder.l.landCells / 55, 2, 14);
        int lecterns = Mth.clamp(builder.l.landCells / 200, 1, 3);
        int rugs = Mth.clamp(builder.l.landCells / 130, 1, 5);
        int notes = 1;
        Block[] candles = {Blocks.CANDLE, Blocks.DYED_CANDLE.white(), Blocks.DYED_CANDLE.red(),
                Blocks.DYED_CANDLE.yellow()};
        Block[] wool = {Blocks.CARPET.red(), Blocks.CARPET.brown(), Blocks.CARPET.purple()};
        for (int i : builder.shuffled(131)) {
            int x = builder.x(i);
            int z = builder.z(i);
            if (!builder.open(x, z) || builder.dist(x, z) < 1.7F) {
                continue;
            }
            int ground = builder.level(x, z);
            if (rugs > 0 && builder.h(x, z, 141) < 0.25F && builder.open(x + 1, z)
                    && builder.open(x, z + 1) && builder.open(x + 1, z + 1)
                    && builder.open(x + 2, z) && builder.open(x + 2, z + 1)) {
                BlockState rug = b(wool[(int) (builder.h(x, z, 142) * wool.length) % wool.length]);
                for (int dx = 0; dx <= 2; dx++) {
                    for (int dz = 0; dz <= 1; dz++) {
                        builder.set(x + dx, ground + 1, z + dz, rug);
                    }
                }
                builder.use(x + 1, z, 2);
                rugs--;
            } else if (notes > 0 && builder.h(x, z, 143) < 0.20F) {
                BlockState note = WorldTheme.with(b(Blocks.NOTE_BLOCK), BlockStateProperties.NOTEBLOCK_INSTRUMENT,
                        builder.get(x, ground, z).instrument());
                builder.set(x, ground + 1, z,
                        WorldTheme.with(note, BlockStateProperties.NOTE, (int) (builder.h(x, z, 144) * 24.99F)));
                builder.use(x, z, 1);
                notes--;
            } else if (lecterns > 0 && builder.h(x, z, 132) < 0.30F) {
                builder.set(x, ground + 1, z,
                        WorldTheme.with(b(Blocks.LECTERN), BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH));
                builder.use(x, z, 2);
                lecterns--;
            } else if (shelves > 0) {
                // Stacks of 1 to 3 appear only at distance 2.6 or more and off cells passing is(x,
                // z, NO_TALL). Everywhere else gets a single shelf.
                int height = !builder.is(x, z, NO_TALL) && builder.dist(x, z) >= 2.6F
                        ? 1 + (int) (builder.h(x, z, 133) * 2.99F) : 1;
                for (int k = 1; k <= height; k++) {
                    builder.set(x, ground + k, z,
                            b(k == height && builder.h(x, z, 134) < 0.3F ? Blocks.CHISELED_BOOKSHELF : Blocks.BOOKSHELF));
                }
                if (builder.h(x, z, 135) < 0.5F) {
                    builder.set(x, ground + height + 1, z, candle(builder, candles, x, z, 136, 2.99F));
                }
                builder.use(x, z, 1);
                shelves--;
            }
        }
        // Sparse candles over every small open cell of the layout.
        for (int z = builder.l.minZ; z < builder.l.minZ + builder.l.d; z++) {
            for (int x = builder.l.minX; x < builder.l.minX + builder.l.w; x++) {
                if (builder.small(x, z) && builder.h(x, z, 138) <= 0.035F) {
                    builder.set(x, builder.level(x, z) + 1, z,
                            candle(builder, candles, x, z, 139, 3.99F));
                }
            }
        }
    }

    private static void workshop(Work builder) {
        BlockState[] benches = {
                b(Blocks.CRAFTING_TABLE),
                b(Blocks.SMITHING_TABLE),
                b(Blocks.FLETCHING_TABLE),
                b(Blocks.CARTOGRAPHY_TABLE),
                b(Blocks.STONECUTTER),
                b(Blocks.ANVIL),
                WorldTheme.with(b(Blocks.GRINDSTONE), BlockStateProperties.ATTACH_FACE, AttachFace.FLOOR),
                b(Blocks.BARREL),
                b(Blocks.LOOM),
                b(Blocks.CAULDRON),
                WorldTheme.with(WorldTheme.with(b(Blocks.FURNACE), BlockStateProperties.LIT, true),
                        BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH),
                WorldTheme.with(WorldTheme.with(b(Blocks.BLAST_FURNACE), BlockStateProperties.LIT, true),
                        BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH),
                b(Blocks.COMPOSTER),
                b(Blocks.HAY_BLOCK),
        };
        int lanterns = Mth.clamp(builder.l.landCells / 100, 1, 6);
        int benchSlots = Mth.clamp(builder.l.landCells / 30, 3, 24);
        int lamps = 1;
        for (int i : builder.shuffled(141)) {
            int x = builder.x(i);
            int z = builder.z(i);
            if (lanterns > 0 && builder.tall(x, z, 2.2F)) {
                int ground = builder.level(x, z);
                builder.set(x, ground + 1, z, b(Blocks.SPRUCE_FENCE));
                builder.set(x, ground + 2, z, b(Blocks.SPRUCE_FENCE));
                builder.set(x, ground + 3, z, b(Blocks.LANTERN));
                builder.use(x, z, 2);
                lanterns--;
            } else if (lamps > 0 && builder.open(x, z) && !builder.is(x, z, NO_TALL)
                    && builder.dist(x, z) >= 1.7F && builder.inland(x, z) >= 1.6F) {
                int ground = builder.level(x, z);
                builder.set(x, ground + 1, z, b(Blocks.REDSTONE_LAMP));
                builder.set(x, ground + 2, z,
                        WorldTheme.with(b(Blocks.LEVER), BlockStateProperties.ATTACH_FACE, AttachFace.FLOOR));
                builder.use(x, z, 1);
                lamps--;
            } else if (benchSlots > 0 && builder.open(x, z) && builder.dist(x, z) >= 1.7F
                    && builder.inland(x, z) >= 1.6F) {
                builder.set(x, builder.level(x, z) + 1, z,
                        benches[(int) (builder.h(x, z, 142) * benches.length) % benches.length]);
                builder.use(x, z, 1);
                benchSlots--;
            }
        }
    }

    /**
     * Stars: glowing points in the open air off the land and over the fogged rim, lower than the sight limit south of
     * the quests so none blocks the view.
     */
    private static void stars(Work w) {
        Layout l = w.l;
        for (int z = l.minZ; z < l.minZ + l.d; z++) {
            for (int x = l.minX; x < l.minX + l.w; x++) {
                // Land inside the fog start stays clear, so no star hangs over the quests.
                boolean land = w.land(x, z);
                if (land && l.far(x, z) <= l.fogStart) {
                    continue;
                }
                float r = w.h(x, z, 300);
                if (r >= 0.03f) {
                    continue;
                }
                // Over the void they run from y -12 to 19; over land from 3 to 22 above its floor.
                int low = land ? w.level(x, z) + 3 : -12;
                int y = low + (int) (w.h(x, z, 301) * 19.99f);
                if (!w.rise(x, z, y)) {
                    continue;
                }
                // Mostly small end rods, with one in five a brighter lantern.
                w.set(x, y, z, b(r < 0.006f ? Blocks.SEA_LANTERN : Blocks.END_ROD));
            }
        }
    }

    // ---- Block states by registry path, with optional name/value property pairs ----
    private static BlockState cs(String path, String... props) {
        return props(WorldTheme.create(path).defaultBlockState(), props);
    }

    private static BlockState ae(String path, String... props) {
        return props(WorldTheme.ae2(path).defaultBlockState(), props);
    }

    private static BlockState props(BlockState state, String... props) {
        for (int i = 0; i + 1 < props.length; i += 2) {
            Property<?> prop = state.getBlock().getStateDefinition().getProperty(props[i]);
            if (prop != null) {
                state = value(state, prop, props[i + 1]);
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState value(BlockState state, Property<T> prop, String v) {
        return prop.getValue(v).map(x -> state.setValue(prop, x)).orElse(state);
    }

    private static String axis(Direction dir) {
        return dir.getAxis().getName();
    }

    private static int px(int x, Direction dir, int step, Direction across, int offset) {
        return x + dir.getStepX() * step + across.getStepX() * offset;
    }

    private static int pz(int z, Direction dir, int step, Direction across, int offset) {
        return z + dir.getStepZ() * step + across.getStepZ() * offset;
    }

    private static boolean pad(Work builder, int x, int z, Direction dir, int len, int side, int top) {
        if (!builder.land(x, z)) {
            return false;
        }
        int ground = builder.level(x, z);
        Direction across = dir.getClockWise();
        for (int i = 0; i < len; i++) {
            for (int j = -side; j <= side; j++) {
                int cx = px(x, dir, i, across, j);
                int cz = pz(z, dir, i, across, j);
                if (!builder.open(cx, cz) || builder.level(cx, cz) != ground
                        || builder.dist(cx, cz) < 1.6F
                        || top > 2 && (builder.is(cx, cz, NO_TALL) || builder.inland(cx, cz) < 2.0F
                                || !builder.rise(cx, cz, ground + top))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void claim(Work builder, int x, int z, Direction dir, int len, int side) {
        Direction across = dir.getClockWise();
        for (int i = 0; i < len; i++) {
            for (int j = -side; j <= side; j++) {
                builder.use(px(x, dir, i, across, j), pz(z, dir, i, across, j), 1);
            }
        }
    }

    /** Place a row of states from {@code x,y,z} stepping along {@code dir}; null states are skipped. */
    private static void row(Work builder, int x, int y, int z, Direction dir, BlockState... states) {
        for (int i = 0; i < states.length; i++) {
            if (states[i] != null) {
                builder.set(x + dir.getStepX() * i, y, z + dir.getStepZ() * i, states[i]);
            }
        }
    }

    private static boolean mill(Work builder, int x, int z) {
        // The wheel only goes on cells passing is(x, z, POND) but not is(x, z, FLAT | SPOT | ROUTE),
        // and only with water at y 0.
        if (!builder.is(x, z, POND) || builder.is(x, z, FLAT | SPOT | ROUTE) || !builder.get(x, 0, z).is(Blocks.WATER)) {
            return false;
        }
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            int bx = x + dir.getStepX();
            int bz = z + dir.getStepZ();
            Direction across = dir.getClockWise();
            if (!pad(builder, bx, bz, dir, 4, 0, 0) || builder.level(bx, bz) != 0
                    || !pad(builder, px(bx, dir, 1, across, -1), pz(bz, dir, 1, across, -1), across, 3, 0, 0)) {
                continue;
            }
            builder.set(x, 1, z, cs("water_wheel", "facing", dir.getName()));
            row(builder, bx, 1, bz, dir, cs("shaft", "axis", axis(dir)), cs("gearbox", "axis", "y"),
                    cs("shaft", "axis", axis(dir)), cs("mechanical_drill", "facing", dir.getName()));
            builder.set(px(bx, dir, 1, across, 1), 1, pz(bz, dir, 1, across, 1),
                    cs("encased_fan", "facing", across.getName()));
            builder.set(px(bx, dir, 1, across, -1), 1, pz(bz, dir, 1, across, -1),
                    cs("encased_fan", "facing", across.getOpposite().getName()));
            builder.set(px(bx, dir, 4, across, 0), 1, pz(bz, dir, 4, across, 0), b(Blocks.COBBLESTONE));
            builder.use(x, z, 0);
            claim(builder, bx, bz, dir, 5, 1);
            return true;
        }
        return false;
    }

    private static boolean press(Work builder, int x, int z, Direction dir) {
        if (!pad(builder, x, z, dir, 4, 0, 5)) {
            return false;
        }
        int ground = builder.level(x, z);
        BlockState casing = cs("andesite_casing");
        row(builder, x, ground + 1, z, dir, casing, cs("depot"), cs("blaze_burner", "blaze", "kindled"), casing);
        row(builder, x, ground + 2, z, dir, casing, null, cs("basin"), casing);
        row(builder, x, ground + 3, z, dir, cs("shaft", "axis", axis(dir)),
                cs("mechanical_press", "facing", dir.getName()), null, casing);
        row(builder, x, ground + 4, z, dir, null, null, cs("mechanical_mixer"), cs("cogwheel", "axis", "y"));
        claim(builder, x, z, dir, 4, 0);
        return true;
    }

    private static boolean cogs(Work builder, int x, int z) {
        // The three by three footprint round the centre must pass before the centre stack and its
        // two diagonal cogwheels are built.
        if (!pad(builder, x, z - 1, Direction.SOUTH, 3, 1, 5)) {
            return false;
        }
        int ground = builder.level(x, z);
        boolean flip = builder.h(x, z, 201) < 0.5F;
        builder.set(x, ground + 1, z, cs("andesite_casing"));
        builder.set(x, ground + 2, z, cs("large_cogwheel", "axis", "y"));
        builder.set(x, ground + 3, z, cs("shaft", "axis", "y"));
        builder.set(x, ground + 4, z, cs("cogwheel", "axis", "y"));
        for (int k = -1; k <= 1; k += 2) {
            int cx = x + k;
            int cz = z + (flip ? -k : k);
            builder.set(cx, ground + 1, cz, cs(k < 0 ? "brass_casing" : "andesite_casing"));
            builder.set(cx, ground + 2, cz, cs("cogwheel", "axis", "y"));
        }
        builder.use(x, z, 2);
        return true;
    }

    private static boolean grind(Work builder, int x, int z, Direction dir) {
        if (!pad(builder, x, z, dir, 3, 0, 4)) {
            return false;
        }
        int ground = builder.level(x, z);
        row(builder, x, ground + 1, z, dir, cs("depot"), cs("millstone"), cs("cogwheel", "axis", "y"));
        builder.set(x + 2 * dir.getStepX(), ground + 2, z + 2 * dir.getStepZ(), cs("shaft", "axis", "y"));
        builder.set(x + 2 * dir.getStepX(), ground + 3, z + 2 * dir.getStepZ(), cs("cogwheel", "axis", "y"));
        claim(builder, x, z, dir, 3, 0);
        return true;
    }

    private static boolean belt(Work builder, int x, int z, Direction dir) {
        int len = 3 + (int) (builder.h(x, z, 202) * 3.99F);
        Direction across = dir.getClockWise();
        if (!pad(builder, x, z, dir, len + 1, 0, 0) || !pad(builder, px(x, dir, 0, across, 1),
                pz(z, dir, 0, across, 1), across, 2, 0, 0)) {
            return false;
        }
        int ground = builder.level(x, z);
        for (int i = 0; i < len; i++) {
            String part = i == 0 ? "start" : i == len - 1 ? "end" : "middle";
            builder.set(px(x, dir, i, across, 0), ground + 1, pz(z, dir, i, across, 0),
                    cs("belt", "facing", dir.getName(), "slope", "horizontal", "part", part));
        }
        builder.set(px(x, dir, len, across, 0), ground + 1, pz(z, dir, len, across, 0), cs("depot"));
        builder.set(px(x, dir, 0, across, 1), ground + 1, pz(z, dir, 0, across, 1),
                cs("shaft", "axis", axis(across)));
        builder.set(px(x, dir, 0, across, 2), ground + 1, pz(z, dir, 0, across, 2),
                cs("gearbox", "axis", "y"));
        claim(builder, x, z, dir, len + 1, 0);
        builder.use(px(x, dir, 0, across, 2), pz(z, dir, 0, across, 2), 1);
        return true;
    }

    private static boolean boiler(Work builder, int x, int z, Direction dir) {
        if (!pad(builder, x, z, dir, 3, 0, 4)) {
            return false;
        }
        int ground = builder.level(x, z);
        Direction opposite = dir.getOpposite();
        builder.set(x, ground + 1, z, cs("blaze_burner", "blaze", "kindled"));
        builder.set(x, ground + 2, z, cs("fluid_tank", "bottom", "true", "top", "false", "shape", "window"));
        builder.set(x, ground + 3, z, cs("fluid_tank", "bottom", "false", "top", "true", "shape", "window"));
        row(builder, x + dir.getStepX(), ground + 1, z + dir.getStepZ(), dir,
                cs("fluid_pipe", dir.getName(), "true", opposite.getName(), "true"), cs("item_vault", "axis", axis(dir)));
        builder.set(x + 2 * dir.getStepX(), ground + 2, z + 2 * dir.getStepZ(), cs("chute", "facing", "down"));
        claim(builder, x, z, dir, 3, 0);
        return true;
    }

    private static boolean rig(Work builder, int x, int z, Direction dir) {
        if (!pad(builder, x, z, dir, 2, 0, 5)) {
            return false;
        }
        int ground = builder.level(x, z);
        for (int y = 1; y <= 3; y++) {
            builder.set(x, ground + y, z, cs("metal_girder", "axis", "y", "top", y < 3 ? "true" : "false", "bottom", "true"));
        }
        builder.set(x, ground + 4, z, b(Blocks.LANTERN));
        int sx = x + dir.getStepX();
        int sz = z + dir.getStepZ();
        builder.set(sx, ground + 1, sz, cs("andesite_scaffolding", "bottom", "true"));
        builder.set(sx, ground + 2, sz, cs("andesite_scaffolding", "bottom", "false"));
        claim(builder, x, z, dir, 2, 0);
        return true;
    }

    private static boolean clock(Work builder, int x, int z) {
        if (!pad(builder, x, z, Direction.SOUTH, 1, 0, 3)) {
            return false;
        }
        int ground = builder.level(x, z);
        builder.set(x, ground + 1, z, cs(builder.h(x, z, 203) < 0.5F ? "brass_casing" : "andesite_casing"));
        builder.set(x, ground + 2, z, cs("cuckoo_clock", "facing", "south"));
        builder.use(x, z, 1);
        return true;
    }

    /**
     * Create yard: water-wheel mills on the ponds, then presses, cog towers, millstones, belts, boilers and girder
     * rigs on the paving, and one cuckoo clock. Nothing is built where Create is absent.
     */
    private static void create(Work builder) {
        if (!WorldTheme.createLoaded()) {
            return;
        }
        // 1800 land cells give 2 mills and 12 machines.
        int mills = 1 + builder.l.landCells / 1500;
        int machines = Mth.clamp(builder.l.landCells / 150, 2, 12);
        int clocks = 1;
        Direction[] dirs = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};
        for (int i : builder.shuffled(310)) {
            int x = builder.x(i);
            int z = builder.z(i);
            // Machines stay on the paving, which create_yard's surface ends 3 blocks inside the
            // fog start.
            if (builder.l.far(x, z) > builder.l.fogStart - 3.0F) {
                continue;
            }
            if (mills > 0 && builder.is(x, z, POND)) {
                if (mill(builder, x, z)) {
                    mills--;
                }
            } else if (machines > 0 && builder.h(x, z, 311) < 0.3F) {
                Direction dir = dirs[(int) (builder.h(x, z, 312) * dirs.length) % dirs.length];
                float pick = builder.h(x, z, 313);
                // Each builder checks and claims its own footprint; one that does not fit leaves
                // the cell to later picks.
                boolean built = pick < 0.2F ? press(builder, x, z, dir)
                        : pick < 0.35F ? cogs(builder, x, z)
                        : pick < 0.5F ? grind(builder, x, z, dir)
                        : pick < 0.7F ? belt(builder, x, z, dir)
                        : pick < 0.85F ? boiler(builder, x, z, dir)
                        : rig(builder, x, z, dir);
                if (built) {
                    machines--;
                }
            } else if (clocks > 0 && builder.h(x, z, 314) < 0.2F && clock(builder, x, z)) {
                clocks--;
            }
        }
    }

    /**
     * AE2 base: a controller with a drive rack, ME chest and energy cell, a crafting CPU with its pattern provider and
     * assembler, inscriber and charger benches, each wired by cable buses, and quartz growing in the open. The buses
     * get their cables and terminals from {@link Ae2Base} once the view is live. Nothing is built where AE2 is absent.
     */
    private static void ae2(Work w) {
        if (!WorldTheme.ae2Loaded()) {
            return;
        }
        BlockState bus = ae("cable_bus");
        // A bus stacked on a bus with air above becomes a terminal; the rest carry cable.
        lot(w, 320, 4, 1, 5, false, (x, z, d) -> {
            int g = w.level(x, z);
            String face = d.getOpposite().getName();
            for (int y = 1; y <= 3; y++) put(w, x, z, d, 1, g + y, 0, ae("controller", "state", "online"));
            put(w, x, z, d, 1, g + 4, 0, ae("quartz_fixture", "facing", "up"));
            for (int y = 1; y <= 2; y++) put(w, x, z, d, 1, g + y, -1, ae("drive", "facing", face));
            put(w, x, z, d, 1, g + 1, 1, ae("chest", "facing", face));
            for (int j = -1; j <= 1; j++) put(w, x, z, d, 2, g + 1, j, bus);
            put(w, x, z, d, 2, g + 2, 0, bus);
            put(w, x, z, d, 3, g + 1, -1, ae("energy_cell"));
            put(w, x, z, d, 3, g + 1, 1, ae("dense_energy_cell"));
        });
        String[] units = {"crafting_unit", "crafting_accelerator", "1k_crafting_storage", "4k_crafting_storage"};
        lot(w, 321, 3, 1, 3, false, (x, z, d) -> {
            int g = w.level(x, z);
            // A 2 by 2 by 2 CPU behind a row of buses, its front face a monitor.
            for (int i = 1; i <= 2; i++)
                for (int j = 0; j <= 1; j++)
                    for (int y = 1; y <= 2; y++)
                        put(w, x, z, d, i, g + y, j, ae(i == 1 && y == 2 ? "crafting_monitor"
                                : units[(int) (w.h(x + i, z + j * 3 + y, 322) * units.length) % units.length]));
            put(w, x, z, d, 1, g + 1, -1, ae("pattern_provider"));
            put(w, x, z, d, 2, g + 1, -1, ae("molecular_assembler"));
            for (int j = -1; j <= 1; j++) put(w, x, z, d, 0, g + 1, j, bus);
            put(w, x, z, d, 0, g + 2, -1, bus);
        });
        // 900 land cells give 2 benches.
        int benches = Mth.clamp(w.l.landCells / 450, 1, 4);
        for (int k = 0; k < benches; k++) {
            lot(w, 323 + k, 1, 1, 3, false, (x, z, d) -> {
                int g = w.level(x, z);
                String face = d.getOpposite().getName();
                put(w, x, z, d, 0, g + 1, -1, ae("inscriber", "facing", face));
                put(w, x, z, d, 0, g + 1, 0, bus);
                put(w, x, z, d, 0, g + 2, 0, bus);
                put(w, x, z, d, 0, g + 1, 1, ae("charger", "facing", face));
            });
        }
        // Quartz buds and clusters on budding quartz, thinned by fog.
        String[] buds = {"small_quartz_bud", "medium_quartz_bud", "large_quartz_bud", "quartz_cluster"};
        for (int z = w.l.minZ; z < w.l.minZ + w.l.d; z++) {
            for (int x = w.l.minX; x < w.l.minX + w.l.w; x++) {
                if (w.small(x, z) && w.h(x, z, 327) < 0.02f * w.l.fade(x, z)) {
                    int g = w.level(x, z);
                    w.set(x, g, z, ae("flawless_budding_quartz"));
                    w.set(x, g + 1, z, ae(buds[(int) (w.h(x, z, 328) * buds.length) % buds.length], "facing", "up"));
                    w.use(x, z, 1);
                }
            }
        }
    }

    // ----- lava sea, cave ceilings and wells ---------------------------------------------------------------------

    private static void sea(Work w) {
        Layout l = w.l;
        Block[] rocks = {
            Blocks.NETHERRACK,
            Blocks.NETHERRACK,
            Blocks.BASALT,
            Blocks.BLACKSTONE
        };
        for (int z = l.minZ; z < l.minZ + l.d; z++) for (int x = l.minX; x < l.minX + l.w; x++) {
            if (!w.land(x, z)) continue;
            int top = w.floor(x, z);
            if (top < SEA) {
                w.set(x, SEA, z, b(Blocks.LAVA));
                continue;
            }
            // fill rock down to one below the lowest 4-adjacent floor (never below the lava level)
            int low = top;
            boolean shore = false;
            for (int[] o : new int[][]{{1, 0}, {0, 1}, {-1, 0}, {0, -1}})
                if (w.land(x + o[0], z + o[1])) {
                    int next = w.floor(x + o[0], z + o[1]);
                    low = Math.min(low, Math.max(SEA, next));
                    shore |= next < SEA;
                }
            for (int y = top; y >= Math.max(SEA, low - 1); y--)
                w.set(
                        x,
                        y,
                        z,
                        b(rocks[(int) (w.h(x >> 1, (z >> 1) + y * 7, 252) * rocks.length) % rocks.length]));
            if (shore && top <= -13 && w.h(x, z, 254) < 0.3f) {
                w.set(
                        x,
                        top,
                        z,
                        b(Blocks.MAGMA_BLOCK)); // low columns next to the lava
            } else if (w.get(x, top, z).is(Blocks.NETHERRACK) && w.h(x, z, 253) < 0.2f * l.fade(x, z))
                w.set(x, top + 1, z, b(Blocks.FIRE));
        }
    }

    private static void hang(Work w, int x, int y, int z, int room, float most) {
        float r = w.h(x, z, 165);
        if (room < 1 || r < 0.25f || !w.get(x, y, z).isAir()) return;
        int len = Math.min(room, 1 + (int) (w.h(x, z, 166) * most));
        for (String f : w.t.features) {
            switch (f) {
                case "embersquesting:cave" -> drip(w, x, y, z, Direction.DOWN, Math.min(len, 3));
                case "embersquesting:lush_cave" -> {
                    if (r < 0.4f) w.set(x, y, z, b(Blocks.SPORE_BLOSSOM));
                    else if (r < 0.55f) {
                        w.set(x, y + 1, z, b(Blocks.ROOTED_DIRT));
                        w.set(x, y, z, b(Blocks.HANGING_ROOTS));
                    } else
                        for (int k = 0; k < len; k++) {
                            BlockState vine = b(k == len - 1 ? Blocks.CAVE_VINES : Blocks.CAVE_VINES_PLANT);
                            w.set(
                                    x,
                                    y - k,
                                    z,
                                    WorldTheme.with(vine, BlockStateProperties.BERRIES, w.h(x, z + k, 167) < 0.4f));
                        }
                }
                case "embersquesting:deep_dark" -> {
                    if (r < 0.6f) w.set(x, y + 1, z, b(Blocks.SCULK));
                    w.set(
                            x,
                            y,
                            z,
                            WorldTheme.with(b(Blocks.SCULK_VEIN), MultifaceBlock.getFaceProperty(Direction.UP), true));
                }
                default -> {}
            }
        }
    }

    private static void drip(Work w, int x, int y, int z, Direction dir, int len) {
        BlockState drip = WorldTheme.with(b(Blocks.POINTED_DRIPSTONE), BlockStateProperties.VERTICAL_DIRECTION, dir);
        for (int j = 0; j < len; j++) {
            int left = len - 1 - j;
            SpeleothemThickness thick = left == 0
                    ? SpeleothemThickness.TIP
                    : left == 1
                            ? SpeleothemThickness.FRUSTUM
                            : j == 0 ? SpeleothemThickness.BASE : SpeleothemThickness.MIDDLE;
            w.set(
                    x,
                    y + j * dir.getStepY(),
                    z,
                    WorldTheme.with(drip, BlockStateProperties.SPELEOTHEM_THICKNESS, thick));
        }
    }

    /** Cavern ridges: each wall cell rises in rock from its floor to its crest, which mostly takes the ground block. */
    private static void walls(Work w) {
        Layout l = w.l;
        for (int i = 0; i < l.wall.length; i++) {
            // Spire cells carry their spire's top as wall too, but spire() builds those.
            if (l.wall[i] <= 0 || (l.flags[i] & SPIRE) != 0) continue;
            int x = w.x(i), z = w.z(i);
            for (int y = l.level[i] + 1; y <= l.wall[i]; y++)
                w.set(x, y, z, y == l.wall[i] && w.h(x, z, 290) < 0.7f ? w.t.top : rock(w, x, y, z));
        }
    }

    /**
     * One spire from the lowest floor of its footprint up to its top: a rock column that narrows, flares at the foot
     * and leans more the higher it gets. Each column of it is crowned with the ground block, and the theme's cave
     * dressing hangs under the overhangs the lean makes. {@code k} salts each spire apart.
     */
    private static void spire(Work w, Spire s, int k) {
        Layout l = w.l;
        int reach = Mth.ceil(s.r + 1.5f);
        int base = s.top;
        for (int dz = -reach; dz <= reach; dz++)
            for (int dx = -reach; dx <= reach; dx++)
                if (w.is(s.x + dx, s.z + dz, SPIRE)) base = Math.min(base, w.floor(s.x + dx, s.z + dz));
        if (base >= s.top) return;
        s.base = base;
        int n = s.top - base + 1;
        s.rad = new float[n];
        s.ox = new float[n];
        s.oz = new float[n];
        float a = hash(s.x, s.z, l.seed + 291 + k) * 2f * (float) Math.PI;
        float lean = 1.2f * hash(s.x, s.z, l.seed + 292 + k);
        for (int j = 0; j < n; j++) {
            float f = j / (float) (n - 1);
            // Half the radius at the top, 0.8 more at the foot: r + 1.1 at most, so every layer stays inside the
            // r + 1.5 footprint that spires() claimed, the top one even after its full lean of 1.2.
            s.rad[j] = s.r * (1f - 0.5f * f) + Math.max(0, 2 - j) * 0.4f + 0.3f * noise(j / 3f, k * 5f, l.seed + 293);
            s.ox[j] = Mth.cos(a) * lean * f * f;
            s.oz[j] = Mth.sin(a) * lean * f * f;
        }
        for (int z = s.z - reach; z <= s.z + reach; z++)
            for (int x = s.x - reach; x <= s.x + reach; x++) {
                int floor = w.floor(x, z);
                boolean under = false;
                // Top down, so each block knows whether rock lies above it.
                for (int y = s.top; y >= base; y--) {
                    if (s.in(x, y, z)) {
                        int foot = base + 1 + (w.h(x, z, 294) < 0.5f ? 1 : 0);
                        w.set(x, y, z, !under ? w.t.top : y <= foot ? w.t.tip : rock(w, x, y, z));
                        under = true;
                    } else {
                        // The first air below rock is an overhang's underside, with room down to the floor.
                        if (under && y > floor) hang(w, x, y, z, y - floor, 4f);
                        under = false;
                    }
                }
            }
    }

    /** An open 3x3 patch laid out like a well: water cell at the center, posts at the corners, roofed. */
    private static boolean well(Work w, int x, int z, BlockState rim, BlockState post, BlockState roof) {
        int g = w.level(x, z);
        for (int dz = -1; dz <= 1; dz++)
            for (int dx = -1; dx <= 1; dx++)
                if (!w.open(x + dx, z + dz)
                        || w.is(x + dx, z + dz, NO_TALL)
                        || w.level(x + dx, z + dz) != g
                        || w.dist(x + dx, z + dz) < 1.6f) return false;
        for (int dz = -1; dz <= 1; dz++)
            for (int dx = -1; dx <= 1; dx++) {
                if (dx == 0 && dz == 0) w.set(x, g, z, b(Blocks.WATER));
                else w.set(x + dx, g + 1, z + dz, rim);
                if (dx != 0 && dz != 0) {
                    w.set(x + dx, g + 2, z + dz, post);
                    w.set(x + dx, g + 3, z + dz, post);
                }
                w.set(x + dx, g + 4, z + dz, roof);
            }
        w.use(x, z, 2);
        return true;
    }

    // ----- plains dressing -------------------------------------------------------------------------------------

    private static void plains(Work w, int wells) {
        Block[] flowers = {
            Blocks.POPPY,
            Blocks.DANDELION,
            Blocks.AZURE_BLUET,
            Blocks.OXEYE_DAISY,
            Blocks.CORNFLOWER,
            Blocks.RED_TULIP,
            Blocks.LILY_OF_THE_VALLEY
        };
        int bales = Mth.clamp(w.l.landCells / 1500, 1, 3);
        // wells, trees and hay bales share one shuffled cell order
        for (int i : w.shuffled(171)) {
            int x = w.x(i), z = w.z(i);
            int height = 4 + (w.h(x, z, 174) < 0.5f ? 1 : 0);
            if (wells > 0 && w.h(x, z, 172) < 0.1f && well(w, x, z, b(Blocks.COBBLESTONE), b(Blocks.OAK_FENCE), b(Blocks.OAK_SLAB))) {
                w.set(x, w.level(x, z) + 3, z, WorldTheme.with(b(Blocks.BELL), BlockStateProperties.BELL_ATTACHMENT, BellAttachType.CEILING));
                wells--;
            } else if (w.tall(x, z, 3.6f)
                    && w.inland(x, z) >= 3
                    && w.h(x, z, 170) < w.grove(x, z, 0.04f, 0.45f)
                    && w.rise(x, z + 2, w.level(x, z) + height + 2)) {
                boolean birch = w.h(x, z, 173) < 0.35f;
                tree(w, x, z, birch ? Blocks.BIRCH_LOG : Blocks.OAK_LOG, birch ? Blocks.BIRCH_LEAVES : Blocks.OAK_LEAVES, height);
            } else if (bales > 0 && w.open(x, z) && w.dist(x, z) >= 1.8f && w.h(x, z, 175) < 0.4f) {
                int g = w.level(x, z);
                w.set(x, g + 1, z, b(Blocks.HAY_BLOCK));
                if (w.open(x + 1, z) && w.level(x + 1, z) == g) w.set(x + 1, g + 1, z, b(Blocks.HAY_BLOCK));
                // Cells flagged NO_TALL never get a second stacked block. Tall grass and wells avoid
                // them the same way.
                if (!w.is(x, z, NO_TALL) && w.h(x, z, 176) < 0.5f) w.set(x, g + 2, z, b(Blocks.HAY_BLOCK));
                w.use(x, z, 1);
                bales--;
            }
        }
        BlockState lower = WorldTheme.with(b(Blocks.TALL_GRASS), BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER);
        BlockState upper = WorldTheme.with(b(Blocks.TALL_GRASS), BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER);
        for (int z = w.l.minZ; z < w.l.minZ + w.l.d; z++)
            for (int x = w.l.minX; x < w.l.minX + w.l.w; x++) {
                if (!w.thin(x, z, 168)) continue;
                if (w.is(x, z, POND)) {
                    // lily pads on surface water
                    if (w.h(x, z, 177) < 0.15f
                            && w.get(x, 0, z).is(Blocks.WATER)) w.set(x, 1, z, b(Blocks.LILY_PAD));
                    continue;
                }
                if (!w.small(x, z) || !w.get(x, w.level(x, z), z).is(Blocks.GRASS_BLOCK)) continue;
                float r = w.h(x, z, 178);
                int on = w.level(x, z) + 1;
                if (r < 0.06f && !w.is(x, z, NO_TALL)) {
                    w.set(x, on, z, lower);
                    w.set(x, on + 1, z, upper);
                } else if (r < 0.28f) w.set(x, on, z, b(Blocks.SHORT_GRASS));
                else if (r < 0.38f) w.set(x, on, z, b(flowers[(int) (w.h(x >> 2, z >> 2, 179) * flowers.length) % flowers.length]));
            }
    }

    // ----- village composition ------------------------------------------------------------------------------------

    private static void village(Work w) {
        // the well with its bell
        int[] order0 = w.shuffled(280);
        for (int i : order0) {
            int x = w.x(i), z = w.z(i);
            if (w.land(x, z)
                    && w.l.far(x, z) <= w.l.fogStart - 2
                    && well(w, x, z, b(Blocks.COBBLESTONE), b(Blocks.OAK_FENCE), b(Blocks.OAK_SLAB))) {
                w.set(x, w.level(x, z) + 3, z, WorldTheme.with(b(Blocks.BELL), BlockStateProperties.BELL_ATTACHMENT, BellAttachType.CEILING));
                break;
            }
        }

        lot(w, 277, 5, 2, 3, false, (x, z, d) -> library(w, x, z, d));
        lot(w, 276, 5, 1, 4, false, (x, z, d) -> smithy(w, x, z, d));
        lot(w, 278, 6, 2, 1, false, (x, z, d) -> farm(w, x, z, d));
        BlockState[] benches = {
            b(Blocks.CRAFTING_TABLE), b(Blocks.LOOM), b(Blocks.CARTOGRAPHY_TABLE)};
        for (int k = 0; k < benches.length; k++) {
            int kk = k;
            if (!lot(w, 272 + k, 5, 2, 4, false, (x, z, d) -> house(w, x, z, d, benches[kk])))
                // no room for the house: place its bench alone
                lot(w, 272 + k, 1, 0, 1, false, (x, z, d) ->
                        w.set(x, w.level(x, z) + 1, z, benches[kk]));
        }
        lot(w, 279, 5, 2, 2, true, (x, z, d) -> dungeon(w, x, z, d));

        // lantern posts
        int lanterns = 4;
        for (int i : order0) {
            int x = w.x(i), z = w.z(i);
            if (lanterns > 0 && w.tall(x, z, 2.2f) && w.l.far(x, z) <= w.l.fogStart - 1) {
                int g = w.level(x, z);
                w.set(x, g + 1, z, b(Blocks.OAK_FENCE));
                w.set(x, g + 2, z, b(Blocks.OAK_FENCE));
                w.set(x, g + 3, z, b(Blocks.LANTERN));
                w.use(x, z, 2);
                lanterns--;
            }
        }
        plains(w, 0); // meadow dressing on whatever the lots didn't take
    }

    /**
     * Searches the shuffled cells for a footprint {@code len} deep and {@code side} to either side of its centerline
     * that {@link #pad} can prepare, trying all four directions; the first fit is handed to {@code build} and claimed.
     * Without {@code edge} the first pass only takes cells near the center and the footprint must stay inside the fog
     * start; with {@code edge} the first pass only takes cells near the fog edge and the footprint may run past it.
     */
    private static boolean lot(Work w, int salt, int len, int side, int top, boolean edge, Lot build) {
        int[] order = w.shuffled(salt);
        for (int pass = 0; pass < 2; pass++) // pass 0: preferred cells only
        for (int i : order) {
            int x = w.x(i), z = w.z(i);
            float far = w.l.far(x, z);
            boolean near = edge ? far > w.l.fogStart - 9 : w.dist(x, z) < 7;
            if (!w.land(x, z) || far > w.l.fogStart - 2 || pass == 0 && !near) continue;
            int turn = (int) (w.h(x, z, salt) * 4);
            for (int k = 0; k < 4; k++) {
                Direction d = Direction.from2DDataValue(turn + k);
                if (!edge && w.l.far(x + d.getStepX() * (len - 1), z + d.getStepZ() * (len - 1)) > w.l.fogStart)
                    continue;
                if (pad(w, x, z, d, len, side, top)) {
                    build.at(x, z, d);
                    claim(w, x, z, d, len, side);
                    return true;
                }
            }
        }
        return false;
    }

    // ----- buildings ------------------------------------------------------------------------------------------------

    /** A footprint-local brush: {@code i} steps along {@code d}, {@code j} along its clockwise side, at height {@code y}. */
    private static void put(Work w, int x, int z, Direction d, int i, int y, int j, BlockState state) {
        Direction s = d.getClockWise();
        w.set(px(x, d, i, s, j), y, pz(z, d, i, s, j), state);
    }

    /** 5 by 5 house: cobblestone rim, log corners, plank walls with glass, slab roof, a door, a bed, a bench and a candle. */
    private static void house(Work w, int x, int z, Direction d, BlockState bench) {
        int g = w.level(x, z);
        for (int i = 0; i < 5; i++)
            for (int j = -2; j <= 2; j++) {
                boolean rim = i == 0 || i == 4 || Math.abs(j) == 2;
                put(w, x, z, d, i, g, j, b(rim ? Blocks.COBBLESTONE : Blocks.OAK_PLANKS));
                if (rim) {
                    boolean corner = (i == 0 || i == 4) && Math.abs(j) == 2;
                    for (int y = 1; y <= 3; y++)
                        put(w, x, z, d, i, g + y, j, b(corner ? Blocks.OAK_LOG
                                : y == 2 && (i == 2 || j == 0) ? Blocks.GLASS : Blocks.OAK_PLANKS));
                }
                put(w, x, z, d, i, g + 4, j, b(Blocks.OAK_SLAB));
            }
        BlockState door = WorldTheme.with(b(Blocks.OAK_DOOR), BlockStateProperties.HORIZONTAL_FACING, d);
        put(w, x, z, d, 0, g + 1, 0, door);
        put(w, x, z, d, 0, g + 2, 0, WorldTheme.with(door, BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER));
        BlockState bed = WorldTheme.with(b(Blocks.BED.red()), BlockStateProperties.HORIZONTAL_FACING, d);
        put(w, x, z, d, 2, g + 1, 1, bed);
        put(w, x, z, d, 3, g + 1, 1, WorldTheme.with(bed, BlockStateProperties.BED_PART, BedPart.HEAD));
        put(w, x, z, d, 3, g + 1, -1, bench);
        put(w, x, z, d, 3, g + 2, -1, WorldTheme.with(b(Blocks.CANDLE), BlockStateProperties.LIT, true));
    }

    /** Open smithy: cobblestone floor and slab roof on four log posts, furnaces on one side, anvil, grindstone and stonecutter on the other. */
    private static void smithy(Work w, int x, int z, Direction d) {
        int g = w.level(x, z);
        Direction in = d.getCounterClockWise();
        for (int i = 0; i < 5; i++)
            for (int j = -1; j <= 1; j++) {
                put(w, x, z, d, i, g, j, b(Blocks.COBBLESTONE));
                put(w, x, z, d, i, g + 4, j, b(Blocks.COBBLESTONE_SLAB));
                if ((i == 0 || i == 4) && j != 0) for (int y = 1; y <= 3; y++)
                    put(w, x, z, d, i, g + y, j, b(Blocks.OAK_LOG));
            }
        put(w, x, z, d, 1, g + 1, 1, WorldTheme.with(WorldTheme.with(b(Blocks.FURNACE), BlockStateProperties.LIT, true), BlockStateProperties.HORIZONTAL_FACING, in));
        put(w, x, z, d, 2, g + 1, 1, WorldTheme.with(b(Blocks.BLAST_FURNACE), BlockStateProperties.HORIZONTAL_FACING, in));
        put(w, x, z, d, 3, g + 1, 1, WorldTheme.with(b(Blocks.SMOKER), BlockStateProperties.HORIZONTAL_FACING, in));
        put(w, x, z, d, 1, g + 1, -1, WorldTheme.with(b(Blocks.ANVIL), BlockStateProperties.HORIZONTAL_FACING, d));
        put(w, x, z, d, 2, g + 1, -1, WorldTheme.with(WorldTheme.with(b(Blocks.GRINDSTONE), BlockStateProperties.ATTACH_FACE, AttachFace.FLOOR), BlockStateProperties.HORIZONTAL_FACING, d));
        put(w, x, z, d, 3, g + 1, -1, WorldTheme.with(b(Blocks.STONECUTTER), BlockStateProperties.HORIZONTAL_FACING, in.getOpposite()));
        put(w, x, z, d, 4, g + 1, 0, b(Blocks.SMITHING_TABLE));
        put(w, x, z, d, 2, g + 3, 0, WorldTheme.with(b(Blocks.LANTERN), BlockStateProperties.HANGING, true));
    }

    /** Spruce floor with a back wall of bookshelves and candles, an enchanting table, a lectern, a brewing stand and a cauldron. */
    private static void library(Work w, int x, int z, Direction d) {
        int g = w.level(x, z);
        for (int i = 0; i < 5; i++) for (int j = -2; j <= 2; j++) put(w, x, z, d, i, g, j, b(Blocks.SPRUCE_PLANKS));
        for (int j = -2; j <= 2; j++) {
            put(w, x, z, d, 4, g + 1, j, b(Blocks.BOOKSHELF));
            put(w, x, z, d, 4, g + 2, j, b(Blocks.BOOKSHELF));
        }
        BlockState candle = WorldTheme.with(WorldTheme.with(b(Blocks.DYED_CANDLE.white()), BlockStateProperties.CANDLES, 3), BlockStateProperties.LIT, true);
        for (int j = -2; j <= 2; j += 4) {
            put(w, x, z, d, 3, g + 1, j, b(Blocks.BOOKSHELF));
            put(w, x, z, d, 4, g + 3, j, candle);
        }
        put(w, x, z, d, 2, g + 1, 0, b(Blocks.ENCHANTING_TABLE));
        put(w, x, z, d, 1, g + 1, -2, WorldTheme.with(b(Blocks.LECTERN), BlockStateProperties.HORIZONTAL_FACING, d.getClockWise()));
        put(w, x, z, d, 1, g + 1, 2, b(Blocks.BREWING_STAND));
        put(w, x, z, d, 0, g + 1, 2, b(Blocks.CAULDRON));
    }

    /** Planted plot: four crop rows at random growth stages around a water channel, with a composter and berry
     * bushes at the far end. */
    private static void farm(Work w, int x, int z, Direction d) {
        int g = w.level(x, z);
        CropBlock[] crops = {
            (CropBlock) Blocks.WHEAT,
            (CropBlock) Blocks.CARROTS,
            (CropBlock) Blocks.POTATOES,
            (CropBlock) Blocks.BEETROOTS
        };
        for (int i = 0; i < 5; i++) for (int j = -2; j <= 2; j++) {
            if (j == 0) put(w, x, z, d, i, g, j, b(Blocks.WATER));
            else {
                CropBlock crop = crops[j < 0 ? j + 2 : j + 1];
                int max = crop.getMaxAge();
                put(w, x, z, d, i, g, j, WorldTheme.with(b(Blocks.FARMLAND), BlockStateProperties.MOISTURE, 7));
                put(
                        w,
                        x,
                        z,
                        d,
                        i,
                        g + 1,
                        j,
                        crop.getStateForAge(
                                w.h(x + i, z + j, 281) < 0.4f ? max : (int) (w.h(x + i, z + j, 282) * max)));
            }
        }
        put(w, x, z, d, 5, g + 1, -2, b(Blocks.COMPOSTER));
        put(w, x, z, d, 5, g + 1, 1, WorldTheme.with(b(Blocks.SWEET_BERRY_BUSH), BlockStateProperties.AGE_3, 3));
        put(w, x, z, d, 5, g + 1, 2, WorldTheme.with(b(Blocks.SWEET_BERRY_BUSH), BlockStateProperties.AGE_3, 1));
    }

    /**
     * Partly mossy cobblestone floor with low broken walls on three sides, holding a spawner, a chest and a cobweb.
     */
    private static void dungeon(Work w, int x, int z, Direction d) {
        int g = w.level(x, z);
        for (int i = 0; i < 5; i++) for (int j = -2; j <= 2; j++) {
            put(w, x, z, d, i, g, j, b(w.h(x + i, z + j, 283) < 0.55f ? Blocks.MOSSY_COBBLESTONE : Blocks.COBBLESTONE));
            int h = i == 4 || Math.abs(j) == 2 ? 1 + (w.h(x + i, z + j, 284) < 0.6f ? 1 : 0) : 0;
            for (int y = 1; y <= h; y++) put(w, x, z, d, i, g + y, j, b(w.h(x + i, z + j + y, 285) < 0.5f
                    ? Blocks.MOSSY_COBBLESTONE : Blocks.COBBLESTONE));
        }
        put(w, x, z, d, 2, g + 1, 0, b(Blocks.SPAWNER));
        put(w, x, z, d, 3, g + 1, 1, WorldTheme.with(b(Blocks.CHEST), BlockStateProperties.HORIZONTAL_FACING, d.getOpposite()));
        put(w, x, z, d, 1, g + 1, -1, b(Blocks.COBWEB));
    }

    /*
     * Stamps landmark structures and themed surface dressing onto the composed terrain.
     */
    /**
     * A short row of broken {@code stones} columns, two-high ones sometimes capped with
     * {@code slab}; an optional {@code stash} block is set beside the row. Returns whether
     * the stash was placed.
     */
    private static boolean ruin(Work w, int x, int z, BlockState[] stones, BlockState slab, @Nullable BlockState stash) {
        int g = w.level(x, z);
        int len = 3 + (w.h(x, z, 186) < 0.5f ? 1 : 0);
        boolean along = w.h(x, z, 187) < 0.6f;
        int placed = 0;
        for (int k = 0; k < len; k++) {
            int rx = along ? x + k : x, rz = along ? z : z + k;
            if (!w.open(rx, rz) || w.level(rx, rz) != g) break;
            // NO_TALL cells take a single block; other columns take 1 to 3, with 2.99 keeping the
            // top at 3.
            int h = w.is(rx, rz, NO_TALL) ? 1 : 1 + (int) (w.h(rx, rz, 188) * 2.99f);
            for (int y = 1; y <= h; y++)
                w.set(rx, g + y, rz, stones[(int) (w.h(rx, rz + y, 189) * stones.length) % stones.length]);
            if (h == 2 && w.h(rx, rz, 190) < 0.5f) w.set(rx, g + 3, rz, slab);
            placed++;
        }
        int sx = along ? x : x + 1, sz = along ? z + 1 : z;
        boolean stashed = stash != null && placed > 0 && w.open(sx, sz)
                && w.level(sx, sz) == g && w.dist(sx, sz) >= 1.6f;
        if (stashed) w.set(sx, g + 1, sz, WorldTheme.with(stash, BlockStateProperties.HORIZONTAL_FACING,
                along ? Direction.SOUTH : Direction.EAST));
        for (int k = 0; k < placed; k++) w.use(along ? x + k : x, along ? z : z + k, 1);
        return stashed;
    }

    private static void desert(Work w) {
        BlockState[] stones = {b(Blocks.SANDSTONE), b(Blocks.CUT_SANDSTONE),
                b(Blocks.SMOOTH_SANDSTONE), b(Blocks.CHISELED_SANDSTONE)};
        int ruins = Mth.clamp(w.l.landCells / 2000, 1, 3);
        int wells = w.h(0, 0, 180) < 0.6f ? 1 : 0;
        for (int i : w.shuffled(181)) {
            int x = w.x(i), z = w.z(i);
            if (wells > 0 && w.h(x, z, 182) < 0.10f && well(w, x, z, b(Blocks.SANDSTONE),
                    b(Blocks.SANDSTONE_WALL), b(Blocks.SANDSTONE_SLAB))) {
                wells--;
            } else if (ruins > 0 && w.open(x, z) && w.dist(x, z) >= 4f && w.inland(x, z) >= 2f
                    && w.h(x, z, 183) < 0.05f && w.rise(x, z, w.level(x, z) + 4)) {
                ruin(w, x, z, stones, b(Blocks.SANDSTONE_SLAB),
                        w.h(x, z, 199) < 0.5f ? b(Blocks.CHEST)
                                : WorldTheme.with(b(Blocks.BARREL), BlockStateProperties.FACING, Direction.UP));
                ruins--;
            } else if (w.open(x, z) && w.dist(x, z) >= 1.8f && !w.beside(x, z, POND)
                    && w.get(x, w.level(x, z), z).is(BlockTags.SAND)
                    && w.h(x, z, 184) < 0.05f * w.l.fade(x, z) && w.rise(x, z, w.level(x, z) + 3)) {
                int g = w.level(x, z);
                int h = w.is(x, z, NO_TALL) ? 1 : 1 + (int) (w.h(x, z, 185) * 2.99f);
                for (int k = 1; k <= h; k++) w.set(x, g + k, z, b(Blocks.CACTUS));
                w.use(x, z, 1);
            }
        }
        // banks turn to grass with sugar cane or short grass; dry sand gets rare dead bushes
        for (int z = w.l.minZ; z < w.l.minZ + w.l.d; z++) {
            for (int x = w.l.minX; x < w.l.minX + w.l.w; x++) {
                if (!w.small(x, z) || !w.thin(x, z, 179)) continue;
                int g = w.level(x, z);
                float r = w.h(x, z, 191);
                if (w.beside(x, z, POND)) {
                    w.set(x, g, z, b(Blocks.GRASS_BLOCK));
                    if (r < 0.40f) {
                        int h = w.is(x, z, NO_TALL) ? 1 : 2 + (w.h(x, z, 192) < 0.4f ? 1 : 0);
                        for (int k = 1; k <= h; k++) w.set(x, g + k, z, b(Blocks.SUGAR_CANE));
                    } else if (r < 0.65f) {
                        w.set(x, g + 1, z, b(Blocks.SHORT_GRASS));
                    }
                } else if (r < 0.035f && w.get(x, g, z).is(BlockTags.SAND)) {
                    w.set(x, g + 1, z, b(Blocks.DEAD_BUSH));
                }
            }
        }
    }

    private static void spruce(Work w, int x, int z, int height) {
        int g = w.level(x, z);
        for (int i = 1; i <= height; i++) w.set(x, g + i, z, b(Blocks.SPRUCE_LOG));
        BlockState leaf = WorldTheme.with(b(Blocks.SPRUCE_LEAVES),
                BlockStateProperties.PERSISTENT, true);
        w.set(x, g + height + 1, z, leaf);
        for (int j = 0; height - j >= 2; j++) {
            int y = g + height - j, reach = j >= 2 && j % 2 == 0 ? 2 : 1;
            for (int dx = -reach; dx <= reach; dx++) for (int dz = -reach; dz <= reach; dz++) {
                boolean corner = Math.abs(dx) == reach && Math.abs(dz) == reach;
                if (dx == 0 && dz == 0) continue;
                if (corner && (reach != 1 || j <= 0 || w.h(x + dx, z + dz + j, 196) >= 0.5f)) continue;
                w.set(x + dx, y, z + dz, leaf);
            }
        }
        BlockState snow = b(Blocks.SNOW); // snow on the topmost leaf of each column
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            for (int y = g + height + 1; y > g + 1; y--) {
                if (!w.get(x + dx, y, z + dz).is(Blocks.SPRUCE_LEAVES)) continue;
                if (w.get(x + dx, y + 1, z + dz).isAir()) w.set(x + dx, y + 1, z + dz, snow);
                break;
            }
        }
        w.use(x, z, 3);
    }

    /** A 3×3 snow mound on level open ground, layered snow on its corners and top; false where it doesn't fit. */
    private static boolean mound(Work w, int x, int z) {
        int g = w.level(x, z);
        // Only the centre is tested for NO_TALL, but all nine cells must be open and level with
        // it; no block is set until every check passes.
        if (w.is(x, z, NO_TALL)) return false;
        for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++)
            if (!w.open(x + dx, z + dz) || w.level(x + dx, z + dz) != g
                    || w.dist(x + dx, z + dz) < 1.8f) return false;
        for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++)
            w.set(x + dx, g + 1, z + dz, (dx != 0 && dz != 0)
                    ? WorldTheme.with(b(Blocks.SNOW), BlockStateProperties.LAYERS, 5) : b(Blocks.SNOW_BLOCK));
        w.set(x, g + 2, z, WorldTheme.with(b(Blocks.SNOW), BlockStateProperties.LAYERS, 4));
        w.use(x, z, 2);
        return true;
    }

    /** Scattered spruces plus a few snow mounds and a campfire. */
    private static void snowy(Work w) {
        int mounds = 2, fires = 1;
        for (int i : w.shuffled(193)) {
            int x = w.x(i), z = w.z(i);
            int height = 5 + (int) (w.h(x, z, 194) * 2.99f);
            if (w.tall(x, z, 3.6f) && w.inland(x, z) >= 3f
                    && w.h(x, z, 192) < w.grove(x, z, 0.05f, 0.5f)
                    && w.rise(x, z + 2, w.level(x, z) + height + 2)) {
                spruce(w, x, z, height);
            } else if (mounds > 0 && w.h(x, z, 195) < 0.10f && mound(w, x, z)) {
                mounds--;
            } else if (fires > 0 && w.open(x, z) && w.dist(x, z) >= 2f && w.inland(x, z) >= 2f
                    && w.h(x, z, 199) < 0.10f) {
                w.set(x, w.level(x, z) + 1, z, b(Blocks.CAMPFIRE));
                w.use(x, z, 1);
                fires--;
            }
        }
        // ferns and thin snow layers on dirt or snow ground
        for (int z = w.l.minZ; z < w.l.minZ + w.l.d; z++) {
            for (int x = w.l.minX; x < w.l.minX + w.l.w; x++) {
                if (!w.small(x, z) || !w.thin(x, z, 191)) continue;
                int g = w.level(x, z);
                BlockState ground = w.get(x, g, z);
                if (!ground.is(BlockTags.DIRT) && !ground.is(Blocks.SNOW_BLOCK)) continue;
                float r = w.h(x, z, 197);
                if (r < 0.04f) {
                    w.set(x, g + 1, z, b(Blocks.FERN));
                } else if (r < 0.80f) {
                    w.set(x, g + 1, z, WorldTheme.with(b(Blocks.SNOW), BlockStateProperties.LAYERS,
                            w.h(x, z, 198) < 0.25f ? 2 : 1));
                }
            }
        }
    }

    /**
     * Flood-fills each connected patch of flagged water cells. Each patch draws one roll
     * against {@code lava}; a hot patch becomes lava over magma.
     */
    private static void pools(Work w, float lava) {
        Layout l = w.l;
        boolean[] seen = new boolean[l.w * l.d];
        int[] stack = new int[seen.length];
        for (int i = 0; i < seen.length; i++) {
            if (seen[i] || (l.flags[i] & POND) == 0) continue;
            boolean hot = w.h(w.x(i), w.z(i), 211) < lava;
            int top = 0;
            stack[top++] = i;
            seen[i] = true;
            while (top > 0) {
                int c = stack[--top];
                int x = w.x(c), z = w.z(c);
                if (hot) {
                    w.set(x, 0, z, b(Blocks.LAVA));
                    w.set(x, -1, z, b(Blocks.MAGMA_BLOCK));
                }
                for (int[] o : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}})
                    if (w.is(x + o[0], z + o[1], POND)
                            && !seen[l.at(x + o[0], z + o[1])]) {
                        seen[l.at(x + o[0], z + o[1])] = true;
                        stack[top++] = l.at(x + o[0], z + o[1]);
                    }
            }
        }
    }

    /**
     * A six-block east-west run of rails over gravel and plank floor, with a fence-and-plank
     * frame holding a redstone lamp and lever, a possible cobweb and a chest at the far end.
     * Returns false where the run doesn't fit.
     */
    private static boolean mineshaft(Work w, int x, int z) {
        int g = w.level(x, z);
        for (int k = 0; k < 6; k++)
            if (!w.open(x + k, z) || w.level(x + k, z) != g || w.dist(x + k, z) < 1.6f) return false;
        for (int dz = -1; dz <= 1; dz++)
            if (!w.open(x + 2, z + dz) || w.is(x + 2, z + dz, NO_TALL)
                    || w.level(x + 2, z + dz) != g) return false;
        BlockState rail = WorldTheme.with(b(Blocks.RAIL), BlockStateProperties.RAIL_SHAPE,
                RailShape.EAST_WEST);
        for (int k = 0; k < 6; k++) {
            w.set(x + k, g, z, b(w.h(x + k, z, 212) < 0.25f ? Blocks.GRAVEL : Blocks.OAK_PLANKS));
            if (w.h(x + k, z, 213) >= 0.2f) w.set(x + k, g + 1, z, rail);
        }
        for (int dz = -1; dz <= 1; dz += 2) { // fence posts either side of the track
            w.set(x + 2, g + 1, z + dz, b(Blocks.OAK_FENCE));
            w.set(x + 2, g + 2, z + dz, b(Blocks.OAK_FENCE));
        }
        for (int dz = -1; dz <= 1; dz++) w.set(x + 2, g + 3, z + dz, b(Blocks.OAK_PLANKS));
        if (w.h(x, z, 214) < 0.6f) w.set(x + 2, g + 2, z, b(Blocks.COBWEB));
        w.set(x + 2, g + 3, z, b(Blocks.REDSTONE_LAMP));
        BlockState lever = WorldTheme.with(b(Blocks.LEVER), BlockStateProperties.ATTACH_FACE,
                AttachFace.WALL);
        w.set(x + 3, g + 3, z, WorldTheme.with(lever, BlockStateProperties.HORIZONTAL_FACING, Direction.EAST));
        w.set(x + 5, g + 1, z, WorldTheme.with(b(Blocks.CHEST), BlockStateProperties.HORIZONTAL_FACING,
                Direction.WEST));
        for (int k = 0; k < 6; k++) w.use(x + k, z, 1);
        return true;
    }

    private static void cave(Work w) {
        pools(w, 0.4f);
        int shafts = 1 + w.l.landCells / 1500;
        for (int i : w.shuffled(209))
            if (shafts > 0 && w.h(w.x(i), w.z(i), 210) < w.l.fade(w.x(i), w.z(i))
                    && mineshaft(w, w.x(i), w.z(i))) shafts--;
        lot(w, 219, 5, 2, 2, true, (x, z, d) -> dungeon(w, x, z, d));
        int torches = Mth.clamp(w.l.landCells / 200, 1, 16);
        for (int i : w.shuffled(201)) {
            int x = w.x(i), z = w.z(i);
            if (w.tall(x, z, 2.2f) && w.h(x, z, 202) < 0.07f * w.l.fade(x, z)
                    && w.rise(x, z, w.level(x, z) + 4)) {
                int g = w.level(x, z);
                w.set(x, g, z, b(Blocks.DRIPSTONE_BLOCK));
                drip(w, x, g + 1, z, Direction.UP, 2 + (int) (w.h(x, z, 203) * 2.99f));
                for (int[] o : new int[][]{{1, 0}, {0, 1}, {-1, 0}, {0, -1}}) {
                    int ax = x + o[0], az = z + o[1];
                    if (w.open(ax, az) && w.level(ax, az) == g && w.h(ax, az, 204) < 0.5f) {
                        w.set(ax, g, az, b(Blocks.DRIPSTONE_BLOCK));
                        if (w.h(ax, az, 205) < 0.4f) drip(w, ax, g + 1, az, Direction.UP, 1);
                    }
                }
                w.use(x, z, 1);
            } else if (torches > 0 && w.open(x, z) && w.dist(x, z) >= 1.6f
                    && w.h(x, z, 206) < 0.35f) {
                w.set(x, w.level(x, z) + 1, z, b(Blocks.TORCH));
                w.use(x, z, 1);
                torches--;
            }
        }
        // cobwebs against walls, rare single dripstone and sparse mushrooms
        for (int z = w.l.minZ; z < w.l.minZ + w.l.d; z++) {
            for (int x = w.l.minX; x < w.l.minX + w.l.w; x++) {
                if (!w.small(x, z) || !w.thin(x, z, 200)) continue;
                float r = w.h(x, z, 207);
                int on = w.level(x, z) + 1;
                if (r < 0.25f && w.wall(x + 1, z) + w.wall(x - 1, z) + w.wall(x, z + 1)
                        + w.wall(x, z - 1) > 0) {
                    w.set(x, on, z, b(Blocks.COBWEB));
                } else if (r < 0.03f) {
                    drip(w, x, on, z, Direction.UP, 1);
                } else if (r < 0.05f) {
                    w.set(x, on, z, b(w.h(x, z, 208) < 0.6f
                            ? Blocks.BROWN_MUSHROOM : Blocks.RED_MUSHROOM));
                }
            }
        }
    }

    /**
     * Lush cave dressing: azalea-leaf shrubs on open floor, big dripleaf in water and
     * dripleaf beside it, moss cover on moss blocks and glow lichen elsewhere.
     */
    private static void lush(Work w) {
        for (int i : w.shuffled(221)) {
            int x = w.x(i), z = w.z(i);
            if (w.open(x, z) && w.dist(x, z) >= 1.8f && w.h(x, z, 222) < 0.06f * w.l.fade(x, z)) {
                int g = w.level(x, z);
                BlockState leaf = WorldTheme.with(b(w.h(x, z, 223) < 0.45f
                        ? Blocks.FLOWERING_AZALEA_LEAVES : Blocks.AZALEA_LEAVES),
                        BlockStateProperties.PERSISTENT, true);
                w.set(x, g + 1, z, leaf);
                // NO_TALL cells get a one-high shrub.
                if (!w.is(x, z, NO_TALL) && w.h(x, z, 224) < 0.6f) w.set(x, g + 2, z, leaf);
                for (int[] o : new int[][]{{1, 0}, {0, 1}, {-1, 0}, {0, -1}}) {
                    int ax = x + o[0], az = z + o[1];
                    if (w.open(ax, az) && w.level(ax, az) == g && w.h(ax, az, 225) < 0.4f)
                        w.set(ax, g + 1, az, leaf);
                }
                w.use(x, z, 1);
            }
        }
        BlockState big = WorldTheme.with(b(Blocks.BIG_DRIPLEAF),
                BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH);
        BlockState small = WorldTheme.with(b(Blocks.SMALL_DRIPLEAF),
                BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH);
        BlockState lichen = WorldTheme.with(b(Blocks.GLOW_LICHEN),
                MultifaceBlock.getFaceProperty(Direction.DOWN), true);
        for (int z = w.l.minZ; z < w.l.minZ + w.l.d; z++) {
            for (int x = w.l.minX; x < w.l.minX + w.l.w; x++) {
                float r = w.h(x, z, 226);
                if (!w.thin(x, z, 220)) continue;
                if (w.is(x, z, POND)) {
                    if (r < 0.12f && w.get(x, 0, z).is(Blocks.WATER))
                        w.set(x, 0, z, WorldTheme.with(big, BlockStateProperties.WATERLOGGED, true));
                    continue;
                }
                if (!w.small(x, z)) continue;
                int g = w.level(x, z);
                if (w.beside(x, z, POND)) {
                    if (r < 0.30f) {
                        w.set(x, g + 1, z, big);
                    } else if (r < 0.45f && !w.is(x, z, NO_TALL)) {
                        w.set(x, g + 1, z, WorldTheme.with(small, BlockStateProperties.DOUBLE_BLOCK_HALF,
                                DoubleBlockHalf.LOWER));
                        w.set(x, g + 2, z, WorldTheme.with(small, BlockStateProperties.DOUBLE_BLOCK_HALF,
                                DoubleBlockHalf.UPPER));
                    }
                } else if (w.get(x, g, z).is(Blocks.MOSS_BLOCK)) {
                    if (r < 0.16f) w.set(x, g + 1, z, b(Blocks.MOSS_CARPET));
                    else if (r < 0.20f) w.set(x, g + 1, z, b(Blocks.AZALEA));
                    else if (r < 0.23f) w.set(x, g + 1, z, b(Blocks.FLOWERING_AZALEA));
                    else if (r < 0.30f) w.set(x, g + 1, z, b(Blocks.SHORT_GRASS));
                } else if (r < 0.15f) {
                    w.set(x, g + 1, z, lichen);
                }
            }
        }
    }

    /**
     * A 7-wide reinforced-deepslate frame in front of the quest area, soul-lit and
     * sculk-rimmed at its base. Rows are tried moving away from the quest area and
     * columns outward from the land midline; where nothing fits, no frame is built.
     */
    private static void frame(Work w) {
        Layout l = w.l;
        int mid = (l.landMinX + l.landMaxX) / 2 - 3;
        for (int z = l.questMinZ - 5; z >= l.questMinZ - 16; z--) {
            for (int s = 0; s < 9; s++) {
                int x = mid + (s % 2 == 0 ? s / 2 : -(s + 1) / 2);
                int g = w.level(x, z);
                boolean fits = true;
                for (int k = 0; fits && k <= 6; k++)
                    fits = w.open(x + k, z) && !w.is(x + k, z, NO_TALL)
                            && w.level(x + k, z) == g;
                if (!fits) continue;
                BlockState frame = b(Blocks.REINFORCED_DEEPSLATE);
                for (int k = 0; k <= 6; k++) {
                    w.set(x + k, g, z, frame);                  // base
                    w.set(x + k, g + 6, z, frame);              // lintel
                    for (int dz = -1; dz <= 1; dz += 2)         // sculk beside the base
                        if (w.open(x + k, z + dz) && w.level(x + k, z + dz) == g
                                && w.h(x + k, z + dz, 231) < 0.6f) {
                            w.set(x + k, g, z + dz, b(Blocks.SCULK));
                        }
                }
                for (int y = 1; y <= 5; y++) { w.set(x, g + y, z, frame); w.set(x + 6, g + y, z, frame); }
                w.set(x + 1, g + 5, z, b(Blocks.CHISELED_DEEPSLATE));
                w.set(x + 5, g + 5, z, b(Blocks.CHISELED_DEEPSLATE));
                w.set(x + 3, g + 5, z, WorldTheme.with(b(Blocks.SOUL_LANTERN), BlockStateProperties.HANGING, true));
                for (int k = 0; k <= 6; k++) w.use(x + k, z, 1);
                return;
            }
        }
    }

    /** Grid bounds, sites, routes and per-cell data of one built world. */
    public static final class Layout {
        int seed, minX, minZ, w, d, ox, oz;
        BlockState ground;
        final List<Site> sites = new ArrayList<>();
        final Map<String, Site> byId = new HashMap<>();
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
            return (z - minZ) * w + (x - minX);
        }

        boolean inside(int x, int z) {
            return x >= minX && z >= minZ && x < minX + w && z < minZ + d;
        }

        float far(int x, int z) {
            return Mth.sqrt((x + 0.5F) * (x + 0.5F) + (z + 0.5F) * (z + 0.5F));
        }

        float fade(int x, int z) {
            return Mth.clamp(1F - 0.7F * (far(x, z) - fogStart) / (fogEnd - fogStart), 0.3F, 1F);
        }

        public float fogStart() {
            return fogStart;
        }

        public float fogEnd() {
            return fogEnd;
        }

        public List<Site> sites() {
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
            float x = landMaxX - landMinX + 1F, z = landMaxZ - landMinZ + 1F;
            return 0.5F * Mth.sqrt(x * x + z * z);
        }

        /** Doubled-grid to centred cell space. */
        public float cellX(float gridX) {
            return (gridX - 0.5F) * 2.0F + 0.5F - ox;
        }

        public float cellZ(float gridY) {
            return (gridY - 0.5F) * 2.0F + 0.5F - oz;
        }

        /** Route material, falling back for any cell outside the authored bounds. */
        public BlockState routeGround(int x, int z) {
            BlockState state = inside(x, z) ? routeGround[at(x, z)] : null;
            return state == null ? ground : state;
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

        int x(int i) { return i % l.w + l.minX; }
        int z(int i) { return i / l.w + l.minZ; }
        boolean land(int x, int z) { return l.inside(x, z) && l.land[l.at(x, z)]; }
        boolean is(int x, int z, int flag) { return l.inside(x, z) && (l.flags[l.at(x, z)] & flag) != 0; }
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
            // TAKEN includes USED, the bit set by use(), so a claimed cell is never open again.
            // DECK and NO_TALL are outside the mask and do not block.
            return land(x, z) && (l.flags[l.at(x, z)] & TAKEN) == 0;
        }

        // Open land with a non-negative distance value.
        boolean small(int x, int z) {
            return open(x, z) && dist(x, z) >= 0F;
        }

        boolean tall(int x, int z, float clear) {
            // Beyond open, a tall cell must lack NO_TALL, have dist at least clear and inland at
            // least 2.
            return open(x, z) && !is(x, z, NO_TALL) && dist(x, z) >= clear && inland(x, z) >= 2F;
        }

        // Marks the square of cells within reach as claimed.
        void use(int x, int z, int reach) {
            for (int dz = -reach; dz <= reach; dz++)
                for (int dx = -reach; dx <= reach; dx++) if (l.inside(x + dx, z + dz)) l.flags[l.at(x + dx, z + dz)] |= USED;
        }

        int[] shuffled(int salt) {
            return order(l, salt);
        }

        int floor(int x, int z) {
            if (!land(x, z)) return 1000;
            // Cells off the land read as 1000, and bridge-form cells with DECK or POND read as
            // -15.
            return t.form() == WorldTheme.Form.BRIDGES && is(x, z, DECK | POND) ? -15 : level(x, z);
        }

        boolean thin(int x, int z, int salt) {
            return h(x, z, salt) < l.fade(x, z);
        }

        // Whether a structure up to this height stays within the sight limit of the cell.
        boolean rise(int x, int z, int top) {
            return top <= sight(l, x, z);
        }

        float grove(int x, int z, float sparse, float dense) {
            return (noise(x / 9F, z / 9F, l.seed + 169) > 0.25F ? dense : sparse) * l.fade(x, z);
        }

    }

    private static void pillar(Work w, int x, int z) {
        int g = w.level(x, z), h = 2 + (int) (w.h(x, z, 241) * 2.99F);
        for (int k = 1; k <= h; k++) w.set(x, g + k, z, b(w.h(x, z + k, 242) < 0.3F ? Blocks.CRACKED_DEEPSLATE_BRICKS : (k == h ? Blocks.CHISELED_DEEPSLATE : Blocks.DEEPSLATE_BRICKS)));
        float r = w.h(x, z, 243);
        if (r < 0.4F) w.set(x, g + h + 1, z, b(Blocks.SOUL_LANTERN));
        else if (r < 0.6F) w.set(x, g + h + 1, z, b(Blocks.DEEPSLATE_TILE_SLAB));
        if (w.open(x + 1, z) && w.level(x + 1, z) == g && w.h(x, z, 244) < 0.5F) {
            BlockState f = WorldTheme.with(b(Blocks.DARK_OAK_FENCE), BlockStateProperties.WEST, true);
            w.set(x + 1, g + 1, z, f);
            if (!w.is(x + 1, z, NO_TALL)) w.set(x + 1, g + 2, z, f);
        }
        w.use(x, z, 2);
    }

    private static boolean arch(Work w, int x, int z) {
        int g = w.level(x, z);
        // All four cells along +x must be open, lack NO_TALL and share one level. Otherwise
        // nothing is placed.
        for (int k = 0; k <= 3; k++)
            if (!w.open(x+k,z) || w.is(x+k,z,NO_TALL) || w.level(x+k,z)!=g) return false;
        boolean broken = w.h(x, z, 245) < 0.5F;
        for (int y = 1; y <= 4; y++) {
            w.set(x,   g + y, z, b(y==4 ? Blocks.DEEPSLATE_TILES : Blocks.DEEPSLATE_BRICKS));
            if (!broken || y<=2) w.set(x+3, g + y, z, b(y==4 ? Blocks.DEEPSLATE_TILES : (w.h(x+3, z+y, 246)<0.3F ? Blocks.CRACKED_DEEPSLATE_BRICKS : Blocks.DEEPSLATE_BRICKS)));
        }
        w.set(x+1, g + 4, z, b(Blocks.DEEPSLATE_TILES));
        w.set(x+1, g + 3, z, WorldTheme.with(b(Blocks.SOUL_LANTERN), BlockStateProperties.HANGING, true));
        if (broken) w.set(x+2, g + 1, z, b(Blocks.COBBLED_DEEPSLATE));
        else w.set(x+2, g + 4, z, b(Blocks.DEEPSLATE_TILES));
        for (int k = 0; k <= 3; k++) w.use(x+k,z,1);
        return true;
    }

    private static void deepDark(Work w) {
        frame(w);
        Block[] gray = {Blocks.DYED_CANDLE.gray()};
        BlockState[] city = {b(Blocks.DEEPSLATE_BRICKS), b(Blocks.CRACKED_DEEPSLATE_BRICKS), b(Blocks.DEEPSLATE_TILES), b(Blocks.CRACKED_DEEPSLATE_TILES)};
        int sensors = Mth.clamp(w.l.landCells / 120, 2, 24);
        int shriekers = Mth.clamp(w.l.landCells / 500, 1, 6);
        int catalysts = 1 + w.l.landCells / 2500, fires = Mth.clamp(w.l.landCells / 300, 1, 10);
        int chests = 1;
        for (int i : w.shuffled(232)) {
            int x = w.x(i), z = w.z(i);
            if (w.tall(x, z, 2.4F) && w.h(x, z, 230) < 0.15F * w.l.fade(x, z) && w.rise(x, z, w.level(x, z) + 5)) {
                float pick = w.h(x, z, 233);
                if (pick < 0.35F && arch(w, x, z)) continue;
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
            // Only DECK cells get a column. It runs from just below the cell's thickness
            // down to y -15, so thick 3 fills y -3 through -15.
            if (w.is(px, pz, DECK)) for (int y = -w.l.thick[w.l.at(px, pz)]; y >= -15; y--) w.set(px, y, pz, b(Blocks.NETHER_BRICKS));
        }
    }

    private static boolean tower(Work w, int x, int z) {
        if (!w.open(x,z) || w.is(x,z,NO_TALL)) return false;
        for (int y = 1; y <= 4; y++) w.set(x, y, z, b(Blocks.NETHER_BRICKS));
        w.set(x, 5, z, b(Blocks.NETHER_BRICK_FENCE));
        for (int[] o : new int[][]{{1,0},{0,1},{-1,0},{0,-1}}) {
            int ax = x + o[0], az = z + o[1];
            if (!w.open(ax,az) || w.is(ax,az,NO_TALL)) continue;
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
        return s.is(Blocks.NETHER_BRICK_FENCE) || s.is(Blocks.NETHER_BRICKS) || s.is(Blocks.SPAWNER);
    }

    // A gate across a fortress bridge: brick posts on both sides and a slab lintel over the middle.
    private static void gate(Work w, int x, int z, int px, int pz) {
        for (int s = -1; s <= 1; s += 2)
            if (!w.is(x+px*s,z+pz*s,DECK) || !w.rise(x + px * s, z + pz * s, 4)) return;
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
            for (int k = 2; k < cells.length - 2; k += 5) pier(w, cells[k] >> 16, (short) cells[k]);
        }
        for (int[] arm : l.arms) {
            for (int k = 2; k < arm[4]; k += 5) pier(w, arm[0] + arm[2] * k, arm[1] + arm[3] * k);
            for (int k = 6; k < arm[4] - 1; k += 9) gate(w, arm[0] + arm[2] * k, arm[1] + arm[3] * k, arm[3], arm[2]);
        }
        int towers = Mth.clamp(l.sites.size() / 3, 1, 4);
        int planters = Mth.clamp(l.sites.size() / 3, 1, 4);
        int cages = l.sites.size() >= 6 ? 2 : 1;
        int chests = 1;
        for (int i : w.shuffled(254)) {
            int x = w.x(i), z = w.z(i);
            if (!w.open(x,z) || l.far(x,z) > l.fogStart) continue;
            float r = w.h(x, z, 255);
            if (towers > 0 && r < 0.3F && tower(w,x,z)) {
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
            for (int x = l.minX; x < l.minX + l.w; x++) if (w.open(x,z) && (!w.is(x+1,z,DECK) || !w.is(x-1,z,DECK) || !w.is(x,z+1,DECK) || !w.is(x,z-1,DECK)) && w.get(x, 1, z).isAir())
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
