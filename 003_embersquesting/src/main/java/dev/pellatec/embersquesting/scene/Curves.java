package dev.pellatec.embersquesting.scene;

import org.joml.Vector3f;

/** The curve maths behind easing and key paths: CSS-style bezier easing, lines, Catmull-Rom and cubic beziers. */
final class Curves {

    /** Below this a knot gap counts as zero, so coincident keys never divide by zero. */
    private static final float TINY = 1.0E-4F;

    private Curves() {
    }

    /**
     * The CSS {@code cubic-bezier(x1, y1, x2, y2)} timing curve at progress {@code x}: the curve
     * runs from (0, 0) to (1, 1), so the parameter whose x matches is found first and its y
     * returned.
     */
    static float bezierEase(float x, float x1, float y1, float x2, float y2) {
        // Progress at or past the ends is returned unchanged, so the solver only sees x strictly
        // inside (0, 1).
        if (x <= 0.0F || x >= 1.0F) {
            return x;
        }
        // Newton steps from s = x converge in a few rounds on usual curves; where the slope is
        // too flat they stop and bisection finishes, which always works since x rises from 0 to 1
        // for control x values in [0, 1].
        float s = x;
        // At most eight Newton rounds; each step is clamped, so s stays in [0, 1].
        for (int i = 0; i < 8; i++) {
            float error = cubic(s, x1, x2) - x;
            if (Math.abs(error) < 1.0E-6F) {
                return cubic(s, y1, y2);
            }
            float slope = slope(s, x1, x2);
            if (Math.abs(slope) < 1.0E-6F) {
                break;
            }
            s = Math.clamp(s - error / slope, 0.0F, 1.0F);
        }
        float lo = 0.0F;
        float hi = 1.0F;
        // The first probe is x itself; every later one halves [lo, hi].
        s = x;
        // Forty halvings would reach about 1e-12, but float spacing near 0.5 is about 6e-8, so the
        // 1e-7 stop usually ends it after some twenty-four rounds.
        for (int i = 0; i < 40 && hi - lo > 1.0E-7F; i++) {
            if (cubic(s, x1, x2) < x) {
                lo = s;
            } else {
                hi = s;
            }
            s = (lo + hi) * 0.5F;
        }
        return cubic(s, y1, y2);
    }

    /** One axis of a bezier from 0 to 1 with inner controls a and b. */
    private static float cubic(float s, float a, float b) {
        float u = 1.0F - s;
        // With a = b = 0.5 at s = 0.5: 0.1875 + 0.1875 + 0.125 = 0.5, the straight diagonal.
        return 3.0F * u * u * s * a + 3.0F * u * s * s * b + s * s * s;
    }

    /**
     * The derivative of cubic in s, which the Newton step divides by.
     */
    private static float slope(float s, float a, float b) {
        float u = 1.0F - s;
        return 3.0F * u * u * a + 6.0F * u * s * (b - a) + 3.0F * s * s * (1.0F - b);
    }

    /** The straight line from p1 to p2; t outside [0, 1] runs on past the ends. */
    static Vector3f line(float t, Vector3f p1, Vector3f p2, Vector3f dest) {
        return p1.lerp(p2, t, dest);
    }

    /**
     * The Catmull-Rom segment p1 to p2 with neighbours p0 and p3. Knots sit chord length to the
     * power {@code alpha} apart: 0 uniform, 0.5 centripetal, 1 chordal.
     */
    static Vector3f catmull(float t, Vector3f p0, Vector3f p1, Vector3f p2, Vector3f p3, float alpha, Vector3f dest) {
        float d01 = knot(p0, p1, alpha);
        float d12 = knot(p1, p2, alpha);
        float d23 = knot(p2, p3, alpha);
        // Tangents of the non-uniform spline at p1 and p2, scaled to the p1-p2 knot span so the
        // segment can be drawn as a Hermite curve over t in [0, 1].
        float[] m1 = new float[3];
        float[] m2 = new float[3];
        for (int k = 0; k < 3; k++) {
            float a = p0.get(k);
            float b = p1.get(k);
            float c = p2.get(k);
            float d = p3.get(k);
            // With alpha 0 every knot is 1 and m1 reduces to the uniform tangent (c - a) / 2.
            m1[k] = ((b - a) / d01 - (c - a) / (d01 + d12) + (c - b) / d12) * d12;
            m2[k] = ((c - b) / d12 - (d - b) / (d12 + d23) + (d - c) / d23) * d12;
        }
        float t2 = t * t;
        float t3 = t2 * t;
        // Hermite basis: at t = 0 only h00 is non-zero, giving p1, and at t = 1 only h01 is,
        // giving p2.
        float h00 = 2.0F * t3 - 3.0F * t2 + 1.0F;
        float h10 = t3 - 2.0F * t2 + t;
        float h01 = -2.0F * t3 + 3.0F * t2;
        float h11 = t3 - t2;
        return dest.set(
                h00 * p1.x + h10 * m1[0] + h01 * p2.x + h11 * m2[0],
                h00 * p1.y + h10 * m1[1] + h01 * p2.y + h11 * m2[1],
                h00 * p1.z + h10 * m1[2] + h01 * p2.z + h11 * m2[2]);
    }

    private static float knot(Vector3f a, Vector3f b, float alpha) {
        // Math.pow(0, 0) is 1, so with alpha 0 coincident keys give 1 before the floor applies.
        return Math.max(TINY, (float) Math.pow(a.distance(b), alpha));
    }

    /** The cubic bezier from p1 to p2 with handles c1 (out of p1) and c2 (into p2). */
    static Vector3f bezier(float t, Vector3f p1, Vector3f c1, Vector3f c2, Vector3f p2, Vector3f dest) {
        float u = 1.0F - t;
        // Bernstein weights; they sum to 1, and at t = 0.5 they are 1/8, 3/8, 3/8 and 1/8.
        float a = u * u * u;
        float b = 3.0F * u * u * t;
        float c = 3.0F * u * t * t;
        float d = t * t * t;
        return dest.set(
                a * p1.x + b * c1.x + c * c2.x + d * p2.x,
                a * p1.y + b * c1.y + c * c2.y + d * p2.y,
                a * p1.z + b * c1.z + c * c2.z + d * p2.z);
    }
}
