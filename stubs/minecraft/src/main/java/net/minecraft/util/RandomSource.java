// Stand-in for Minecraft's RandomSource: a seeded random number source.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() {
        // Minecraft seeds a new source from a unique-seed generator. This stub seeds it from
        // System.nanoTime().
        return create(System.nanoTime());
    }

    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override
            public void setSeed(long seed) {
                random.setSeed(seed);
            }

            @Override
            public int nextInt(int bound) {
                return random.nextInt(bound);
            }

            @Override
            public boolean nextBoolean() {
                return random.nextBoolean();
            }

            @Override
            public float nextFloat() {
                return random.nextFloat();
            }

            @Override
            public double nextDouble() {
                return random.nextDouble();
            }

            @Override
            public double nextGaussian() {
                return random.nextGaussian();
            }
        };
    }

    void setSeed(long seed);

    int nextInt(int bound);

    /** A value around center, spread either way with a triangular distribution. */
    default double triangle(double center, double spread) {
        return center + spread * (nextDouble() - nextDouble());
    }

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();

    double nextGaussian();
}
