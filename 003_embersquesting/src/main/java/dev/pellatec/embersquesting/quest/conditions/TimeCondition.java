package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.server.level.ServerPlayer;

/**
 * A window of the 24000-tick day, read from the overworld clock. A {@code min} above {@code max}
 * wraps around the end of the day (20000-2000 spans tick 0).
 */
public record TimeCondition(int min, int max) implements Condition {
    /**
     * Both ends are inclusive and accept 24000, which after wrapping equals tick 0.
     */
    public static final MapCodec<TimeCondition> CODEC = RecordCodecBuilder.mapCodec(instance ->
            instance.group(
                    Codec.intRange(0, 24000).fieldOf("min").forGetter(TimeCondition::min),
                    Codec.intRange(0, 24000).fieldOf("max").forGetter(TimeCondition::max)
            ).apply(instance, TimeCondition::new));

    @Override
    public ConditionType<?> type() {
        return Conditions.TIME;
    }

    @Override
    public boolean test(ServerPlayer player) {
        return inWindow(player.level().getOverworldClockTime());
    }

    public boolean inWindow(long dayTime) {
        // floorMod keeps negative clock values in range, for example -1000 maps to 23000.
        long time = Math.floorMod(dayTime, 24000L);
        // Example: min 20000 and max 2000 accepts 23000 and 1000 but rejects 12000.
        return min <= max ? time >= min && time <= max : time >= min || time <= max;
    }
}
