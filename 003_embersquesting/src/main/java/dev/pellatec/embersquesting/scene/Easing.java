/*
 * Maps each named easing curve to eased progress for a clamped input and serializes it by
 * lowercase name. apply switches on the constant. Nine constants use closed-form formulas, and the
 * rest pass their stored control values to Curves.bezierEase. bounce is the shared piecewise curve
 * behind the three bounce variants.
 */
package dev.pellatec.embersquesting.scene;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.util.Mth;
import net.minecraft.util.StringRepresentable;

/**
 * Keyframe easing curves.
 *
 * <p>Every easing carries the four control values of a cubic-bezier, in the CSS
 * {@code (x1,y1,x2,y2)} convention. Most are evaluated from those values; linear,
 * step, smoothstep, elastic and bounce curves use their own formulas.
 *
 * <p>Serializes as a bare lowercase name.
 */
public enum Easing implements StringRepresentable {
    /**
     * The control values on LINEAR, STEP, SMOOTHSTEP and the elastic and bounce constants are
     * stored and public but never read by apply.
     */
    LINEAR(0.0F, 0.0F, 1.0F, 1.0F),
    /** Holds the start until the end, then snaps. */
    STEP(0.0F, 0.0F, 1.0F, 1.0F),
    /** The Hermite smoothstep polynomial. */
    SMOOTHSTEP(0.5F, 0.0F, 0.5F, 1.0F),
    EASE(0.25F, 0.1F, 0.25F, 1.0F),
    EASE_IN(0.42F, 0.0F, 1.0F, 1.0F),
    EASE_OUT(0.0F, 0.0F, 0.58F, 1.0F),
    EASE_IN_OUT(0.42F, 0.0F, 0.58F, 1.0F),
    EASE_IN_SINE(0.12F, 0.0F, 0.39F, 0.0F),
    EASE_OUT_SINE(0.61F, 1.0F, 0.88F, 1.0F),
    EASE_IN_OUT_SINE(0.37F, 0.0F, 0.63F, 1.0F),
    EASE_IN_QUAD(0.11F, 0.0F, 0.5F, 0.0F),
    EASE_OUT_QUAD(0.5F, 1.0F, 0.89F, 1.0F),
    EASE_IN_OUT_QUAD(0.45F, 0.0F, 0.55F, 1.0F),
    EASE_IN_CUBIC(0.32F, 0.0F, 0.67F, 0.0F),
    EASE_OUT_CUBIC(0.33F, 1.0F, 0.68F, 1.0F),
    EASE_IN_OUT_CUBIC(0.65F, 0.0F, 0.35F, 1.0F),
    EASE_IN_QUART(0.5F, 0.0F, 0.75F, 0.0F),
    EASE_OUT_QUART(0.25F, 1.0F, 0.5F, 1.0F),
    EASE_IN_OUT_QUART(0.76F, 0.0F, 0.24F, 1.0F),
    EASE_IN_QUINT(0.64F, 0.0F, 0.78F, 0.0F),
    EASE_OUT_QUINT(0.22F, 1.0F, 0.36F, 1.0F),
    EASE_IN_OUT_QUINT(0.83F, 0.0F, 0.17F, 1.0F),
    EASE_IN_EXPO(0.7F, 0.0F, 0.84F, 0.0F),
    EASE_OUT_EXPO(0.16F, 1.0F, 0.3F, 1.0F),
    EASE_IN_OUT_EXPO(0.87F, 0.0F, 0.13F, 1.0F),
    EASE_IN_CIRC(0.55F, 0.0F, 1.0F, 0.45F),
    EASE_OUT_CIRC(0.0F, 0.55F, 0.45F, 1.0F),
    EASE_IN_OUT_CIRC(0.85F, 0.0F, 0.15F, 1.0F),
    EASE_IN_BACK(0.36F, 0.0F, 0.66F, -0.56F),
    EASE_OUT_BACK(0.34F, 1.56F, 0.64F, 1.0F),
    EASE_IN_OUT_BACK(0.68F, -0.6F, 0.32F, 1.6F),
    EASE_IN_ELASTIC(0.5F, 0.0F, 0.75F, 0.0F),
    EASE_OUT_ELASTIC(0.25F, 1.0F, 0.5F, 1.0F),
    EASE_IN_OUT_ELASTIC(0.76F, 0.0F, 0.24F, 1.0F),
    EASE_IN_BOUNCE(0.5F, 0.0F, 0.75F, 0.0F),
    EASE_OUT_BOUNCE(0.25F, 1.0F, 0.5F, 1.0F),
    EASE_IN_OUT_BOUNCE(0.76F, 0.0F, 0.24F, 1.0F);

