package dev.pellatec.embersquesting.scene;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * How a segment between two keys moves along its path. Time easing is a
 * separate {@link Ease} curve applied to the progress.
 *
 * <p>Serializes as a bare lowercase name.
 */
public enum Interp implements StringRepresentable {
    /** Straight-line progress. */
    LINEAR,
    /** Straight-line progress through the classic cosine in-out eased progress
     * {@code (1 - cos(pi * t)) / 2}. */
    COSINE,
    /** Holds the segment's start until {@code t >= 1}, then snaps to the end. */
    STEP,
    /** Centripetal Catmull-Rom spline (alpha 0.5). */
    CATMULL,
    /** Uniform Catmull-Rom spline (alpha 0). */
    CATMULL_UNIFORM,
    /** Chordal Catmull-Rom spline (alpha 1). */
    CATMULL_CHORDAL,
    /**
     * Cubic bezier. Missing handles default to a sixth of the neighbor chord
     * away from the keys.
     */
    BEZIER;

    /**
     * Decodes the lowercase names from getSerializedName.
     */
    public static final Codec<Interp> CODEC = StringRepresentable.fromEnum(Interp::values);

    /**
     * Evaluate this mode at progress {@code t} for the segment {@code p1 -> p2},
     * with {@code p0}/{@code p3} the neighboring keys. The {@code in}/{@code out}
     * handles are only used by {@link #BEZIER}; null handles fall back to
     * automatic ones. The result lands in {@code dest}.
     */
    public Vector3f eval(float t, Vector3f p0, Vector3f p1, Vector3f p2, Vector3f p3, @Nullable Vector3f in, @Nullable Vector3f out, Vector3f dest) {
        return switch (this) {
            case LINEAR -> Curves.line(t, p1, p2, dest);
            // t=0.25 gives (1 - cos(pi/4)) / 2, about 0.146, and t=0.5 gives 0.5. A t outside [0,
            // 1] passes through unchanged.
            case COSINE -> Curves.line(t < 0.0F || t > 1.0F ? t : (1.0F - (float) Math.cos(Math.PI * t)) * 0.5F, p1, p2, dest);
            // Copies the key into dest. The end is only reached at t >= 1.
            case STEP -> dest.set(t >= 1.0F ? p2 : p1);
            // The last argument is the Catmull-Rom alpha.
            case CATMULL -> Curves.catmull(t, p0, p1, p2, p3, 0.5F, dest);
            case CATMULL_UNIFORM -> Curves.catmull(t, p0, p1, p2, p3, 0.0F, dest);
            case CATMULL_CHORDAL -> Curves.catmull(t, p0, p1, p2, p3, 1.0F, dest);
            // Automatic handles are p1 + (p2 - p0) / 6 and p2 - (p3 - p1) / 6. These follow the
            // uniform Catmull-Rom tangents. New vectors keep p0..p3 unmodified.
            case BEZIER -> Curves.bezier(t, p1,
                in != null ? in : new Vector3f(p2).sub(p0).div(6.0F).add(p1),
                out != null ? out : new Vector3f(p1).sub(p3).div(6.0F).add(p2),
                p2,
                dest);
        };
    }

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
