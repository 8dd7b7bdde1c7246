// Stand-in for LDLib2's Platform: only the members this mod calls.
package com.lowdragmc.lowdraglib2;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;

public final class Platform {
    private Platform() {
    }

    /** The registries of the world the client is in; before one is joined, the built-in ones. */
    public static RegistryAccess getFrozenRegistry() {
        var level = Minecraft.getInstance().level;
        return level != null ? level.registryAccess() : RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    }
}
