/*
 * Combines several conditions so that every one must pass, in each of the three ways a condition
 * can be checked, stopping at the first that fails.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ExtraCodecs;

/** Passes when all of its conditions do. */
public record AllCondition(List<Condition> conditions) implements Condition {

    /**
     * The list must hold at least one condition, so an empty all never decodes. Wrapping
     * Conditions.CODEC in lazyInitialized defers reading it until first use, so this class's
     * static setup does not depend on Conditions having finished its own.
     */
    public static final MapCodec<AllCondition> CODEC = ExtraCodecs.nonEmptyList(Codec.lazyInitialized(() -> Conditions.CODEC)
            .listOf())
            .fieldOf("conditions")
            .xmap(AllCondition::new, AllCondition::conditions);

    @Override
    public ConditionType<?> type() {
        return Conditions.ALL;
    }

    @Override
    public boolean test(ServerPlayer player) {
        for (Condition condition : this.conditions) {
            if (!condition.test(player)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean test(ServerPlayer player, ServerLevel level, BlockPos target) {
        for (Condition condition : this.conditions) {
            if (!condition.test(player, level, target)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean against(ServerPlayer player, ServerLevel level, BlockPos target) {
        // Calls against on each child, so each child decides for itself whether to use the target
        // position.
        for (Condition condition : this.conditions) {
            if (!condition.against(player, level, target)) {
                return false;
            }
        }
        return true;
    }
}
