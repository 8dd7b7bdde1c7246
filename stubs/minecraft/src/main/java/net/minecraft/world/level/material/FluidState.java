// Stand-in for Minecraft's FluidState: a source block's worth of a fluid, or none.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Only one state per fluid, with no flowing amount or falling flag.
 */
public final class FluidState {
    private final Fluid type;

    FluidState(Fluid type) { this.type = type; }

    public Fluid getType() { return type; }
    public boolean isEmpty() { return type == Fluids.EMPTY; }
    public boolean is(Fluid fluid) { return type == fluid; }
    public boolean is(TagKey<Fluid> tag) { return type.builtInRegistryHolder().is(tag); }
    public BlockState createLegacyBlock() {
        return (type == Fluids.WATER ? Blocks.WATER : type == Fluids.LAVA ? Blocks.LAVA : Blocks.AIR).defaultBlockState();
    }
    /** Client-side ambient effects; there are none to show here. */
    public void animateTick(Level level, BlockPos pos, RandomSource random) {}
    /** A source fills 8/9 of its block. */
    public float getHeight(BlockGetter level, BlockPos pos) { return isEmpty() ? 0 : 8 / 9F; }
}