    /**
     * Decodes the names produced by getSerializedName, such as "ease_in_out".
     */
    public static final Codec<Easing> CODEC = StringRepresentable.fromEnum(Easing::values);

    /** Angular factor of the elastic oscillation (2 * pi / 3). */
    private static final float ELASTIC = 2.0943952F;
    /** Angular factor of the in-out elastic oscillation (2 * pi / 4.5). */
    private static final float ELASTIC_IN_OUT = 1.3962635F;

    /** Control points in the CSS cubic-bezier convention. */
    public final float x1;
    public final float y1;
    public final float x2;
    public final float y2;

    Easing(float x1, float y1, float x2, float y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    /** Eased progress for linear {@code t}, clamped to {@code [0, 1]} first. */
    public float apply(float t) {
        // Clamping first means every branch sees t in [0, 1], so STEP snaps only at exactly 1.
        t = Mth.clamp(t, 0.0F, 1.0F);
        return switch (this) {
            case LINEAR -> t;
            case STEP -> t >= 1.0F ? 1.0F : 0.0F;
            // Example: t = 0.25 gives 0.0625 * 2.5 = 0.15625.
            case SMOOTHSTEP -> t * t * (3.0F - 2.0F * t);
            // The endpoint guard returns 0 and 1 exactly; without it, t = 0 would give about
            // -0.000488 (2^-10 times sin(-22.51), which is 0.5, negated).
            case EASE_IN_ELASTIC -> t <= 0.0F || t >= 1.0F ? t
                : (float) -(Math.pow(2.0, 10.0F * t - 10.0F) * Math.sin((t * 10.0F - 10.75) * ELASTIC));
            case EASE_OUT_ELASTIC -> t <= 0.0F || t >= 1.0F ? t
                : (float) (Math.pow(2.0, -10.0F * t) * Math.sin((t * 10.0F - 0.75) * ELASTIC) + 1.0);
            case EASE_IN_OUT_ELASTIC -> t <= 0.0F || t >= 1.0F ? t
                : t < 0.5F
                ? (float) (-(Math.pow(2.0, 20.0F * t - 10.0F) * Math.sin((20.0F * t - 11.125) * ELASTIC_IN_OUT)) / 2.0)
                : (float) (Math.pow(2.0, -20.0F * t + 10.0F) * Math.sin((20.0F * t - 11.125) * ELASTIC_IN_OUT) / 2.0 + 1.0);
            // Mirrors bounce in time and value, so t = 0 gives 1 - bounce(1) = 0.
            case EASE_IN_BOUNCE -> 1.0F - bounce(1.0F - t);
            case EASE_OUT_BOUNCE -> bounce(t);
            // Each half runs bounce over a doubled input and halves the result; t = 0.25 gives (1
            // - bounce(0.5)) / 2 = (1 - 0.765625) / 2 = 0.1171875.
            case EASE_IN_OUT_BOUNCE -> t < 0.5F
                ? (1.0F - bounce(1.0F - 2.0F * t)) / 2.0F
                : (1.0F + bounce(2.0F * t - 1.0F)) / 2.0F;
            // All remaining constants use their stored control values here, including the back
            // curves whose y values leave [0, 1].
            default -> Curves.bezierEase(t, x1, y1, x2, y2);
        };
    }

    /**
     * Four parabolic pieces split at 1/d, 2/d and 2.5/d; each shifts t to its piece's vertex and
     * adds that piece's offset. The pieces meet: at t = 1/d the first gives 1.0, and the second
     * gives 7.5625 * 0.1818^2 + 0.75 = 1.0.
     */
    private static float bounce(float t) {
        final float n = 7.5625F;
        final float d = 2.75F;

        if (t < 1.0F / d) {
            return n * t * t;
        } else if (t < 2.0F / d) {
            t -= 1.5F / d;

            return n * t * t + 0.75F;
        } else if (t < 2.5F / d) {
            t -= 2.25F / d;

            return n * t * t + 0.9375F;
        }

        // For t = 1 the shift leaves 0.04545, giving 7.5625 * 0.002066 + 0.984375 = 0.015625 +
        // 0.984375 = 1.0.
        t -= 2.625F / d;

        return n * t * t + 0.984375F;
    }

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
