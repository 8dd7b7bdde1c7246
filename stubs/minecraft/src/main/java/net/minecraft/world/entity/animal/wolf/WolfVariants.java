// Stand-in for Minecraft's WolfVariants: the vanilla wolf variant keys.
package net.minecraft.world.entity.animal.wolf;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class WolfVariants {
    public static final ResourceKey<WolfVariant> PALE = key("pale"), SPOTTED = key("spotted"), SNOWY = key("snowy"),
            BLACK = key("black"), ASHEN = key("ashen"), RUSTY = key("rusty"), WOODS = key("woods"),
            CHESTNUT = key("chestnut"), STRIPED = key("striped");

    private WolfVariants() {}

    private static ResourceKey<WolfVariant> key(String name) {
        return ResourceKey.create(Registries.WOLF_VARIANT, Identifier.withDefaultNamespace(name));
    }
}
