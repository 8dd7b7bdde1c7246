/*
 * Supplies the NeoForge side of the client platform helpers: fluid drawing that first tries a
 * fluid's custom renderer, picking a block's clone stack, choosing a fence gate sound, and
 * applying an update tag to a block entity.
 */
package dev.pellatec.embersquesting.neoforge;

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
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.TagValueInput;
import net.neoforged.neoforge.client.fluid.CustomFluidRenderer;

public class NeoForgeClientHelper implements ClientHelper {

    @Override
    public void renderFluid(FluidRenderer fluids, FluidStateModelSet models, FluidState fluid,
                            BlockAndTintGetter region, BlockPos pos, FluidRenderer.Output output, BlockState state) {
        CustomFluidRenderer custom = models.get(fluid).customRenderer();
        // Default tessellation runs when the fluid has no custom renderer or when the custom
        // renderer returns false, so a fluid is still drawn if its custom renderer declines it.
        if (custom == null || !custom.renderFluid(fluids, fluid, region, pos, output, state))
            fluids.tesselate(region, pos, output, state, fluid);
    }

    @Override
    public ItemStack pickBlock(BlockState state, LevelReader world, BlockPos pos, Player player) {
        return state.getCloneItemStack(pos, world, false, player);
    }

    @Override
    public SoundEvent gateSound(FenceGateBlock gate, boolean open) {
        // The gate's own open or close sound field is returned, depending on the open flag.
        return open ? gate.openSound : gate.closeSound;
    }

    @Override
    public void loadClientTag(BlockEntity entity, CompoundTag tag, HolderLookup.Provider registries) {
        // The tag is wrapped in a value input whose problem reporter discards every report, so
        // read problems during the update are dropped without being logged.
        entity.handleUpdateTag(TagValueInput.create(ProblemReporter.DISCARDING, registries, tag));
    }
}
