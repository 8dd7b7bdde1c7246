package dev.pellatec.embersquesting.client.compat;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * A map mod the client can place locate pins in.
 */
public interface MapCompat {

    /** Machine name of the map mod. */
    String name();

    /** Whether the mod is present and its API can be reached. */
    boolean available();

    /** Pins {@code target} labeled {@code label} in {@code dimension}. */
    boolean add(BlockPos target, String label, ResourceKey<Level> dimension);

    /** Removes the pin labeled {@code label} near {@code near} in {@code dimension}. */
    boolean remove(BlockPos near, String label, ResourceKey<Level> dimension);
}
