// Stand-in for Minecraft's SporeBlossomBlock: the spore blossom.
package net.minecraft.world.level.block;

public class SporeBlossomBlock extends Block {
    public SporeBlossomBlock(Properties properties) {
        super(properties);
    }
}
