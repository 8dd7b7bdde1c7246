// Stand-in for Minecraft's CatVariants: the vanilla cat variant keys.
package net.minecraft.world.entity.animal.feline;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class CatVariants {
    public static final ResourceKey<CatVariant> TABBY = key("tabby"), BLACK = key("black"), RED = key("red"),
            SIAMESE = key("siamese"), BRITISH_SHORTHAIR = key("british_shorthair"), CALICO = key("calico"),
            PERSIAN = key("persian"), RAGDOLL = key("ragdoll"), WHITE = key("white"), JELLIE = key("jellie"),
            ALL_BLACK = key("all_black");

    private CatVariants() {}

    private static ResourceKey<CatVariant> key(String name) {
        return ResourceKey.create(Registries.CAT_VARIANT, Identifier.withDefaultNamespace(name));
    }
}
