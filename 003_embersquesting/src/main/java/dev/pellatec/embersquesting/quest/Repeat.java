package dev.pellatec.embersquesting.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.util.StringRepresentable;

/**
 * Turns a quest into a recurring objective. A cooldown, a daily or weekly reset, or both may be
 * set; the quest becomes available when the later of the cooldown and the next reset passes. Reset
 * day and time are read in the given time zone.
 *
 * @param cooldownSeconds how long after completion the quest returns, in seconds
 * @param reset           the reset cadence, independent of the cooldown
 * @param day             the weekly reset day; ignored unless {@link Reset#WEEKLY}
 * @param time            the daily or weekly reset time, in {@link #zone}
 * @param zone            the time zone the reset fires in
 */
public record Repeat(int cooldownSeconds, Optional<Reset> reset, DayOfWeek day, LocalTime time, ZoneId zone) {
    /** How often a repeat resets. */
    public enum Reset implements StringRepresentable {
        DAILY,
        WEEKLY;

        public static final Codec<Reset> CODEC = StringRepresentable.fromEnum(Reset::values);

        @Override
        public String getSerializedName() {
            // Serialized names are the lowercase constant names, so a file writes "daily" or
            // "weekly".
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Case is ignored on read, so "Friday" and "FRIDAY" both decode; a day is always written back
     * in lowercase.
     */
    private static final Codec<DayOfWeek> DAY = Codec.STRING.comapFlatMap(s -> {
        try {
            return DataResult.success(DayOfWeek.valueOf(s.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException e) {
            return DataResult.error(() -> "Unknown day " + s);
        }
    }, d -> d.name().toLowerCase(Locale.ROOT));

    private static final Codec<LocalTime> TIME = Codec.STRING.comapFlatMap(s -> {
        try {
            // LocalTime.parse takes ISO form, so "07:30" and "07:30:15" both parse but "7:30" is
            // rejected.
            return DataResult.success(LocalTime.parse(s));
        } catch (DateTimeException e) {
            return DataResult.error(() -> "Bad time " + s + ", expected HH:MM");
        }
    }, LocalTime::toString);

    private static final Codec<ZoneId> ZONE = Codec.STRING.comapFlatMap(s -> {
        try {
            // Accepts region ids such as "Europe/Paris" as well as fixed offsets such as "+02:00".
            return DataResult.success(ZoneId.of(s));
        } catch (DateTimeException e) {
            return DataResult.error(() -> "Unknown time zone " + s);
        }
    }, ZoneId::getId);

    /** A plain cooldown with no daily or weekly reset; the schedule fields default to Monday midnight UTC. */
    public Repeat(int cooldownSeconds) {
        this(cooldownSeconds, Optional.empty(), DayOfWeek.MONDAY, LocalTime.MIDNIGHT, ZoneOffset.UTC);
    }

    /**
     * The cooldown is capped below at zero, so a negative value fails to decode instead of making
     * a quest return early.
     */
    public static final Codec<Repeat> CODEC = RecordCodecBuilder.create(instance -> instance.group(Codec
                    .intRange(0, Integer.MAX_VALUE).optionalFieldOf("cooldown", 0).forGetter(Repeat::cooldownSeconds),
            Reset.CODEC.optionalFieldOf("reset").forGetter(Repeat::reset),
            DAY.optionalFieldOf("day", DayOfWeek.MONDAY).forGetter(Repeat::day),
            TIME.optionalFieldOf("time", LocalTime.MIDNIGHT).forGetter(Repeat::time),
            ZONE.optionalFieldOf("zone", ZoneOffset.UTC).forGetter(Repeat::zone))
            .apply(instance, Repeat::new));

    /** The time, in epoch milliseconds, the quest returns, for one completed at {@code completedAt}. */
    public long readyAt(long completedAt) {
        // Multiplying by a long keeps the sum from overflowing int; Integer.MAX_VALUE seconds is
        // about 2.1e12 ms.
        long cooled = completedAt + cooldownSeconds * 1000L;
        // With no reset the cooldown alone decides. With a reset, a 1 hour cooldown after a
        // completion at 23:30, against a 00:00 daily reset, returns at 00:30 rather than at
        // midnight.
        return reset.map(r -> Math.max(cooled, nextReset(completedAt))).orElse(cooled);
    }

    /** The first reset after {@code after} (epoch millis), in this repeat's zone. */
    public long nextReset(long after) {
        ZonedDateTime from = Instant.ofEpochMilli(after).atZone(zone);
        // With no reset set this falls back to the daily rule, so a direct call still yields a
        // daily boundary.
        boolean weekly = reset.orElse(Reset.DAILY) == Reset.WEEKLY;
        LocalDate date = weekly
                ? from.toLocalDate().with(TemporalAdjusters.nextOrSame(day))
                : from.toLocalDate();
        // A reset exactly at "after" does not count, so a quest completed right on the reset must
        // wait a full period. For example, a weekly Monday 00:00 reset seen at Monday 00:00 gives
        // the following Monday.
        if (!date.atTime(time).atZone(zone).isAfter(from)) {
            date = weekly ? date.plusWeeks(1) : date.plusDays(1);
        }
        // Times that fall in a daylight-saving gap are moved forward by the zone rules, so a reset
        // can fire later than the stated local time.
        return date.atTime(time).atZone(zone).toInstant().toEpochMilli();
    }
}
