/*
 * Implements the platform ClientHelper for Fabric by passing each call straight to the matching
 * vanilla method; the methods share no state.
 */
package dev.pellatec.embersquesting.fabric;

import dev.pellatec.embersquesting.mixin.FenceGateBlockAccessor;
import dev.pellatec.embersquesting.platform.ClientHelper;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.FluidRenderer;
import net.minecraft.client.renderer.block.FluidStateModelSet;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.WoodType;
import net.minecraft.world.level.material.FluidState;

/**
 * Fabric {@link ClientHelper}: thin wrappers over vanilla entry points.
 */
public class FabricClientHelper implements ClientHelper {
    @Override
    public void renderFluid(
            FluidRenderer fluids,
            FluidStateModelSet models,
            FluidState fluid,
            BlockAndTintGetter region,
            BlockPos pos,
            FluidRenderer.Output output,
            BlockState state
    ) {
        // Vanilla tesselate takes the fluid state as its last argument, after the block state.
        fluids.tesselate(region, pos, output, state, fluid);
    }

    @Override
    public ItemStack pickBlock(BlockState state, LevelReader level, BlockPos pos, Player player) {
        // The false flag asks for the plain clone item, without extra block data copied onto it.
        return state.getCloneItemStack(level, pos, false);
    }

    @Override
    public SoundEvent gateSound(FenceGateBlock block, boolean open) {
        // The gate's wood type is read through the accessor mixin; open selects that wood's open
        // sound, otherwise its close sound.
        WoodType wood = ((FenceGateBlockAccessor) block).eq$type();
        return open ? wood.fenceGateOpen() : wood.fenceGateClose();
    }
}
