// Stand-in for FML's FMLEnvironment: the launch the host stands for.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    private FMLEnvironment() {}

    // The host is a single-player client, launched as a user's game would be.
    public static Dist getDist() {
        return Dist.CLIENT;
    }

    public static boolean isProduction() {
        // Fixed, unlike FML's detection.
        return true;
    }
}
