package dev.pellatec.embersquesting.scene;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;

import java.util.List;
import java.util.Optional;

import net.minecraft.util.Mth;

/**
 * How a segment eases between its two keys: either a named {@link Easing} preset
 * or a custom cubic-bezier (four control values in the CSS {@code (x1,y1,x2,y2)}
 * convention).
 *
 * <p>Serializes as a bare preset name, or a {@code [x1,y1,x2,y2]} array.
 */
public record Ease(Optional<Easing> preset, float x1, float y1, float x2, float y2) {

    /**
     * Tries a preset name first, then a list of exactly four floats. Encoding writes a preset back
     * as its name and anything else as the array.
     */
    public static final Codec<Ease> CODEC = Codec.either(Easing.CODEC, Codec.FLOAT.listOf(4, 4))
        .xmap(
            either -> either.map(
                Ease::of,
                points -> bezier(points.get(0), points.get(1), points.get(2), points.get(3))),
            ease -> ease.preset()
                .<Either<Easing, List<Float>>>map(Either::left)
                .orElseGet(() -> Either.right(List.of(ease.x1, ease.y1, ease.x2, ease.y2))));

    public static final Ease LINEAR = of(Easing.LINEAR);
    public static final Ease EASE_IN_OUT = of(Easing.EASE_IN_OUT);

    public static Ease of(Easing preset) {
        // Copies the preset's control values so x1..y2 are filled for presets too.
        return new Ease(Optional.of(preset), preset.x1, preset.y1, preset.x2, preset.y2);
    }

    public static Ease bezier(float x1, float y1, float x2, float y2) {
        return new Ease(Optional.empty(), x1, y1, x2, y2);
    }

    /** True when this is a raw bezier rather than a named preset. */
    public boolean custom() {
        return preset.isEmpty();
    }

    /** Eased progress for linear {@code t}. */
    public float apply(float t) {
        // Clamped so a bezier is only sampled in [0, 1].
        float x = Mth.clamp(t, 0.0F, 1.0F);
        // Presets go through Easing.apply, so step, smoothstep, elastic and bounce use their own
        // formulas rather than their control values.
        return preset.isPresent()
            ? preset.get().apply(x)
            : Curves.bezierEase(x, x1, y1, x2, y2);
    }
}
