package dev.pellatec.embersquesting.client.world;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class WorldBuilder {

    /** a quest's spot on the grid, and the id it is known by */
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

        public String id() { return id; }
        public int x() { return x; }
        public int z() { return z; }
        public int design() { return design; }

        /** floor height of this site's design */
        public float top() {
            // Design 2 stands at 2.5, design 3 at 1.0, every other design at 1.5.
            return design == 2 ? 2.5F : design == 3 ? 1.0F : 1.5F;
        }
    }

    /** a rock column, leaning a little per layer */
    private static final class Spire {
        final int x;
        final int z;
        final float r;
        final int top;
        int base;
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
         * rad, ox and oz hold one entry per layer from base up; index y - base must stay below
         * their length for every y up to top.
         */
        boolean in(int x, int y, int z) {
            int j = y - base;
            if (j >= 0 && y <= top) {
                float dx = x - this.x - ox[j];
                float dz = z - this.z - oz[j];
                return dx * dx + dz * dz <= rad[j] * rad[j];
            }
            return false;
        }
    }

    public static final int PAD = 3;

    /** values of a site's kind */
    public static final int OPTIONAL = 1, ACCEPT = 2, FAIL = 3;

    static final int UNIT = 2;
    private static final int DEPTH = 11, MARGIN = 8, MARGIN_FAR = 14, SLAB = 8, SEA = -14, CLEAR = 6;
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
            this(id, x, y, deps, lines, design, 0);
        }
    }

    /** where the built blocks go */
    public interface Placer {
        void put(int x, int y, int z, BlockState state);
        BlockState get(int x, int y, int z);

        /** a piece by id, or null where there is none to ask */
        @Nullable default WorldStructures.Structure structure(String id) { return null; }

        default void entity(int x, int y, int z, WorldStructures.Part part) {}
    }

    /** cells packed as x in the high half, z in the low half */
    public record Route(String from, String to, int[] cells) {}

    private interface Cell {
        void at(int x, int z);
    }

    private interface Lot {
        void at(int x, int z, Direction facing);
    }

    private WorldBuilder() {}

    public static Layout plan(List<Node> nodes, String chapterId, WorldTheme theme) {
        Layout l = new Layout();
        // Every noise and hash draw is keyed by this seed, so a chapter id gives the same terrain
        // each time.
        l.seed = chapterId.hashCode() * 31 + 7;
        l.ground = theme.top;
        WorldTheme.Form form = theme.form();
        boolean slab = form == WorldTheme.Form.GROUND || form == WorldTheme.Form.CAVERN;
        for (Node n : nodes) {
            // Chapter coordinates are scaled by UNIT and rounded half up, e.g. 1.25 becomes 2.5
            // and then 3.
            Site s = new Site(n.id(), (int) Math.round(n.x() * UNIT), (int) Math.round(n.y() * UNIT), n.design(),
                    n.kind());
            // Seating happens before the add, so seat only sees sites placed earlier, never the
            // new site itself.
            seat(l.sites, s);
            l.sites.add(s);
            l.byId.put(s.id, s);
        }
        int minX = 0;
        int maxX = 0;
        int minZ = 0;
        int maxZ = 0;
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
        int oz = Math.floorDiv(minZ + maxZ, 2);
        l.ox = ox;
        l.oz = oz;
        for (Site s : l.sites) {
            s.x -= ox;
            s.z -= oz;
        }
        l.questMinX = minX - ox;
        l.questMaxX = maxX - ox;
        l.questMinZ = minZ - oz;
        l.questMaxZ = maxZ - oz;
        // Islands have no fog. The grid is the quest box plus MARGIN on three sides and MARGIN_FAR
        // on the low-z side: quests spanning x -5..5 give w = 11 + 16 = 27.
        if (form == WorldTheme.Form.ISLAND) {
            l.fogStart = Float.MAX_VALUE;
            l.fogEnd = Float.MAX_VALUE;
            l.minX = l.questMinX - MARGIN;
            l.minZ = l.questMinZ - MARGIN_FAR;
            l.w = l.questMaxX - l.questMinX + 1 + 2 * MARGIN;
            l.d = l.questMaxZ - l.questMinZ + 1 + MARGIN + MARGIN_FAR;
        } else {
            float reach = 0.0F;
            for (Site s : l.sites) {
                reach = Math.max(reach, l.far(s.x, s.z));
            }
            boolean cavern = form == WorldTheme.Form.CAVERN;
            l.fogStart = reach + 1.0F + (cavern ? CAVE_NEAR : FOG_NEAR);
            l.fogEnd = l.fogStart + (cavern ? CAVE_SPAN : FOG_SPAN);
            // Square grid reaching just past fogEnd + EDGE. A ground layout with reach 10 gives
            // fogStart 17, fogEnd 41, n = 44, w = 89.
            int n = Mth.ceil(l.fogEnd + EDGE) + 1;
            l.minX = -n;
            l.minZ = -n;
            l.w = 2 * n + 1;
            l.d = 2 * n + 1;
        }
        int cells = l.w * l.d;
        l.dist = new float[cells];
        l.inland = new float[cells];
        l.land = new boolean[cells];
        l.level = new byte[cells];
        l.flags = new byte[cells];
        l.thick = new int[cells];
        l.wall = new byte[cells];
        l.routeGround = new BlockState[cells];
        // 1E06 marks cells that have no seed yet. Sites are seeded at -2.35 and route cells at
        // -FADE. With no quests, the origin gets -1.5 so the field still has a seed.
        Arrays.fill(l.dist, 1E06F);
        if (l.sites.isEmpty()) {
            l.dist[l.at(0, 0)] = -1.5F;
        }
        for (Site s : l.sites) {
            l.flags[l.at(s.x, s.z)] |= SPOT;
            l.dist[l.at(s.x, s.z)] = -2.35F;
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    l.flags[l.at(s.x + dx, s.z + dz)] |= FLAT;
                }
            }
        }
        for (Node n : nodes) {
            Site to = l.byId.get(n.id());
            if (n.lines() && to != null) {
                for (String dep : n.deps()) {
                    Site from = l.byId.get(dep);
                    if (from != null && from != to) {
                        List<Integer> path = new ArrayList<>();
                        line(from.x, from.z, to.x, to.z, (cx, cz) -> {
                            int ci = l.at(cx, cz);
                            if ((l.flags[ci] & SPOT) == 0) {
                                // Packs the cell as x in the high 16 bits and z in the low 16;
                                // masking z keeps a negative z from filling the high half.
                                // Unpacking with c >> 16 and (short) c restores signs, e.g. (-3,
                                // 5) becomes 0xFFFD0005 and back. Both values must fit in
                                // -32768..32767.
                                path.add(cx << 16 | cz & 0xffff);
                                l.flags[ci] |= ROUTE;
                                // Math.min keeps a route from raising a cell that is already
                                // lower.
                                l.dist[ci] = Math.min(l.dist[ci], -FADE);
                            }
                        });
                        l.routes.put(List.of(from.id, to.id),
                                new Route(from.id, to.id, path.stream().mapToInt(Integer::intValue).toArray()));
                    }
                }
            }
        }
        if (form == WorldTheme.Form.ISLAND) {
            island(l, theme);
            for (int i = 0; i < cells; i++) {
                l.inland[i] = l.land[i] ? 1E06F : 0.0F;
            }
            chamfer(l.inland, l.w, l.d);
        } else {
            chamfer(l.dist, l.w, l.d);
            disc(l);
            if (form == WorldTheme.Form.BRIDGES) {
                decks(l);
                arms(l);
            }
        }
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
        // With no land, a 3x3 box around the origin keeps the bounds usable.
        if (l.landCells == 0) {
            l.landMinZ = -1;
            l.landMinX = -1;
            l.landMaxZ = 1;
            l.landMaxX = 1;
        }
        for (Site s : l.sites) {
            shade(l, s.x, s.z, -2, 2, -1, 7);
        }
        for (Route r : l.routes.values()) {
            for (int c : r.cells()) {
                shade(l, c >> 16, (short) c, -1, 1, 0, 3);
            }
        }
        if (form != WorldTheme.Form.ISLAND) {
            for (int z = 0; z < l.d; z++) {
                for (int x = 0; x < l.w; x++) {
                    // sight() is below 3 only for rows questMaxZ+1 to questMaxZ+9 (row +9 gives 2
                    // + 3 * 0.3 = 2.9), so only that band south of the quests is marked NO_TALL.
                    if (sight(l, x + l.minX, z + l.minZ) < 3.0F) {
                        l.flags[z * l.w + x] |= NO_TALL;
                    }
                }
            }
        }
        if (form == WorldTheme.Form.CAVERN) {
            spires(l, l.dist, Math.max(3, l.landCells / 400), 1.6F, 26, 6);
        }
        // ponds and rivers, kept off the paths and walls
        for (int z = 0; z < l.d; z++) {
            for (int x = 0; x < l.w; x++) {
                int i = z * l.w + x;
                if (l.land[i]) {
                    // Ponds need relief, at least 2 cells of inland depth and pondClear from
                    // quests. The pond noise matches the one height() dips against.
                    if (theme.relief > 0.0F && l.inland[i] >= 2.0F && l.dist[i] >= theme.pondClear && (noise((x + l.minX)
                            / 5.0F, (z + l.minZ) / 5.0F, l.seed + 3) < theme.ponds
                            || theme.river > 0.0F && Math.abs(river(l, x + l.minX, z + l.minZ)) < theme.river)) {
                        l.flags[i] |= POND;
                    }
                    // Spire walls are already placed here, so ponds stay off them as well as off
                    // paths. Ridges come later and skip POND cells themselves.
                    if (l.dist[i] < 1.4F || l.wall[i] > 0) {
                        l.flags[i] &= ~POND;
                    }
                }
            }
        }
        // single-cell ponds are dropped
        boolean[] alone = new boolean[cells];
        // Border rows and columns are skipped so the four neighbour reads stay in the grid; pond
        // cells on the border are never dropped.
        for (int z = 1; z < l.d - 1; z++) {
            for (int x = 1; x < l.w - 1; x++) {
                int i = z * l.w + x;
                alone[i] = (l.flags[i] & POND) != 0
                        && ((l.flags[i - 1] | l.flags[i + 1] | l.flags[i - l.w] | l.flags[i + l.w]) & POND) == 0;
            }
        }
        for (int i = 0; i < cells; i++) {
            if (alone[i]) {
                l.flags[i] &= ~POND;
            }
        }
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
                        if (l.dist[i] >= 2.1F && theme.relief > 0.0F && (l.flags[i] & POND) == 0 && l.wall[i] == 0) {
                            // Higher relief lowers the thresholds: relief 2 raises a cell to level
                            // 1 once hill passes 0.15.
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
                            if (l.inland[i] >= 2.0F && hash(wx, wz, l.seed + 12) < 0.1F) {
                                t += 2.0F + 2.0F * hash(wx, wz, l.seed + 13);
                            }
                            l.thick[i] = Mth.clamp(Math.round(t), 1, 9) + level;
                        }
                    }
                }
            }
        }
        if (slab) {
            fill(l);
        }
        if (form == WorldTheme.Form.CAVERN) {
            ridges(l);
        } else if (form == WorldTheme.Form.BRIDGES) {
            shores(l);
        }
        return l;
    }

    private static void disc(Layout l) {
        float edge = l.fogEnd + EDGE;
        for (int z = 0; z < l.d; z++) {
            for (int x = 0; x < l.w; x++) {
                float r = l.far(x + l.minX, z + l.minZ);
                l.land[z * l.w + x] = r <= edge;
                l.inland[z * l.w + x] = Math.max(0.0F, edge - r);
            }
        }
    }

    /** highest a rise may stand at this cell, so nothing south of the quests blocks the view */
    private static float sight(Layout l, int x, int z) {
        // Rows at or north of the quests have no limit; south of them the limit is 2 for CLEAR
        // rows, then grows by SIGHT per row.
        return z <= l.questMaxZ ? Float.MAX_VALUE : 2.0F + Math.max(0, z - l.questMaxZ - CLEAR) * SIGHT;
    }

    private static float river(Layout l, int x, int z) {
        return noise(x / 17.0F, z / 17.0F, l.seed + 5) + 0.25F * noise(x / 6.0F, z / 6.0F, l.seed + 6);
    }

    private static int height(Layout l, WorldTheme t, int i, int x, int z) {
        // Cells within 2.1 of a quest or path, ponds and walls stay at 0.
        if (!(l.dist[i] < 2.1F) && (l.flags[i] & POND) == 0 && l.wall[i] <= 0) {
            boolean cavern = t.form() == WorldTheme.Form.CAVERN;
            // Relief 1 at dist 12 gives min(16, 10 * 0.4) = 4 on ground; a cavern floor gets
            // min(4, 10 * 0.2) = 2.
            float amp = t.relief * Math.min(cavern ? FLOOR_MAX : HILL_MAX, (l.dist[i] - 2.0F) * (cavern ? FLOOR_RISE : HILL_RISE));
            float n;
            if (t.def.land().dunes()) {
                float dune = 1.0F - Math.abs(noise(x / 10.0F + z / 25.0F, z / 6.0F, l.seed + 4));
                n = 0.75F * dune * dune + 0.25F * (0.5F + 0.5F * noise(x / 13.0F, z / 13.0F, l.seed + 3));
            } else {
                n = 0.5F + 0.5F * (0.65F * noise(x / 11.0F, z / 11.0F, l.seed + 3)
                        + 0.35F * noise(x / 4.5F, z / 4.5F, l.seed + 4));
                n *= n;
            }
            // flatten toward ponds and rivers
            float dip = noise(x / 5.0F, z / 5.0F, l.seed + 3) - t.ponds;
            if (t.river > 0.0F) {
                dip = Math.min(dip, Math.abs(river(l, x, z)) - t.river);
            }
            // The dip uses the same noise as the pond test, so the ground eases to 0 over the 0.35
            // of noise just above the pond threshold and meets ponds flat.
            float h = amp * n * Mth.clamp(dip / 0.35F, 0.0F, 1.0F);
            if ((l.flags[i] & NO_TALL) != 0) {
                h = Math.min(h, 1.0F);
            }
            return Math.round(Math.min(h, sight(l, x, z)));
        }
        return 0;
    }

    private static int surf(Layout l, int i) {
        // A pond counts as -1, so land beside it is filled one block deeper.
        return (l.flags[i] & POND) != 0 ? -1 : (int) l.level[i];
    }

    private static void fill(Layout l) {
        for (int z = 0; z < l.d; z++) {
            for (int x = 0; x < l.w; x++) {
                int i = z * l.w + x;
                if (l.land[i]) {
                    if (l.far(x + l.minX, z + l.minZ) <= l.fogStart) {
                        l.thick[i] = l.level[i] + SLAB + 1;
                    } else {
                        // past the fog only down to the lowest neighbour
                        int low = surf(l, i);
                        for (int j : new int[]{i - 1, i + 1, i - l.w, i + l.w}) {
                            if (l.land[j]) {
                                low = Math.min(low, surf(l, j));
                            }
                        }
                        // Past the fog the column only reaches the lowest neighbour plus 2: level
                        // 3 beside a level 1 cell gets 4.
                        l.thick[i] = l.level[i] - low + 2;
                    }
                }
            }
        }
    }

    private static void spires(Layout l, float[] clear, int count, float wide, int tall, int spread) {
        float edge = l.fogEnd + EDGE;
        for (int i : order(l, 59)) {
            if (count == 0) {
                return;
            }
            int x = i % l.w + l.minX;
            int z = i / l.w + l.minZ;
            float r = 1.4F + wide * hash(x, z, l.seed + 60);
            int top = tall + (int) (spread * hash(x, z, l.seed + 61));
            int reach = Mth.ceil(r + 1.5F);
            // A spire needs land, clear room of r + 4, a footprint inside the fog edge, and a top
            // no higher than sight allows south of its footprint.
            if (l.land[i] && !(clear[i] < r + 4.0F) && !(l.far(x, z) + r + 5.0F > edge)
                    && !(top > sight(l, x, z + reach))) {
                // at least ten cells from every other spire
                boolean apart = true;
                for (Spire s : l.spires) {
                    // Squared spacing of 100 keeps spire centres at least ten cells apart.
                    apart &= (s.x - x) * (s.x - x) + (s.z - z) * (s.z - z) >= 100;
                }
                if (apart) {
                    l.spires.add(new Spire(x, z, r, top));
                    for (int dz = -reach; dz <= reach; dz++) {
                        for (int dx = -reach; dx <= reach; dx++) {
                            int j = l.at(x + dx, z + dz);
                            if (dx * dx + dz * dz <= (r + 1.5F) * (r + 1.5F) && l.land[j]) {
                                // top is at most tall + spread (32 in caverns, 23 here), which
                                // fits in a byte.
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

    private static void ridges(Layout l) {
        for (int z = 0; z < l.d; z++) {
            for (int x = 0; x < l.w; x++) {
                int i = z * l.w + x;
                if (l.land[i] && (l.flags[i] & (FLAT | SPOT | ROUTE | POND | NO_TALL | SPIRE)) == 0) {
                    // Ridges need amp of at least 1, so dist of at least 6; dist 10 gives min(14,
                    // 3) = 3.
                    float amp = Math.min(RIDGE_MAX, (l.dist[i] - 4.0F) * RIDGE_RISE);
                    int wx = x + l.minX;
                    int wz = z + l.minZ;
                    float ridge = 1.0F - Math.abs(noise(wx / 9.0F, wz / 9.0F, l.seed + 57));
                    float mound = noise(wx / 4.0F, wz / 4.0F, l.seed + 58);
                    // ridge passes 0.78 only near the noise's zero line, giving thin crests;
                    // mounds are scaled to 0.7 of full height.
                    float shape = Math.max((ridge - 0.78F) / 0.22F, (mound - 0.45F) / 0.55F * 0.7F);
                    if (!(amp < 1.0F) && !(shape <= 0.0F)) {
                        int h = Math.round(Math.min(amp * shape + hash(wx, wz, l.seed + 56) * 1.2F,
                                sight(l, wx, wz) - l.level[i]));
                        if (h >= 1) {
                            l.wall[i] = (byte) (l.level[i] + h);
                            l.flags[i] |= USED;
                        }
                    }
                }
            }
        }
    }

    private static void shores(Layout l) {
        // distance from the nearest deck
        float[] gap = new float[l.w * l.d];
        for (int i = 0; i < gap.length; i++) {
            gap[i] = (l.flags[i] & DECK) != 0 ? 0.0F : 1E06F;
        }
        chamfer(gap, l.w, l.d);
        for (int z = 0; z < l.d; z++) {
            for (int x = 0; x < l.w; x++) {
                int i = z * l.w + x;
                if (l.land[i] && (l.flags[i] & DECK) == 0) {
                    l.flags[i] |= USED;
                    int wx = x + l.minX;
                    int wz = z + l.minZ;
                    float n = 0.6F * noise(wx / 10.0F, wz / 10.0F, l.seed + 251)
                            + 0.4F * noise(wx / 4.5F, wz / 4.5F, l.seed + 252);
                    float amp = 5.0F + SHORE_RISE * Math.max(0.0F, l.far(wx, wz) - l.fogStart * 0.5F);
                    // The cap rises with distance from a deck, so shores stay low beside decks:
                    // gap 2 gives cap 12, a top level of -3.
                    float cap = Math.min(-3.0F + Math.max(0.0F, gap[i] - 2.0F) * 1.2F, sight(l, wx, wz)) - -15.0F;
                    int h = Math.max(0, Math.round(Math.min(Math.max(0.0F, n - 0.1F) / 0.9F * amp, cap)));
                    l.level[i] = (byte) (-15 + h);
                    // Cells left at the floor become water.
                    if (h == 0) {
                        l.flags[i] |= POND;
                    }
                }
            }
        }
        // Two to four spires, given a hash in [0, 1).
        spires(l, gap, 2 + (int) (hash(7, 8, l.seed + 74) * 2.99F), 0.9F, 11, 12);
    }

    private static void island(Layout l, WorldTheme theme) {
        // The copy lets tie and lobes reshape the outline while dist is chamfered from the
        // untouched seeds.
        float[] shape = l.dist.clone();
        tie(l, shape);
        lobes(l, shape);
        chamfer(l.dist, l.w, l.d);
        chamfer(shape, l.w, l.d);
        // Flat themes get gentler coastline noise.
        float rough = theme.relief <= 0.0F ? 0.55F : 1.0F;
        // The outer ring stays non-land, so outside() has open water along the whole border.
        for (int z = 1; z < l.d - 1; z++) {
            for (int x = 1; x < l.w - 1; x++) {
                int i = z * l.w + x;
                float n = (1.5F * noise((x + l.minX) / 6.5F, (z + l.minZ) / 6.5F, l.seed)
                        + 0.6F * (hash(x + l.minX, z + l.minZ, l.seed + 7) - 0.5F)) * rough;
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

    private static void decks(Layout l) {
        for (Site s : l.sites) {
            deck(l, s.x, s.z, true);
        }
        for (Route r : l.routes.values()) {
            for (int c : r.cells()) {
                deck(l, c >> 16, (short) c, false);
            }
        }
    }
}
