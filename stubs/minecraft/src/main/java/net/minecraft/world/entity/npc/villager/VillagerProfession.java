// Stand-in for Minecraft's VillagerProfession: its name, and the vanilla professions, registered at bootstrap.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public record VillagerProfession(Component name, java.util.function.Predicate<net.minecraft.core.Holder<net.minecraft.world.entity.ai.village.poi.PoiType>> heldJobSite) {
    public static final ResourceKey<VillagerProfession> NONE = key("none"), ARMORER = key("armorer"),
            BUTCHER = key("butcher"), CARTOGRAPHER = key("cartographer"), CLERIC = key("cleric"),
            FARMER = key("farmer"), FISHERMAN = key("fisherman"), FLETCHER = key("fletcher"),
            LEATHERWORKER = key("leatherworker"), LIBRARIAN = key("librarian"), MASON = key("mason"),
            SHEPHERD = key("shepherd"), TOOLSMITH = key("toolsmith"), WEAPONSMITH = key("weaponsmith");

    static {
        // The game registers the vanilla professions at bootstrap.
        for (ResourceKey<VillagerProfession> key : java.util.List.of(NONE, ARMORER, BUTCHER, CARTOGRAPHER, CLERIC, FARMER, FISHERMAN,
                FLETCHER, LEATHERWORKER, LIBRARIAN, MASON, SHEPHERD, TOOLSMITH, WEAPONSMITH)) {
            // No profession here accepts any job site, while the game's working professions each
            // match their own.
            net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.VILLAGER_PROFESSION, key,
                    new VillagerProfession(Component.translatable("entity.minecraft.villager." + key.identifier().getPath()), poi -> false));
        }
    }

    private static ResourceKey<VillagerProfession> key(String name) {
        return ResourceKey.create(Registries.VILLAGER_PROFESSION, Identifier.withDefaultNamespace(name));
    }
}
