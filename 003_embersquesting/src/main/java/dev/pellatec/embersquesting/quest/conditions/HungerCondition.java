/*
 * Passes when the player's food level lies within bounds limited to the 0 to 20 range of the food
 * bar.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.MapCodec;

import net.minecraft.server.level.ServerPlayer;

public record HungerCondition(Bounds hunger) implements Condition {

    public static final MapCodec<HungerCondition> CODEC = Bounds.codec(0, 20, true)
            .xmap(HungerCondition::new, HungerCondition::hunger);

    @Override
    public ConditionType<?> type() {
        return Conditions.HUNGER;
    }

    @Override
    public boolean test(ServerPlayer player) {
        // Only the food level is tested; saturation plays no part.
        return hunger.test(player.getFoodData().getFoodLevel());
    }
}
