/*
 * Describes an optional lower and upper integer limit, and builds codecs that check those limits
 * against a fixed range.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

/** An integer range; either end may be left open. */
public record Bounds(Optional<Integer> min, Optional<Integer> max) {

    /**
     * Each given end must lie within floor to ceiling. When required is set, at least one end must
     * be present. min may equal max but not exceed it.
     */
    public static MapCodec<Bounds> codec(int floor, int ceiling, boolean required) {
        Codec<Integer> value = Codec.intRange(floor, ceiling);
        return RecordCodecBuilder.<Bounds>mapCodec(instance -> instance.group(
                value.optionalFieldOf("min").forGetter(Bounds::min),
                value.optionalFieldOf("max").forGetter(Bounds::max))
                .apply(instance, Bounds::new))
                .validate(bounds -> {
                    if (required && bounds.min.isEmpty() && bounds.max.isEmpty()) {
                        return DataResult.error(() -> "Needs min, max or both");
                    }
                    if (bounds.min.isPresent() && bounds.max.isPresent()
                            && bounds.min.get() > bounds.max.get()) {
                        return DataResult.error(() -> "min " + bounds.min.get() + " is above max " + bounds.max.get());
                    }
                    return DataResult.success(bounds);
                });
    }

    /**
     * Both ends are inclusive, and an absent end never fails. With min 3 and max 5, 5.0 passes
     * while 5.5 and 2.9 fail.
     */
    public boolean test(double given) {
        return (this.min.isEmpty() || given >= this.min.get())
                && (this.max.isEmpty() || given <= this.max.get());
    }
}
