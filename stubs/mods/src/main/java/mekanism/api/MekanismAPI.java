// Stand-in for Mekanism's MekanismAPI: only the chemical registry.
package mekanism.api;

import mekanism.api.chemical.Chemical;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class MekanismAPI {
    public static final Registry<Chemical> CHEMICAL_REGISTRY =
            new MappedRegistry<>(ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("mekanism", "chemical")));

    private MekanismAPI() {
    }
}
