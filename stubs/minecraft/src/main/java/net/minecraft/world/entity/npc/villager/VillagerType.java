// Stand-in for Minecraft's VillagerType: the vanilla biome type keys.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class VillagerType {
    /**
     * Only three of the game's seven types are here.
     */
    public static final ResourceKey<VillagerType> PLAINS = key("plains"), TAIGA = key("taiga"), SAVANNA = key("savanna");

    private static ResourceKey<VillagerType> key(String name) {
        return ResourceKey.create(Registries.VILLAGER_TYPE, Identifier.withDefaultNamespace(name));
    }
}
