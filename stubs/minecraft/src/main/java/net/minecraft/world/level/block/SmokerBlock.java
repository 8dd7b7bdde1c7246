// Stand-in for Minecraft's SmokerBlock: the smoker.
package net.minecraft.world.level.block;

public class SmokerBlock extends AbstractFurnaceBlock {
    public SmokerBlock(Properties properties) {
        super(properties);
    }
}
