// Stand-in for Fabric API's PlayerBlockBreakEvents: AFTER a player broke a block.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class PlayerBlockBreakEvents {
    private PlayerBlockBreakEvents() {}

    /**
     * Fabric API also has BEFORE, which may cancel the break, and CANCELED; this stub has only
     * AFTER.
     */
    public static final Event<After> AFTER = new Event<>(listeners -> (level, player, pos, state, blockEntity) -> {
        for (After listener : listeners) listener.afterBlockBreak(level, player, pos, state, blockEntity);
    });

    @FunctionalInterface
    public interface After {
        void afterBlockBreak(Level level, Player player, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity);
    }
}
