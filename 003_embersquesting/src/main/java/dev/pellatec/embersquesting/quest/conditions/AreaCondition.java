/*
 * Passes when a block position lies inside an area, reusing the coordinates task's fields and its
 * inside check.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.MapCodec;

import dev.pellatec.embersquesting.quest.tasks.CoordinatesTask;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Passes when the position is inside a {@link CoordinatesTask} area. */
public record AreaCondition(CoordinatesTask area) implements Condition {

    public static final MapCodec<AreaCondition> CODEC = CoordinatesTask.CODEC
            .xmap(AreaCondition::new, AreaCondition::area);

    @Override
    public ConditionType<?> type() {
        return Conditions.AREA;
    }

    @Override
    public boolean test(ServerPlayer player) {
        // Uses the player's own level and block position.
        return this.test(player, player.level(), player.blockPosition());
    }

    @Override
    public boolean test(ServerPlayer player, ServerLevel level, BlockPos target) {
        // Checks only the level's dimension and the given position. Since against is not
        // overridden, its default tests the player's own position instead.
        return this.area.inside(level.dimension(), target);
    }
}
