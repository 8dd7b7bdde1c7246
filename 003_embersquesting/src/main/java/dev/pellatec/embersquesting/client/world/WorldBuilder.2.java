package dev.pellatec.embersquesting.client.world;

import dev.pellatec.embersquesting.quest.Quest;
import java.util.Arrays;
import java.util.List;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.jetbrains.annotations.Nullable;

public final class WorldBuilder {



    /// A quest site on the layout; {@code design} and {@code kind} pick its pedestal.
    public static final class Site {
        final String id;
        int x, z;
        final int design, kind;
        Site(String id, int x, int z, int design, int kind) {
            this.id = id; this.x = x; this.z = z; this.design = design; this.kind = kind;
        }
        public String id() { return id; }
        public int x() { return x; }
        public int z() { return z; }
        public int design() { return design; }
        /**
         * Design 2 stacks three blocks, design 3 one block and the others two, as pedestal()
         * places them.
         */
        public float top() { return design == 2 ? 2.5f : design == 3 ? 1f : 1.5f; }
    }

    /// Flags the land cells of the 3x3 around (x, z) as deck; the centre, or every cell of
    /// a platform, gets thickness 2, the rest 1.
    private static void deck(Layout l, int x, int z, boolean platform) {
        for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++)
            if (l.inside(x + dx, z + dz) && l.land[l.at(x + dx, z + dz)]) {
                int i = l.at(x + dx, z + dz);
                l.flags[i] |= 8;
                // max keeps a thicker deck that an earlier call laid.
                l.thick[i] = Math.max(l.thick[i], platform || (dx == 0 && dz == 0) ? 2 : 1);
            }
    }

    /// Arms running from the outermost site in each chosen direction, decked for as long
    /// as they stay on land. The first arm always points to -z; the others take hashed
    /// directions from the remaining three.
    private static void arms(Layout l) {
        if (l.sites.isEmpty()) return;
        int[][] dirs = {{ 0, -1 }, { -1, 0 }, { 1, 0 }, { 0, 1 }};
        int n = 2 + (hash(1, 2, l.seed + 71) < 0.5f ? 1 : 0) + (hash(3, 4, l.seed + 72) < 0.3f ? 1 : 0);
        // hash is below 1, so start is 0, 1 or 2.
        int start = (int) (hash(5, 6, l.seed + 73) * 2.99f);
        for (int i = 0; i < n; i++) {
            // The first arm takes -z. Later arms take consecutive entries, mod 3, of the other
            // three, so no direction repeats. n is 2 to 4.
            int[] d = dirs[i == 0 ? 0 : 1 + (start + i - 1) % 3];
            Site root = null;
            for (Site s : l.sites) {
                int along = s.x * d[0] + s.z * d[1];
                int best = root == null ? 0 : root.x * d[0] + root.z * d[1];
                // The root is the site farthest along d. Ties go to the one closest to the line
                // through the origin along d.
                if (root == null || along > best || (along == best
                        && Math.abs(s.x * d[1] + s.z * d[0]) < Math.abs(root.x * d[1] + root.z * d[0]))) root = s;
            }
            // The arm starts two cells past the root. reach stays 0 when that cell is off the grid
            // or not land.
            int ax = root.x + 2 * d[0], az = root.z + 2 * d[1], reach = 0;
            while (l.inside(ax + reach * d[0], az + reach * d[1])
                    && l.land[l.at(ax + reach * d[0], az + reach * d[1])]) {
                deck(l, ax + reach * d[0], az + reach * d[1], false);
                reach++;
            }
            l.arms.add(new int[]{ ax, az, d[0], d[1], reach });
        }
    }

    /// Sets the shade flag on the given rectangle of offsets around (x, z).
    private static void shade(Layout l, int x, int z, int x0, int x1, int z0, int z1) {
        for (int dz = z0; dz <= z1; dz++) for (int dx = x0; dx <= x1; dx++)
            if (l.inside(x + dx, z + dz)) l.flags[l.at(x + dx, z + dz)] |= 0x20;
    }

    /// Moves a site that crowds an already placed one to the nearest free cell, searching
    /// ring by ring out to 12; ties are broken by a small directional bias.
    private static void seat(List<Site> placed, Site s) {
        if (free(placed, s.x, s.z)) return;
        for (int r = 1; r <= 12; r++) {
            int bx = 0, bz = 0;
            float best = Float.MAX_VALUE;
            for (int dz = -r; dz <= r; dz++)
                for (int dx = -r; dx <= r; dx++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r || !free(placed, s.x + dx, s.z + dz)) continue;
                    // Ring r is the square at Chebyshev radius r, and the lowest squared distance
                    // wins. The 0.01 term breaks ties toward -z, then -x: on ring 1, (0,-1) scores
                    // 0.98 and (-1,0) scores 0.99.
                    float v = dx * dx + dz * dz + 0.01f * (dx + 2 * dz);
                    if (v < best) { best = v; bx = dx; bz = dz; }
                }
            // If no ring up to 12 has a free cell, the site stays where it was, still crowded.
            if (best < Float.MAX_VALUE) { s.x += bx; s.z += bz; return; }
        }
    }

    private static boolean free(List<Site> placed, int x, int z) {
        // Free means no placed site lies within the 3x3 around (x, z).
        for (Site o : placed) if (Math.max(Math.abs(o.x - x), Math.abs(o.z - z)) < 2) return false;
        return true;
    }

    // ---- path shape ----

    private interface Cell { void at(int x, int z); }

    /// Visits the grid cells on the step path between two points, excluding both ends.
    private static void line(int x0, int z0, int x1, int z1, Cell fn) {
        int dx = Math.abs(x1 - x0), dz = Math.abs(z1 - z0);
        int sx = Integer.signum(x1 - x0), sz = Integer.signum(z1 - z0);
        int x = x0, z = z0, ex = 0, ez = 0;
        while (ex < dx || ez < dz) {
            // Steps along x while the next x crossing, at (ex + 1/2)/dx of the way, comes no later
            // than the next z crossing. Cross-multiplying in long keeps the test exact and free of
            // overflow. Each step moves one axis only, so the path is 4-connected: from (0,0) to
            // (2,1) it visits (1,0) and (1,1).
            if (ez >= dz || (ex < dx && (1L + 2L * ex) * dz <= (1L + 2L * ez) * dx)) { x += sx; ex++; }
            else { z += sz; ez++; }
            // The end cell is left out. The start is never visited, because every step moves
            // first.
            if (x == x1 && z == z1) break;
            fn.at(x, z);
        }
    }

    /// Lobes spread along the quest span: each one is seeded a few cells before the
    /// lowest-z site near its x, with a hashed negative shape value.
    private static void lobes(Layout l, float[] shape) {
        int width = l.questMaxX - l.questMinX;
        // There is one lobe per about 8 cells of width, from 1 to 6: a width of 40 gives 5.
        int n = Mth.clamp(Math.round(width / 8f), 1, 6);
        for (int k = 0; k < n; k++) {
            // This is the centre of the k-th slice of the span, jittered by up to 1.5 cells either
            // way.
            float tx = l.questMinX + (k + .5f) * (width + 1) / n + (hash(k, 3, l.seed + 17) - .5f) * 3f;
            int tz = Integer.MAX_VALUE;
            for (Site s : l.sites) if (Math.abs(s.x - tx) <= 5) tz = Math.min(tz, s.z);
            if (tz == Integer.MAX_VALUE) tz = l.questMinZ;
            // The lobe is seeded 4 to 6 cells below that z. With no site within 5 of tx, it goes
            // below questMinZ instead.
            int x = Math.round(tx), z = tz - 4 - Math.round(hash(k, 5, l.seed + 18) * 2);
            if (!l.inside(x, z)) continue;
            // Values run from -1.2 to -2.5. min keeps the deepest value when lobes share a cell.
            shape[l.at(x, z)] = Math.min(shape[l.at(x, z)], -1.2f - 1.3f * hash(k, 7, l.seed + 19));
        }
    }

    /// Joins all sites by a Prim minimum spanning tree, capping the shape along each edge
    /// so the sites stay connected.
    private static void tie(Layout l, float[] shape) {
        int n = l.sites.size();
        if (n < 2) return;
        boolean[] in = new boolean[n];
        float[] best = new float[n];
        int[] link = new int[n];
        Arrays.fill(best, Float.MAX_VALUE);
        best[0] = 0;
        for (int added = 0; added < n; added++) {
            int u = -1;
            // This is Prim in its O(n^2) form: it picks the nearest site not yet in the tree,
            // starting from site 0 because its best is 0.
            for (int i = 0; i < n; i++) if (!in[i] && (u < 0 || best[i] < best[u])) u = i;
            in[u] = true;
            Site a = l.sites.get(u);
            if (added > 0) {
                // When added > 0, link[u] is set, since every earlier pass lowers best for all
                // sites still outside.
                Site b = l.sites.get(link[u]);
                // Path cells stay inside the endpoints' bounding box, so at() needs no inside
                // check when both sites are on the grid. The sites' own cells are not capped.
                line(a.x, a.z, b.x, b.z, (x, z) -> {
                    int i = l.at(x, z);
                    shape[i] = Math.min(shape[i], 0.3f);
                });
            }
            for (int v = 0; v < n; v++) if (!in[v]) {
                Site b = l.sites.get(v);
                // Squared distance orders edges the same as distance.
                float d = (a.x - b.x) * (a.x - b.x) + (a.z - b.z) * (a.z - b.z);
                if (d < best[v]) { best[v] = d; link[v] = u; }
            }
        }
    }

    // ---- shared helpers ----

    /// Two-pass chamfer distance transform with cell metric 1 and diagonal sqrt 2.
    private static void chamfer(float[] d, int w, int h) {
        final float diag = 1.4142135f;
        for (int z = 0; z < h; z++) for (int x = 0; x < w; x++) {
            // Sources must hold 0 and other cells a large value. The forward pass pulls from left
            // and upper neighbours and the backward pass from right and lower ones, which together
            // cover all eight.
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
        // Keys use world coordinates, so a world cell gets the same key whatever the grid's
        // origin. Equal keys keep index order, because sorting objects is stable.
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
        // Border cells count as outside even when they are land. Only the inward flood stops at
        // land.
        for (int x = 0; x < l.w; x++) { stack[n++] = x; stack[n++] = (l.d - 1) * l.w + x; }
        for (int z = 1; z < l.d - 1; z++) { stack[n++] = z * l.w; stack[n++] = z * l.w + l.w - 1; }
        for (int i = 0; i < n; i++) out[stack[i]] = true;
        // The flood is 4-connected, and inner cells are pushed only when first marked.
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
        if (out[i] || l.land[i]) return n;
        out[i] = true;
        stack[n] = i;
        return n + 1;
    }

    // ---- deterministic noise: hashed integer lattice plus smoothstep ----

    /// Deterministic pseudo-random value in [0, 1) from a position hash.
    static float hash(int x, int z, int salt) {
        // Int products wrap on overflow as part of the mixing. Changing any constant or salt moves
        // every hashed layout.
        int h = x * 374761393 + z * 668265263 + salt * -1640531535;
        h = (h ^ (h >>> 13)) * 1274126177;
        h ^= (h >>> 16);
        // The low 24 bits over 2^24 fit a float exactly, so the result is never 1.0 and callers
        // can scale it by a count without reaching that count.
        return (h & 0xFFFFFF) / (float) 0x1000000;
    }

    /// Smooth value noise in about -1..1.
    static float noise(float x, float z, int salt) {
        int x0 = Mth.floor(x), z0 = Mth.floor(z);
        float tx = smooth(x - x0), tz = smooth(z - z0);
        float a = Mth.lerp(tx, hash(x0, z0, salt), hash(x0 + 1, z0, salt));
        float b = Mth.lerp(tx, hash(x0, z0 + 1, salt), hash(x0 + 1, z0 + 1, salt));
        // Interpolated hashes lie in [0, 1) and are mapped here to [-1, 1).
        return Mth.lerp(tz, a, b) * 2f - 1f;
    }

    private static float smooth(float t) { return t * t * (3f - 2f * t); }

    /// Receives the blocks the builder places and answers what is already there.
    public interface Placer {
        void put(int x, int y, int z, BlockState state);
        BlockState get(int x, int y, int z);
        /// The structure for the given id, or {@code null} if there is none.
        default @Nullable WorldStructures.Structure structure(String id) { return null; }
        /// Called after a structure part that carries NBT or client data has been placed.
        default void entity(int x, int y, int z, WorldStructures.Part part) {}
    }

    /// Builds the layout into blocks: columns, sea or walls, spires, pedestals, then the
    /// theme's decorations in order.
    public static void raise(Layout layout, WorldTheme theme, Placer placer) {
        Work w = new Work(layout, theme, placer);
        boolean territory = theme.form() == WorldTheme.Form.BRIDGES;
        for (int z = layout.minZ; z < layout.minZ + layout.d; z++)
            for (int x = layout.minX; x < layout.minX + layout.w; x++)
                if (w.land(x, z) && (!territory || w.is(x, z, 8)))
                    column(w, x, z);
        if (territory) sea(w);
        if (theme.form() == WorldTheme.Form.CAVERN) walls(w);
        for (int k = 0; k < layout.spires.size(); k++) spire(w, layout.spires.get(k), k);
        for (Site s : layout.sites) pedestal(w, s);

        // Clauses run in list order after the pedestals, and k salts each one, so reordering the
        // theme's list moves where its blocks land.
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
                // A farmland top takes precedence over the chosen-ground check.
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
        if (d.perCells() > 0)
            return Mth.clamp(w.l.landCells / d.perCells(), 1, d.count() > 0 ? d.count() : 64);
        return d.count();
    }

    /// Stamps up to the clause's count of a structure: the first pass takes only sites
    /// that pass the strict checks, the second any site that fits.
    private static void structures(Work w, WorldDef.Decoration d, int k) {
        WorldStructures.Structure s = w.placer.structure(d.id());
        if (s == null || s.parts().isEmpty()) return;
        // At least one structure is tried even when the clause's count is 0.
        int quota = Math.max(1, count(w, d));
        boolean bricks = floor(s);
        // The second pass runs only while quota remains, and it may take cells the strict pass
        // rejected.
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
        for (WorldStructures.Part p : s.parts()) if (p.pos().getY() == 0 && p.state().isSolid()) mass++;
        // For example, a 3x3 footprint needs 6 solid parts at y 0.
        return mass * 3 >= s.sizeX() * s.sizeZ() * 2;
    }

    /// The base level for a structure at (x, z), or {@link Integer#MIN_VALUE} if its
    /// footprint is not open, too close to the edge, decked or more than 2 blocks uneven.
    /// The patient pass also wants land near the edge and room above taller structures.
    private static int site(Work w, WorldStructures.Structure s, int x, int z, boolean patient) {
        if (patient && (!w.land(x, z) || w.dist(x, z) > 10.0f)) return Integer.MIN_VALUE;
        int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
        for (int v = 0; v < s.sizeZ(); v++) for (int u = 0; u < s.sizeX(); u++) {
            int xx = x + u, zz = z + v;
            if (!w.open(xx, zz) || w.dist(xx, zz) < 1.6f || w.is(xx, zz, 8)) return Integer.MIN_VALUE;
            lo = Math.min(lo, w.level(xx, zz));
            hi = Math.max(hi, w.level(xx, zz));
            // The loop stops early once the footprint spreads over more than 2 levels.
            if (hi - lo > 2) return Integer.MIN_VALUE;
        }
        if (patient && s.sizeY() > 2) for (int v = 0; v < s.sizeZ(); v++) for (int u = 0; u < s.sizeX(); u++)
            if (w.is(x + u, z + v, 32) || !w.rise(x + u, z + v, hi + s.sizeY())) return Integer.MIN_VALUE;
        // The base is the highest ground, so stamp() only ever fills upward.
        return hi;
    }

    /// Raises the footprint to the base level, keeping each cell's surface block on top,
    /// then places the structure's parts on it (or one above it when it has no floor).
    private static void stamp(Work w, WorldStructures.Structure s, int x, int z, int base, boolean bricks) {
        for (int v = 0; v < s.sizeZ(); v++) for (int u = 0; u < s.sizeX(); u++) {
            int xx = x + u, zz = z + v, g = w.level(xx, zz);
            BlockState skin = w.get(xx, g, zz);
            // Cells already at the base get no fill, only their surface block rewritten.
            for (int y = g; y < base; y++) w.set(xx, y, zz, w.t.under);
            w.set(xx, base, zz, skin);
            w.use(xx, zz, 0);
        }
        // A structure with a floor replaces the surface layer, and one without sits on top of it.
        int top = bricks ? base : base + 1;
        for (WorldStructures.Part piece : s.parts()) {
            int px = x + piece.pos().getX(), py = top + piece.pos().getY(), pz = z + piece.pos().getZ();
            w.set(px, py, pz, piece.state());
            if (piece.nbt() != null || piece.client() != null) w.placer.entity(px, py, pz, piece);
        }
    }

    /// Trees of the clause's log and leaves on shuffled cells that have room, with a
    /// hashed height in the clause's range.
    private static void trees(Work w, WorldDef.Decoration d, int k) {
        int salt = 1000 + k * 16;
        Block log = WorldDefs.state(d.log()).getBlock(), leaves = WorldDefs.state(d.leaves()).getBlock();
        int lo = Math.min(d.height().get(0), d.height().get(1));
        int hi = Math.max(d.height().get(0), d.height().get(1));
        int quota = count(w, d);
        for (int i : w.shuffled(salt)) {
            if (quota <= 0) break;
            int x = w.x(i), z = w.z(i);
            if (w.tall(x, z, 3.6f) && w.h(x, z, salt + 1) < d.chance()) {
                // Height spans lo..hi inclusive: with 4..6, a hash of 0.9 gives 6. Placement and
                // height use different salts, so they don't correlate.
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
            w.use(x, z, 1);
            quota--;
        }
    }

    /// Weighted blocks set on top of free land cells, optionally only on a given ground
    /// block; two-tall blocks get both halves when there is room.
    private static void cover(Work w, WorldDef.Decoration d, int k) {
        int salt = 1000 + k * 16;
        Block requires = d.on().isEmpty() ? null : WorldDefs.state(d.on()).getBlock();
        BlockState[] blocks = d.blocks().stream().map(e -> WorldDefs.state(e.block())).toArray(BlockState[]::new);
        int total = d.blocks().stream().mapToInt(WorldDef.Weighted::weight).sum();
        for (int z = w.l.minZ; z < w.l.minZ + w.l.d; z++)
            for (int x = w.l.minX; x < w.l.minX + w.l.w; x++) {
                if (!w.land(x, z) || w.is(x, z, 16) || !w.small(x, z)) continue;
                if (w.h(x, z, salt) >= d.chance()) continue;
                int y = w.level(x, z);
                if ((requires == null || w.get(x, y, z).is(requires)) && w.get(x, y + 1, z).isAir()) {
                    // A roll in [0, total) walks the weights, and the last block takes any
                    // remainder. With weights 3 and 1, a roll of 3 gives the second block.
                    int roll = (int) (w.h(x, z, salt + 1) * total);
                    int idx = 0;
                    while (idx < blocks.length - 1 && roll >= d.blocks().get(idx).weight()) { roll -= d.blocks().get(idx).weight(); idx++; }
                    BlockState bottom = blocks[idx];
                    if (bottom.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
                        // A two-tall block is skipped unless the cell two above is also air.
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
        // Failure outranks accept, which outranks optional.
        return q.fail().isPresent() ? 3 : q.accept() ? 2 : q.optional() ? 1 : 0;
    }

    private static void pedestal(Work w, Site s) {
        WorldTheme t = w.t;
        BlockState material = t.variant(s.kind);
        switch (s.design) {
            case 1 -> { w.set(s.x, 1, s.z, material != null ? material : t.goal); w.set(s.x, 2, s.z, t.cap); }
            case 2 -> { w.set(s.x, 1, s.z, material != null ? material : t.challenge); w.set(s.x, 2, s.z, t.post); w.set(s.x, 3, s.z, t.cap); }
            case 3 -> w.set(s.x, 1, s.z, t.pad);
            default -> { w.set(s.x, 1, s.z, material != null ? material : t.post); w.set(s.x, 2, s.z, t.cap); }
        }
    }
}
