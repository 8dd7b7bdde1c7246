package dev.pellatec.embersquesting.neoforge.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.model.data.ModelData;

import org.spongepowered.asm.mixin.Mixin;

/**
 * The same {@link ModelData} source as {@link DummyWorldModelDataMixin}, on this mod's own {@code WorldMesher$Snapshot}.
 */
@Mixin(targets = "dev.pellatec.embersquesting.client.world.WorldMesher$Snapshot", remap = false)
public abstract class WorldMesherSnapshotMixin {

    /**
     * The cast to BlockGetter only holds if the target class implements it; otherwise it fails at
     * runtime.
     */
    public ModelData getModelData(BlockPos pos) {
        BlockEntity be = ((BlockGetter) this).getBlockEntity(pos);
        return be == null ? ModelData.EMPTY : be.getModelData();
    }
}
