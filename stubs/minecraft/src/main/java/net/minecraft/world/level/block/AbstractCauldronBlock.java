// Stand-in for Minecraft's AbstractCauldronBlock: a cauldron.
package net.minecraft.world.level.block;

public class AbstractCauldronBlock extends Block {
    public AbstractCauldronBlock(Properties properties) {
        super(properties);
    }
}
