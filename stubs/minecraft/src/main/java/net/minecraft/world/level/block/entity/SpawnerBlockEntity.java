// Stand-in for Minecraft's SpawnerBlockEntity: holds the spawner logic.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.BaseSpawner;
import net.minecraft.world.level.block.state.BlockState;

public class SpawnerBlockEntity extends BlockEntity {
    private final BaseSpawner spawner = new BaseSpawner();

    public SpawnerBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.MOB_SPAWNER, pos, state); }

    public BaseSpawner getSpawner() { return spawner; }
    /**
     * The random is ignored here, unlike Minecraft, which passes it on to the spawner.
     */
    public void setEntityId(EntityType<?> type, RandomSource random) { spawner.setEntityId(type); }
}
