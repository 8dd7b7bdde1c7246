/*
 * Passes when the number of whole in-game days elapsed on the overworld clock falls within the
 * configured bounds.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.MapCodec;

import net.minecraft.server.level.ServerPlayer;

public record DayCondition(Bounds day) implements Condition {

    public static final MapCodec<DayCondition> CODEC = Bounds.codec(0, Integer.MAX_VALUE, true)
            .xmap(DayCondition::new, DayCondition::day);

    @Override
    public ConditionType<?> type() {
        return Conditions.DAY;
    }

    @Override
    public boolean test(ServerPlayer player) {
        return day.test(day(player.level().getOverworldClockTime()));
    }

    /**
     * Floor-divides a tick count by the 24000 ticks of one day: 47999 gives 1 and 48000 gives 2,
     * while -1 gives -1 rather than 0.
     */
    public static long day(long dayTime) {
        return Math.floorDiv(dayTime, 24000L);
    }
}
