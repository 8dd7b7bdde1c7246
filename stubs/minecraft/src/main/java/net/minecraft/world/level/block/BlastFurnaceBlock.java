// Stand-in for Minecraft's BlastFurnaceBlock: the blast furnace.
package net.minecraft.world.level.block;

public class BlastFurnaceBlock extends AbstractFurnaceBlock {
    public BlastFurnaceBlock(Properties properties) {
        super(properties);
    }
}
