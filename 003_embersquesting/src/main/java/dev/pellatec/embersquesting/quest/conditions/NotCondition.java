/*
 * Inverts another condition in all three test forms. The wrapped condition is decoded from a
 * "condition" field with the shared condition codec.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public record NotCondition(Condition condition) implements Condition {

    /**
     * lazyInitialized defers reading Conditions.CODEC until first use. This lets a codec that
     * contains this one refer back to itself without reading an uninitialized field during class
     * loading.
     */
    public static final MapCodec<NotCondition> CODEC = Codec.lazyInitialized(() -> Conditions.CODEC)
            .fieldOf("condition").xmap(NotCondition::new, NotCondition::condition);

    @Override
    public ConditionType<?> type() {
        return Conditions.NOT;
    }

    @Override
    public boolean test(ServerPlayer player) {
        return !condition.test(player);
    }

    @Override
    public boolean test(ServerPlayer player, ServerLevel level, BlockPos pos) {
        return !condition.test(player, level, pos);
    }

    @Override
    public boolean against(ServerPlayer player, ServerLevel level, BlockPos target) {
        // Negates the wrapped condition's against result, just as the two test overloads negate
        // theirs.
        return !condition.against(player, level, target);
    }
}
