package dev.pellatec.embersquesting.quest;

import java.util.Locale;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.StringRepresentable;

/**
 * Whether a failed quest may be attempted again, and when.
 */
public record Retry(Mode mode, int seconds) {
    /** How a failed quest returns for another attempt. */
    public enum Mode implements StringRepresentable {
        /** Retryable the moment it fails. */
        IMMEDIATE,
        /** Retryable after the cooldown. */
        COOLDOWN,
        /** Failure is final. */
        NEVER;

        public static final Codec<Retry.Mode> CODEC = StringRepresentable.fromEnum(Retry.Mode::values);

        @Override
        public String getSerializedName() {
            // Lowercasing uses Locale.ROOT, as in Repeat.
            return this.name().toLowerCase(Locale.ROOT);
        }
    }

    public static final Retry IMMEDIATE = new Retry(Mode.IMMEDIATE, 0);

    public static final Codec<Retry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Mode.CODEC.optionalFieldOf("type", Mode.IMMEDIATE).forGetter(Retry::mode),
            Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("seconds", 0).forGetter(Retry::seconds)
    ).apply(instance, Retry::new));

    /** Whether a failure keeps the quest from being retried right away. */
    public boolean blocks() {
        // COOLDOWN and NEVER both block. Only ready() tells them apart.
        return this.mode != Mode.IMMEDIATE;
    }

    /**
     * Whether a quest that failed at {@code failedAt} (game time, in ticks) may be attempted again at
     * {@code now}. Only cooldown retries ever become ready here.
     */
    public boolean ready(long failedAt, long now) {
        // Seconds become ticks at 20 per second, so 30 seconds after a failure at tick 1000 is
        // ready at tick 1600. NEVER always returns false here.
        return this.mode == Mode.COOLDOWN && now >= failedAt + 20L * this.seconds;
    }
}
