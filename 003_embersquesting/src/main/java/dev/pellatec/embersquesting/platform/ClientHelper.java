/*
 * Declares the client-side operations that a loader module must supply: rendering a fluid against
 * a neighbour state, picking a block for a player, choosing a fence gate's sound and loading a
 * block entity's client tag. Callers reach the one implementation through getInstance.
 */
package dev.pellatec.embersquesting.platform;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.FluidRenderer;
import net.minecraft.client.renderer.block.FluidStateModelSet;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public interface ClientHelper {
    /**
     * The first call initializes ClientHelperImpl and runs the service lookup, so a missing
     * provider fails here rather than at startup.
     */
    static ClientHelper getInstance() {
        return ClientHelperImpl.INSTANCE;
    }

    void renderFluid(FluidRenderer renderer, FluidStateModelSet models, FluidState fluid, BlockAndTintGetter level, BlockPos pos,
            FluidRenderer.Output output, BlockState neighbourState);

    ItemStack pickBlock(BlockState state, LevelReader level, BlockPos pos, Player holder);

    SoundEvent gateSound(FenceGateBlock gate, boolean opening);

    void loadClientTag(BlockEntity block, CompoundTag tag, HolderLookup.Provider registries);
}
