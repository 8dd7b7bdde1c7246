package dev.pellatec.embersquesting.fabric;

import dev.pellatec.embersquesting.mixin.FenceGateBlockAccessor;
import dev.pellatec.embersquesting.platform.ClientHelper;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.FluidRenderer;
import net.minecraft.client.renderer.block.FluidStateModelSet;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.WoodType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.TagValueInput;

/**
 * The Fabric implementation of the client helpers.
 */
public class FabricClientHelper implements ClientHelper {

    /** Tesselates the fluid directly; the model set is not needed here. */
    @Override
    public void renderFluid(FluidRenderer renderer, FluidStateModelSet models, FluidState fluid,
                            BlockAndTintGetter level, BlockPos pos,
                            FluidRenderer.Output output, BlockState blockState) {
        // The renderer's tesselate call takes the fluid state last, after the block state, which
        // is a different order from this method's parameters.
        renderer.tesselate(level, pos, output, blockState, fluid);
    }

    /** The vanilla clone stack, without block entity data. */
    @Override
    public ItemStack pickBlock(BlockState state, LevelReader level, BlockPos pos, Player player) {
        // Passing false leaves out block entity data, as the pick-block action would without the
        // data modifier.
        return state.getCloneItemStack(level, pos, false);
    }

    /** Reads the gate's wood type through the accessor and returns its open or close sound. */
    @Override
    public SoundEvent gateSound(FenceGateBlock block, boolean open) {
        WoodType type = ((FenceGateBlockAccessor) block).eq$type();
        return open ? type.fenceGateOpen() : type.fenceGateClose();
    }

    /** Loads the tag into the block entity, discarding any read problems. */
    @Override
    public void loadClientTag(BlockEntity entity, CompoundTag tag, HolderLookup.Provider registries) {
        // Problems found while reading are dropped without being reported, so a partly malformed
        // tag loads whatever fields can be read.
        entity.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, registries, tag));
    }
}
