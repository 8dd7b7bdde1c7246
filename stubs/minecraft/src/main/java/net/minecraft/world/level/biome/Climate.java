// Stand-in for Minecraft's Climate.
package net.minecraft.world.level.biome;

public final class Climate {
    private Climate() {}

    /** Samples climate noise; there is none here. */
    public static final class Sampler {}
}
