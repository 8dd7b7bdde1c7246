package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.Decimals;
import dev.pellatec.embersquesting.quest.tasks.StatTask;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;

/**
 * A value from the {@code minecraft:custom} stat namespace meets a minimum. {@code min} is given in
 * {@code unit}, a {@link StatTask.Unit}, and converted to ticks before comparing.
 */
public record StatCondition(Identifier stat, double min, StatTask.Unit unit) implements Condition {
    /**
     * Negative minimums are rejected; unit defaults to TICKS, so min is taken as a raw stat value
     * when unit is omitted.
     */
    public static final MapCodec<StatCondition> CODEC = RecordCodecBuilder.mapCodec(instance ->
            instance.group(
                    Identifier.CODEC.fieldOf("stat").forGetter(StatCondition::stat),
                    Decimals.CODEC.validate(min -> min >= 0
                            ? DataResult.success(min)
                            : DataResult.<Double>error(() -> "min must not be negative")).fieldOf("min").forGetter(StatCondition::min),
                    StatTask.Unit.CODEC.optionalFieldOf("unit", StatTask.Unit.TICKS).forGetter(StatCondition::unit)
            ).apply(instance, StatCondition::new));

    @Override
    public ConditionType<?> type() {
        return Conditions.STAT;
    }

    @Override
    public boolean test(ServerPlayer player) {
        // The stat int is widened to long for the comparison against the converted minimum.
        return value(player, stat) >= ticks();
    }

    /** The minimum converted to ticks. */
    public long ticks() {
        return unit.toTicks(min);
    }

    /** Reads a custom stat, {@code 0} for ids that are not registered. */
    public static int value(ServerPlayer player, Identifier stat) {
        // An unregistered id yields 0, so the condition still passes when the minimum converts to
        // 0 ticks.
        Identifier registered = BuiltInRegistries.CUSTOM_STAT.getValue(stat);
        return registered == null ? 0 : player.getStats().getValue(Stats.CUSTOM, registered);
    }
}
