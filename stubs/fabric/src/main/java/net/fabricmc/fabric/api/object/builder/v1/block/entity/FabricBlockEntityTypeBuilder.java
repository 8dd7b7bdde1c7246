// Stand-in for Fabric API's FabricBlockEntityTypeBuilder: builds a block entity type for some blocks.
package net.fabricmc.fabric.api.object.builder.v1.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class FabricBlockEntityTypeBuilder<T extends BlockEntity> {
    private final Factory<? extends T> factory;
    private final Block[] blocks;
    private boolean canPotentiallyExecuteCommands;

    private FabricBlockEntityTypeBuilder(Factory<? extends T> factory, Block[] blocks) {
        this.factory = factory;
        this.blocks = blocks;
    }

    /**
     * Fabric API's builder also has addBlock and addBlocks; here the blocks are fixed at create.
     */
    public static <T extends BlockEntity> FabricBlockEntityTypeBuilder<T> create(Factory<? extends T> factory,
            Block... blocks) {
        return new FabricBlockEntityTypeBuilder<>(factory, blocks);
    }

    /** Marks block entities whose data only operators may set, as for command blocks. */
    public FabricBlockEntityTypeBuilder<T> canPotentiallyExecuteCommands(boolean value) {
        canPotentiallyExecuteCommands = value;
        return this;
    }

    public BlockEntityType<T> build() {
        return new BlockEntityType<>(factory::create, canPotentiallyExecuteCommands, blocks);
    }

    @FunctionalInterface
    public interface Factory<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }
}
