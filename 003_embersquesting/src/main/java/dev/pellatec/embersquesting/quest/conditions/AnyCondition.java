/*
 * Combines several conditions so that at least one must pass, checked the same three ways, and
 * returns true at the first child that passes.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ExtraCodecs;

/** Passes when any of its conditions do. */
public record AnyCondition(List<Condition> conditions) implements Condition {

    /**
     * An empty list is rejected at decode time. Because the loops return false when nothing
     * passes, an empty any would otherwise always fail. lazyInitialized defers reading
     * Conditions.CODEC, which itself registers this codec, until first use.
     */
    public static final MapCodec<AnyCondition> CODEC = ExtraCodecs.nonEmptyList(Codec.lazyInitialized(() -> Conditions.CODEC)
            .listOf())
            .fieldOf("conditions")
            .xmap(AnyCondition::new, AnyCondition::conditions);

    @Override
    public ConditionType<?> type() {
        return Conditions.ANY;
    }

    @Override
    public boolean test(ServerPlayer player) {
        for (Condition condition : this.conditions) {
            // For example, with [biome, time], a passing biome returns true before time is ever
            // tested.
            if (condition.test(player)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean test(ServerPlayer player, ServerLevel level, BlockPos target) {
        for (Condition condition : this.conditions) {
            if (condition.test(player, level, target)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean against(ServerPlayer player, ServerLevel level, BlockPos target) {
        for (Condition condition : this.conditions) {
            if (condition.against(player, level, target)) {
                return true;
            }
        }
        return false;
    }
}
