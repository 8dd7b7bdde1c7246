// Stand-in for Minecraft's FallingBlock: a block that falls, such as sand.
package net.minecraft.world.level.block;

public class FallingBlock extends Block {
    public FallingBlock(Properties properties) {
        super(properties);
    }
}
