/*
 * Passes when Stages reports that the player has the named stage. The stage string is passed
 * through exactly as configured.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.server.Stages;

import net.minecraft.server.level.ServerPlayer;

/** Whether the player currently holds a stage. */
public record StageCondition(String stage) implements Condition {
    /**
     * Single required field with no validation, so any string decodes.
     */
    public static final MapCodec<StageCondition> CODEC = RecordCodecBuilder.mapCodec(instance ->
            instance.group(
                    Codec.STRING.fieldOf("stage").forGetter(StageCondition::stage)
            ).apply(instance, StageCondition::new));

    @Override
    public ConditionType<?> type() {
        return Conditions.STAGE;
    }

    @Override
    public boolean test(ServerPlayer player) {
        return Stages.has(player, stage);
    }
}
