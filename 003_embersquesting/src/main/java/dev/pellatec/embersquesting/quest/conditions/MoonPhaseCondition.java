/*
 * Passes when the moon phase index, 0 to 7, at the player's position is one of the listed phases.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.MoonPhase;

public record MoonPhaseCondition(List<Integer> phase) implements Condition {

    public static final MapCodec<MoonPhaseCondition> CODEC = Condition.oneOrMore(Codec.intRange(0, 7))
            .fieldOf("phase").xmap(MoonPhaseCondition::new, MoonPhaseCondition::phase);

    @Override
    public ConditionType<?> type() {
        return Conditions.MOON_PHASE;
    }

    @Override
    public boolean test(ServerPlayer player) {
        // Reads the phase through the level's environment attributes, queried at the player's
        // block position.
        MoonPhase moon = player.level().environmentAttributes().getValue(EnvironmentAttributes.MOON_PHASE, player.blockPosition());
        return phase.contains(moon.index());
    }
}
