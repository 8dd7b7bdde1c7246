// Stand-in for Minecraft's FluidStateModelSet: the model of each fluid state.
package net.minecraft.client.renderer.block;

import net.minecraft.world.level.material.FluidState;

public class FluidStateModelSet {
    private final FluidModel model = new FluidModel();

    public FluidModel get(FluidState fluid) { return model; }
}
