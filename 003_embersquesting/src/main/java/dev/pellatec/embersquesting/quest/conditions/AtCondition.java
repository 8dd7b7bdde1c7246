/*
 * Wraps a condition that data marked with at target. Every call passes straight through to it
 * except against, which checks the inner condition at the given position.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;

/**
 * Marks a condition given with {@code at: "target"}; {@link #against} tests the inner condition
 * at the target position.
 */
public record AtCondition(Condition inner) implements Condition {

    /** Where a condition is checked. */
    public enum Where implements StringRepresentable {
        /**
         * Written as player or target. Conditions decodes player, the default, to the bare
         * condition, and target to this wrapper.
         */
        PLAYER, TARGET;

        public static final Codec<Where> CODEC = StringRepresentable.fromEnum(Where::values);

        @Override
        public String getSerializedName() {
            return this.name().toLowerCase(Locale.ROOT);
        }
    }

    @Override
    public ConditionType<?> type() {
        // Reports the inner condition's type, so encoding dispatches on the inner type name and
        // the wrapper needs no type of its own.
        return this.inner.type();
    }

    @Override
    public boolean test(ServerPlayer player) {
        return this.inner.test(player);
    }

    @Override
    public boolean test(ServerPlayer player, ServerLevel level, BlockPos target) {
        return this.inner.test(player, level, target);
    }

    @Override
    public boolean against(ServerPlayer player, ServerLevel level, BlockPos target) {
        return this.inner.test(player, level, target);
    }
}
