package dev.pellatec.embersquesting.neoforge.mixin;

import com.lowdragmc.lowdraglib2.utils.virtuallevel.DummyWorld;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.model.data.ModelData;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Gives LDLib2's {@link DummyWorld} a {@link ModelData} source on NeoForge: the model data of the block entity at the position, or empty when there is none.
 */
@Mixin(value = DummyWorld.class, remap = false)
public abstract class DummyWorldModelDataMixin {

    /**
     * A position without a block entity gives ModelData.EMPTY rather than null, so callers need no
     * null check.
     */
    public ModelData getModelData(BlockPos pos) {
        BlockEntity be = ((DummyWorld) (Object) this).getBlockEntity(pos);
        return be == null ? ModelData.EMPTY : be.getModelData();
    }
}
