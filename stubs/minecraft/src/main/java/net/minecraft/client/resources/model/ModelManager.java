// Stand-in for Minecraft's ModelManager: the block and fluid model sets.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.FluidStateModelSet;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelSet;

public class ModelManager {
    private final BlockStateModelSet blocks = new BlockStateModelSet();
    private final FluidStateModelSet fluids = new FluidStateModelSet();

    public BlockStateModelSet getBlockStateModelSet() { return blocks; }
    public FluidStateModelSet getFluidStateModelSet() { return fluids; }
}
