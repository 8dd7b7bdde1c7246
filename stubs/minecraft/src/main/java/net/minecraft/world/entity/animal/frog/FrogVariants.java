// Stand-in for Minecraft's FrogVariants: the vanilla frog variant keys.
package net.minecraft.world.entity.animal.frog;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class FrogVariants {
    public static final ResourceKey<FrogVariant> TEMPERATE = key("temperate"), WARM = key("warm"), COLD = key("cold");

    private FrogVariants() {}

    private static ResourceKey<FrogVariant> key(String name) {
        return ResourceKey.create(Registries.FROG_VARIANT, Identifier.withDefaultNamespace(name));
    }
}
