package dev.pellatec.embersquesting.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.progress.OwnerProgress;
import dev.pellatec.embersquesting.quest.conditions.Condition;
import dev.pellatec.embersquesting.quest.conditions.Conditions;

import java.util.Locale;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.ExtraCodecs;

import org.jetbrains.annotations.Nullable;

/**
 * Cooldown is in seconds; zero uses means unlimited and an empty confirm means no confirmation.
 */
public record Gate(Cost cost, int cooldown, int uses, Optional<Condition> require, String confirm) {

    public static final Gate NONE = new Gate(Cost.NONE, 0, 0, Optional.empty(), "");

    /**
     * The locate action defaults to a 30-second cooldown.
     */
    public static final Gate LOCATE = new Gate(Cost.NONE, 30, 0, Optional.empty(), "");

    /**
     * Both codecs share one layout and differ only in the default cooldown.
     */
    public static final MapCodec<Gate> CODEC = codec(NONE.cooldown);

    public static final MapCodec<Gate> LOCATE_CODEC = codec(LOCATE.cooldown);

    /** Why an activation was denied. */
    public enum Block {
        USES, COOLDOWN, REQUIRE, COST;

        /**
         * Only the cooldown message takes an argument, the formatted time left.
         */
        public MutableComponent reason(long seconds) {
            var key = "embersquesting.click.blocked." + name().toLowerCase(Locale.ROOT);
            return this == COOLDOWN ? Component.translatable(key, duration(seconds)) : Component.translatable(key);
        }
    }

    private static MapCodec<Gate> codec(int cooldown) {
        return RecordCodecBuilder.mapCodec(instance -> instance.group(
                Cost.CODEC.optionalFieldOf("cost", Cost.NONE).forGetter(Gate::cost),
                ExtraCodecs.NON_NEGATIVE_INT.optionalFieldOf("cooldown", cooldown).forGetter(Gate::cooldown),
                ExtraCodecs.NON_NEGATIVE_INT.optionalFieldOf("uses", 0).forGetter(Gate::uses),
                Conditions.CODEC.optionalFieldOf("require").forGetter(Gate::require),
                Codec.STRING.optionalFieldOf("confirm", "").forGetter(Gate::confirm))
                .apply(instance, Gate::new));
    }

    /**
     * True if anything at all can block an activation.
     */
    public boolean gated() {
        return !cost.free() || cooldown > 0 || uses > 0 || require.isPresent();
    }

    /** Whether a use must be recorded: only a cooldown or a use count needs it. */
    public boolean tracked() {
        return cooldown > 0 || uses > 0;
    }

    /** The use limit: one for a once-only activation, otherwise the configured count (0 means unlimited). */
    public int limit(boolean once) {
        return once ? 1 : uses;
    }

    /**
     * With no recorded use there is no cooldown left; for example, last use at 100 with a 30
     * cooldown at 120 leaves 10.
     */
    public long remaining(@Nullable OwnerProgress.Use use, long now) {
        return use == null ? 0L : Math.max(0L, use.last() + cooldown - now);
    }

    /**
     * What bars a use right now — uses, then cooldown, then the requirement, then the cost — or
     * {@code null} when the activation runs.
     *
     * @param once whether the activation may be used only once
     */
    @Nullable
    public Block blocked(boolean once, int used, long remaining, BooleanSupplier required, BooleanSupplier affords) {
        // A limit of zero skips the use check.
        var limit = limit(once);
        if (limit > 0 && used >= limit) return Block.USES;
        if (remaining > 0) return Block.COOLDOWN;
        if (require.isPresent() && !required.getAsBoolean()) return Block.REQUIRE;
        if (!cost.free() && !affords.getAsBoolean()) return Block.COST;
        return null;
    }

    /** Formats seconds compactly with at most two units, dropping a zero second unit — "30m", not "30m 0s". */
    public static String duration(long seconds) {
        long h = seconds / 3600;
        // Minutes are taken modulo 60, so 3725 gives "1h 2m" and the 5 seconds are dropped.
        long m = seconds / 60 % 60;
        long s = seconds % 60;
        if (h > 0) return m > 0 ? h + "h " + m + "m" : h + "h";
        if (m > 0) return s > 0 ? m + "m " + s + "s" : m + "m";
        return s + "s";
    }
}
