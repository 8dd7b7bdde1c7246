/*
 * Checks whether the player currently has a given mob effect, optionally at or above a minimum
 * amplifier limited to 0..255. test delegates to the public static has, which holds the whole
 * check.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;

public record EffectCondition(Identifier effect, Optional<Integer> amplifier) implements Condition {

    public static final MapCodec<EffectCondition> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.fieldOf("effect").forGetter(EffectCondition::effect),
            Codec.intRange(0, 255).optionalFieldOf("amplifier").forGetter(EffectCondition::amplifier)
    ).apply(i, EffectCondition::new));

    @Override
    public ConditionType<?> type() {
        return Conditions.EFFECT;
    }

    @Override
    public boolean test(ServerPlayer player) {
        return has(player, effect, amplifier);
    }

    /**
     * Looks the id up in the effect registry; an unknown id and an absent effect both end in null
     * and so in false. With a minimum amplifier of 1, an effect at amplifier 2 passes and one at 0
     * fails; with no amplifier given, any level passes.
     */
    public static boolean has(ServerPlayer player, Identifier effect, Optional<Integer> amplifier) {
        MobEffectInstance instance = BuiltInRegistries.MOB_EFFECT.get(effect).map(player::getEffect).orElse(null);
        return instance != null && amplifier.map(min -> instance.getAmplifier() >= min).orElse(true);
    }
}
