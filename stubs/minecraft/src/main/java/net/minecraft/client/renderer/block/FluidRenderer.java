// Stand-in for Minecraft's FluidRenderer: fluid meshing; the stand-in has no fluid sprites, so it emits nothing.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class FluidRenderer {
    private final FluidStateModelSet models;

    public FluidRenderer(FluidStateModelSet models) { this.models = models; }

    public void tesselate(BlockAndTintGetter level, BlockPos pos, Output output, BlockState blockState, FluidState fluid) {}

    public interface Output {
        VertexConsumer getBuilder(ChunkSectionLayer layer);
    }
}
