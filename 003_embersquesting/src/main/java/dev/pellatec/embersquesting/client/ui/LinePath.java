package dev.pellatec.embersquesting.client.ui;

import dev.pellatec.embersquesting.quest.Route;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * A flattened polyline with cumulative arc lengths, sampled from a wire's Bezier control points.
 */
public final class LinePath {
    /** The shared "no handle" value; never written to. */
    private static final float[] ZERO = new float[2];

    private final float[] xs;
    private final float[] ys;
    /** {@code lengths[i]} is the distance from {@code (ax, ay)} to sample {@code i}. */
    private final float[] lengths;
    /** The bend a sample belongs to: the index insertion needs, not the sample index. */
    private final int[] owners;

    private LinePath(float[] xs, float[] ys, int[] owners) {
        this.xs = xs;
        this.ys = ys;
        this.owners = owners;
        // lengths[0] stays 0 because a new array starts zeroed; each later entry adds the chord to
        // the previous sample.
        this.lengths = new float[xs.length];
        for (int i = 1; i < xs.length; i++) {
            lengths[i] = lengths[i - 1] + (float) Math.hypot(xs[i] - xs[i - 1], ys[i] - ys[i - 1]);
        }
    }

    /**
     * The point on the wire nearest a query point.
     *
     * @param distance how far off the wire
     * @param index    the sampled segment that point lies on
     * @param x        the x of that point
     * @param y        the y of that point
     * @param along    distance from the wire's start to that point
     */
    public record Hit(float distance, int index, float x, float y, float along) {}

    /**
     * Samples the wire from {@code (ax, ay)} to {@code (bx, by)}, shaped by {@code points}.
     */
    public static LinePath of(
            float ax,
            float ay,
            float bx,
            float by,
            List<Route.Point> points,
            float ox,
            float oy,
            float grid) {
        // Anchors: the start, each bend, then the end.
        int anchors = points.size() + 2;
        float[] px = new float[anchors];
        float[] py = new float[anchors];
        float[][] in = new float[anchors][];
        float[][] out = new float[anchors][];
        px[0] = ax;
        py[0] = ay;
        px[anchors - 1] = bx;
        py[anchors - 1] = by;
        for (int i = 0; i < points.size(); i++) {
            Route.Point p = points.get(i);
            // Bends are in grid units relative to (ox, oy), while the endpoints are already in
            // pixels.
            px[i + 1] = ox + p.x() * grid;
            py[i + 1] = oy + p.y() * grid;
            in[i + 1] = p.in().orElse(null);
            out[i + 1] = p.out().orElse(null);
        }
        List<float[]> samples = new ArrayList<>();
        List<Integer> owner = new ArrayList<>();
        // The start is added once; every segment below adds only its far points, so shared anchors
        // are never repeated.
        samples.add(new float[] {ax, ay});
        for (int i = 0; i < anchors - 1; i++) {
            float x0 = px[i];
            float y0 = py[i];
            float x3 = px[i + 1];
            float y3 = py[i + 1];
            if (out[i] == null && in[i + 1] == null) {
                // No handles on either side: a straight chord.
                samples.add(new float[] {x3, y3});
                // Every sample after the first records its owning segment i, so owners has one
                // fewer entry than the samples and is indexed by segment.
                owner.add(i);
                continue;
            }
            // A missing handle on one side collapses that control point onto its anchor, giving a
            // curve that is still smooth.
            float[] o = out[i] == null ? ZERO : out[i];
            float[] n = in[i + 1] == null ? ZERO : in[i + 1];
            float x1 = x0 + o[0] * grid;
            float y1 = y0 + o[1] * grid;
            float x2 = x3 + n[0] * grid;
            float y2 = y3 + n[1] * grid;
            // Control-polygon length bounds the curve's; the step count only has to look smooth.
            int steps =
                    steps((float) (Math.hypot(x1 - x0, y1 - y0) + Math.hypot(x2 - x1, y2 - y1) + Math.hypot(
                            x3 - x2,
                            y3 - y2)));
            // Starts at s 1 because t 0 is the previous segment's last sample.
            for (int s = 1; s <= steps; s++) {
                float t = s / (float) steps;
                float u = 1 - t;
                float a = u * u * u;
                float b = 3 * u * u * t;
                float c = 3 * u * t * t;
                float d = t * t * t;
                samples.add(new float[] {a * x0 + b * x1 + c * x2 + d * x3, a * y0 + b * y1 + c * y2 + d * y3});
                owner.add(i);
            }
        }
        float[] xs = new float[samples.size()];
        float[] ys = new float[samples.size()];
        for (int i = 0; i < xs.length; i++) {
            xs[i] = samples.get(i)[0];
            ys[i] = samples.get(i)[1];
        }
        return new LinePath(xs, ys, owner.stream().mapToInt(Integer::intValue).toArray());
    }

