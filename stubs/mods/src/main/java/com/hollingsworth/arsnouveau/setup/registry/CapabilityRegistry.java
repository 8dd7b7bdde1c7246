// Stand-in for Ars Nouveau's CapabilityRegistry: only the sided source capability.
package com.hollingsworth.arsnouveau.setup.registry;

import com.hollingsworth.arsnouveau.api.source.ISourceCap;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.capabilities.BlockCapability;

public final class CapabilityRegistry {
    public static final BlockCapability<ISourceCap, Direction> SOURCE_CAPABILITY =
            BlockCapability.createSided(Identifier.fromNamespaceAndPath("ars_nouveau", "source"), ISourceCap.class);

    private CapabilityRegistry() {
    }
}
