/*
 * Passes when the light level at a position, from 0 to 15, lies within bounds. Source selects
 * combined, block or sky light and defaults to combined. The player-only test forwards to the
 * positional overload with the player's level and block position.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.LightLayer;

public record LightCondition(Bounds light, Source source) implements Condition {

    public static final MapCodec<LightCondition> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Bounds.codec(0, 15, true).forGetter(LightCondition::light),
            Source.CODEC.optionalFieldOf("source", Source.COMBINED).forGetter(LightCondition::source)
    ).apply(i, LightCondition::new));

    @Override
    public ConditionType<?> type() {
        return Conditions.LIGHT;
    }

    @Override
    public boolean test(ServerPlayer player) {
        return test(player, player.level(), player.blockPosition());
    }

    @Override
    public boolean test(ServerPlayer player, ServerLevel level, BlockPos pos) {
        // COMBINED uses getMaxLocalRawBrightness, which also takes the level's current sky
        // darkening into account. BLOCK and SKY each read the stored value of a single light
        // layer.
        return light.test(switch (source) {
            case COMBINED -> level.getMaxLocalRawBrightness(pos);
            case BLOCK -> level.getBrightness(LightLayer.BLOCK, pos);
            case SKY -> level.getBrightness(LightLayer.SKY, pos);
        });
    }

    /**
     * Serialized as "combined", "block" or "sky".
     */
    public enum Source implements StringRepresentable {
        COMBINED, BLOCK, SKY;

        public static final Codec<Source> CODEC = StringRepresentable.fromEnum(Source::values);

        @Override
        public String getSerializedName() {
            return name().toLowerCase();
        }
    }
}
