// Stand-in for NeoForge's FluidResource: a fluid; this stand-in carries no components on fluids.
package net.neoforged.neoforge.transfer.fluid;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.transfer.resource.Resource;

public record FluidResource(Fluid fluid) implements Resource {
    public static final FluidResource EMPTY = new FluidResource(Fluids.EMPTY);

    public static FluidResource of(Fluid fluid) {
        return fluid == Fluids.EMPTY ? EMPTY : new FluidResource(fluid);
    }

    public Fluid getFluid() {
        return fluid;
    }

    @Override
    public boolean isEmpty() {
        return fluid == Fluids.EMPTY;
    }

    public boolean isComponentsPatchEmpty() {
        return true;
    }
}
