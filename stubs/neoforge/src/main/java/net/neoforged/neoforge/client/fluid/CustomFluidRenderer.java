// Stand-in for NeoForge's CustomFluidRenderer: a fluid that draws itself instead of the vanilla tesselation.
package net.neoforged.neoforge.client.fluid;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.FluidRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public interface CustomFluidRenderer {
    /** True when it drew the fluid, so vanilla tesselation is skipped. */
    boolean renderFluid(FluidRenderer renderer, FluidState fluid, BlockAndTintGetter level, BlockPos pos,
            FluidRenderer.Output output, BlockState state);
}
