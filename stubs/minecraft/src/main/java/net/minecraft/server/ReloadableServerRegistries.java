// Stand-in for Minecraft's ReloadableServerRegistries: loot tables and predicates, empty here.
package net.minecraft.server;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;

import java.util.List;

public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {}

    public static class Holder {
        private final RegistryAccess.Frozen lookup = new RegistryAccess.ImmutableRegistryAccess(List.of(
                new MappedRegistry<>(Registries.LOOT_TABLE), new MappedRegistry<>(Registries.PREDICATE))).freeze();

        public RegistryAccess.Frozen lookup() { return lookup; }
    }
}
