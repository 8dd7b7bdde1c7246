/*
 * Passes when the player's current health lies within the configured bounds, checked afresh on
 * each call to test.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.MapCodec;

import net.minecraft.server.level.ServerPlayer;

public record HealthCondition(Bounds health) implements Condition {

    public static final MapCodec<HealthCondition> CODEC = Bounds.codec(0, Integer.MAX_VALUE, true)
            .xmap(HealthCondition::new, HealthCondition::health);

    @Override
    public ConditionType<?> type() {
        return Conditions.HEALTH;
    }

    @Override
    public boolean test(ServerPlayer player) {
        // getHealth returns a float, so fractional health such as 7.5 reaches Bounds.test
        // unrounded.
        return health.test(player.getHealth());
    }
}
