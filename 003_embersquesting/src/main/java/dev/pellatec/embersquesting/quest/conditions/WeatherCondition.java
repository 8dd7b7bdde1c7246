/*
 * Derives the precipitation at a position from the level's rain flag and the biome there, then
 * checks it, together with the thunder flag, against one configured weather kind. test does the
 * world reads and matches makes the decision from plain values, so the rule can be checked without
 * a level.
 */
package dev.pellatec.embersquesting.quest.conditions;

import java.util.Locale;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.biome.Biome;

/**
 * Weather at the player's position. Snow is precipitation (a cold biome raining); thunder needs
 * both a thunderstorm and precipitation at the position.
 */
public record WeatherCondition(Weather weather) implements Condition {
    public static final MapCodec<WeatherCondition> CODEC = Weather.CODEC.fieldOf("weather")
            .xmap(WeatherCondition::new, WeatherCondition::weather);

    /**
     * Serialized as lowercase constant names, for example clear or thunder.
     */
    public enum Weather implements StringRepresentable {
        CLEAR,
        RAIN,
        SNOW,
        THUNDER;

        public static final Codec<Weather> CODEC = StringRepresentable.fromEnum(Weather::values);

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    @Override
    public ConditionType<?> type() {
        return Conditions.WEATHER;
    }

    @Override
    public boolean test(ServerPlayer player) {
        return test(player, player.level(), player.blockPosition());
    }

    @Override
    public boolean test(ServerPlayer player, ServerLevel level, BlockPos pos) {
        // When the level is not raining, the biome is never consulted and the result is NONE, so
        // only CLEAR can pass. While raining, a biome may still report NONE, which also counts as
        // clear.
        Biome.Precipitation fall = level.isRaining()
                ? level.getBiome(pos).value().getPrecipitationAt(pos, level.getSeaLevel())
                : Biome.Precipitation.NONE;
        // The thunder flag is read separately and only matters for THUNDER.
        return matches(fall, level.isThundering());
    }

    /**
     * Exactly one of CLEAR, RAIN and SNOW matches a given precipitation. THUNDER overlaps RAIN or
     * SNOW, so a thunderstorm in a cold biome satisfies both SNOW and THUNDER.
     */
    public boolean matches(Biome.Precipitation fall, boolean thundering) {
        return switch (weather) {
            case CLEAR -> fall == Biome.Precipitation.NONE;
            case RAIN -> fall == Biome.Precipitation.RAIN;
            case SNOW -> fall == Biome.Precipitation.SNOW;
            // A thunderstorm where the biome gives no precipitation fails here and passes CLEAR
            // instead.
            case THUNDER -> thundering && fall != Biome.Precipitation.NONE;
        };
    }
}