    /**
     * How many facets approximate a curve of {@code length} units: one per 8 units, between 8
     * and 48.
     */
    static int steps(float length) {
        // For example, a length of 100 gives ceil(12.5) = 13 steps, while a length of 1000 is
        // capped at 48.
        return Math.max(8, Math.min(48, (int) Math.ceil(length / 8)));
    }

    /** Points on the sampled curve, endpoints included. */
    public int size() {
        return xs.length;
    }

    public float x(int i) {
        return xs[i];
    }

    public float y(int i) {
        return ys[i];
    }

    /** Distance from the wire's start to sample {@code i}. */
    public float at(int i) {
        return lengths[i];
    }

    public float length() {
        // A path always has at least the start and end samples, so the last entry is the total
        // length.
        return lengths[lengths.length - 1];
    }

    /** The samples flattened into x, y pairs. */
    public float[] points() {
        float[] flat = new float[xs.length * 2];
        for (int i = 0; i < xs.length; i++) {
            flat[i * 2] = xs[i];
            flat[i * 2 + 1] = ys[i];
        }
        return flat;
    }

    /** Index of the sampled segment that contains arc length {@code s}. */
    public int segment(float s) {
        int lo = 0;
        // hi is the last segment start, so the result can always be followed by i + 1.
        int hi = xs.length - 2;
        while (lo < hi) {
            // Rounds up so lo = mid always makes progress; this finds the last start at or before
            // s, and any s past the end clamps to the last segment.
            int mid = (lo + hi + 1) >>> 1;
            if (lengths[mid] <= s) lo = mid;
            else hi = mid - 1;
        }
        return Math.max(lo, 0);
    }

    /**
     * The wire's state at arc length {@code s}; {@code out} is {@code {x, y, tx, ty}}, where
     * {@code (tx, ty)} is the unit tangent.
     */
    public void sample(float s, float[] out) {
        int i = segment(s);
        float span = lengths[i + 1] - lengths[i];
        // Clamped, so an s outside the wire stays on the nearest segment, and a zero-length
        // segment gives t 0.
        float t = span <= 0 ? 0 : Math.min(Math.max((s - lengths[i]) / span, 0), 1);
        float dx = xs[i + 1] - xs[i];
        float dy = ys[i + 1] - ys[i];
        float len = (float) Math.hypot(dx, dy);
        out[0] = xs[i] + dx * t;
        out[1] = ys[i] + dy * t;
        // A zero-length segment falls back to the tangent (1, 0).
        out[2] = len == 0 ? 1 : dx / len;
        out[3] = len == 0 ? 0 : dy / len;
    }

