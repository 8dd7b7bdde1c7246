// Stand-in for Fabric API's FluidVariant: a fluid; this stand-in carries no components on fluids.
package net.fabricmc.fabric.api.transfer.v1.fluid;

import net.fabricmc.fabric.api.transfer.v1.storage.TransferVariant;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public record FluidVariant(Fluid fluid) implements TransferVariant<Fluid> {
    public static FluidVariant of(Fluid fluid) {
        return new FluidVariant(fluid);
    }

    public Fluid getFluid() {
        return fluid;
    }

    public boolean isOf(Fluid other) {
        return fluid == other;
    }

    @Override
    public boolean isBlank() {
        return fluid == Fluids.EMPTY;
    }

    /**
     * Always false in this stub; Fabric's FluidVariant returns true when the variant carries
     * components.
     */
    public boolean hasComponents() {
        return false;
    }
}
