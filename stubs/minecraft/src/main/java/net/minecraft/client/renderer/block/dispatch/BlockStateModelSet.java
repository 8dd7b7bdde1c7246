// Stand-in for Minecraft's block model set: every state gets an empty model with the missing sprite.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.resources.model.Material;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class BlockStateModelSet {
    // One missing sprite for every state, as the atlas holds one; made once, since pickers ask for it each frame.
    private static final Material MISSING = new Material(MissingTextureAtlasSprite.sprite());
    private static final BlockStateModel EMPTY = new BlockStateModel() {
        @Override
        public void collectParts(RandomSource random, List<BlockStateModelPart> parts) {}

        @Override
        public Material particleMaterial() { return MISSING; }
    };

    public BlockStateModel get(BlockState state) { return EMPTY; }
}