    /** The nearest point on the sampled stroke, measured against each chord. */
    public Hit nearest(float x, float y) {
        Hit best = null;
        for (int i = 0; i < xs.length - 1; i++) {
            float dx = xs[i + 1] - xs[i];
            float dy = ys[i + 1] - ys[i];
            float len2 = dx * dx + dy * dy;
            float t = len2 == 0 ? 0 : Math.min(Math.max(((x - xs[i]) * dx + (y - ys[i]) * dy) / len2, 0), 1);
            float hx = xs[i] + dx * t;
            float hy = ys[i] + dy * t;
            float d = (float) Math.hypot(x - hx, y - hy);
            // Strict less-than keeps the earliest segment on ties.
            if (best == null || d < best.distance) {
                best = new Hit(d, i, hx, hy, lengths[i] + (lengths[i + 1] - lengths[i]) * t);
            }
        }
        return best;
    }

    /**
     * Arc length where the wire, walking from one endpoint, first leaves the square of half-size
     * {@code half} centered on {@code (cx, cy)}; {@code 0} or {@link #length()} if the whole wire
     * is inside.
     *
     * <p>Walks the samples to the first one outside the square, then bisects that segment.
     */
    public float exit(float cx, float cy, float half, boolean fromEnd) {
        int n = xs.length;
        for (int k = 0; k < n - 1; k++) {
            int a = fromEnd ? n - 1 - k : k;
            // Walking from the end moves backward, so b is the next sample inward along the walk
            // and a is the one before it.
            int b = fromEnd ? a - 1 : a + 1;
            // The first anchor is never tested; the walk assumes it starts inside.
            if (inside(xs[b], ys[b], cx, cy, half)) continue;
            float lo = 0;
            float hi = 1;
            // Fixed count: unlike a tolerance it cannot spin when the predicate disagrees with
            // itself an ulp apart.
            for (int it = 0; it < 20; it++) {
                float mid = (lo + hi) / 2;
                if (inside(xs[a] + (xs[b] - xs[a]) * mid, ys[a] + (ys[b] - ys[a]) * mid, cx, cy, half)) lo = mid;
                else hi = mid;
            }
            // lo is the last fraction found inside, so the result stays on the inside of the
            // border.
            return lengths[a] + (lengths[b] - lengths[a]) * lo;
        }
        // No sample left the square, so the far endpoint's arc length is returned.
        return fromEnd ? 0 : length();
    }

    /** Strict: a sample exactly on the border counts as outside. */
    private static boolean inside(float x, float y, float cx, float cy, float half) {
        return Math.abs(x - cx) < half && Math.abs(y - cy) < half;
    }

    /** The index in the points list where a bend on sampled {@code segment} is inserted. */
    public int insertIndex(int segment) {
        return owners[segment];
    }

    /**
     * The points list with a bend for {@code (x, y)} added at {@code index}, control handles
     * included so the wire keeps its shape.
     */
    public static List<Route.Point> insert(
            List<Route.Point> points,
            int index,
            float x,
            float y,
            float ax,
            float ay,
            float bx,
            float by) {
        // Index 0 uses the wire start as its neighbour, and index size uses the wire end.
        float px = index == 0 ? ax : points.get(index - 1).x();
        float py = index == 0 ? ay : points.get(index - 1).y();
        float nx = index == points.size() ? bx : points.get(index).x();
        float ny = index == points.size() ? by : points.get(index).y();
        float dx = nx - px;
        float dy = ny - py;
        float span = (float) Math.hypot(dx, dy);
        List<Route.Point> next = new ArrayList<>(points);
        // Coincident neighbours leave no direction for handles, so a plain bend is added.
        if (span == 0) {
            next.add(index, new Route.Point(x, y));
            return next;
        }
        // Handles run along the span, a quarter of the shorter distance to a neighbour long but
        // at least half a unit.
        float reach = Math.max(0.5f, (float) Math.min(Math.hypot(x - px, y - py), Math.hypot(nx - x, ny - y)) / 4)
                / span;
        next.add(index, new Route.Point(
                x,
                y,
                Optional.of(new float[] {-dx * reach, -dy * reach}),
                Optional.of(new float[] {dx * reach, dy * reach})));
        return next;
    }
}
