// Stand-in for Minecraft's Fluids: the vanilla fluids, registered by id.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import java.util.function.Supplier;

public final class Fluids {
    public static final Fluid EMPTY = register("empty", () -> Items.AIR);
    public static final Fluid WATER = register("water", () -> Items.WATER_BUCKET);
    /**
     * The bucket is air here; Minecraft's lava gives the lava bucket.
     */
    public static final Fluid LAVA = register("lava", () -> Items.AIR);

    private Fluids() {}

    private static Fluid register(String name, Supplier<Item> bucket) {
        return Registry.register(BuiltInRegistries.FLUID, Identifier.withDefaultNamespace(name), new Fluid(bucket));
    }
}
