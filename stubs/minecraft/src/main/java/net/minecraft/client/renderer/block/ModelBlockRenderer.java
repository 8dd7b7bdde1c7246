// Stand-in for Minecraft's ModelBlockRenderer: emits a block model's quads, unculled and unlit, at the block's offset.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.QuadInstance;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class ModelBlockRenderer {
    private final boolean ambientOcclusion;
    private final boolean cull;
    private final BlockColors colors;

    public ModelBlockRenderer(boolean ambientOcclusion, boolean cull, BlockColors colors) {
        this.ambientOcclusion = ambientOcclusion;
        this.cull = cull;
        this.colors = colors;
    }

    /**
     * The ambient-occlusion, cull and colour settings are ignored: every side's quads go out
     * unshaded and untinted, where Minecraft skips faces hidden by neighbours and applies
     * occlusion and tint.
     */
    public void tesselateBlock(BlockQuadOutput output, float x, float y, float z, BlockAndTintGetter level, BlockPos pos,
            BlockState state, BlockStateModel model, long seed) {
        List<BlockStateModelPart> parts = new ArrayList<>();
        model.collectParts(RandomSource.create(seed), parts);
        QuadInstance instance = new QuadInstance();
        for (BlockStateModelPart part : parts) {
            for (Direction side : Direction.values()) for (BakedQuad quad : part.getQuads(side)) output.put(x, y, z, quad, instance);
            for (BakedQuad quad : part.getQuads(null)) output.put(x, y, z, quad, instance);
        }
    }

    public interface BlockQuadOutput {
        void put(float x, float y, float z, BakedQuad quad, QuadInstance instance);
    }
}
