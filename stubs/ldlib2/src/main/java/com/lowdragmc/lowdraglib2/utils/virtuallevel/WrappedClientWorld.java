// Stand-in for LDLib2's WrappedClientWorld: only the members this mod calls.
package com.lowdragmc.lowdraglib2.utils.virtuallevel;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

/** A client level that reads and writes through to another level. */
public class WrappedClientWorld extends ClientLevel {
    private final Level level;

    public WrappedClientWorld(Level level) {
        super(level.dimension(), level.registryAccess());
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return level.getBlockEntity(pos);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return level.setBlock(pos, state, flags);
    }
}
