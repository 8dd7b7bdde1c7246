package dev.pellatec.embersquesting.quest;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;

/**
 * A double codec that reads decimals or integers and writes whole numbers as integers.
 */
public final class Decimals {
    /**
     * DOUBLE is tried first on read; on write a whole value such as 3.0 becomes 3, and 2.5 stays a
     * decimal.
     */
    public static final Codec<Double> CODEC = Codec.either(Codec.DOUBLE, Codec.INT)
            .xmap(
                    either -> either.map(value -> value, Integer::doubleValue),
                    value -> value == (int) (double) value ? Either.right((int) (double) value) : Either.left(value)
            );

    private Decimals() {
    }
}
