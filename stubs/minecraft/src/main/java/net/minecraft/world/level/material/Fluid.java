// Stand-in for Minecraft's Fluid: a fluid kind and the bucket that holds it.
package net.minecraft.world.level.material;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;

import java.util.function.Supplier;

public class Fluid {
    private final Supplier<Item> bucket;
    private final FluidState defaultState;

    public Fluid(Supplier<Item> bucket) {
        this.bucket = bucket;
        this.defaultState = new FluidState(this);
    }

    public Item getBucket() { return bucket.get(); }
    public FluidState defaultFluidState() { return defaultState; }
    /**
     * Any non-empty state counts as a source; Minecraft also has flowing states.
     */
    public boolean isSource(FluidState state) { return !state.isEmpty(); }
    public Holder<Fluid> builtInRegistryHolder() { return BuiltInRegistries.FLUID.wrapAsHolder(this); }
}
