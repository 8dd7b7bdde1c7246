/*
 * Gives a mob effect for a whole number of seconds, at an amplifier from 0 to 255 that defaults to
 * 0. The effect is looked up by id in the registry at both give and describe time. Unknown ids are
 * logged on give and appear as their raw id in the description.
 */
package dev.pellatec.embersquesting.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.Constants;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Grants a timed potion effect. */
public record EffectReward(
        Identifier effect,
        int seconds,
        int amplifier) implements Reward {
    public static final MapCodec<EffectReward> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.fieldOf("effect").forGetter(EffectReward::effect),
            Codec.intRange(1, 107374182).fieldOf("seconds").forGetter(EffectReward::seconds),
            Codec.intRange(0, 255).optionalFieldOf("amplifier", 0).forGetter(EffectReward::amplifier)
    ).apply(i, EffectReward::new));

    @Override
    public RewardType<?> type() {
        return Rewards.EFFECT;
    }

    @Override
    public void give(ServerPlayer player) {
        // Seconds become ticks at 20 per second, so 30 seconds gives a 600-tick effect. The lookup
        // works on the registry holder, not the bare effect.
        BuiltInRegistries.MOB_EFFECT.get(effect).ifPresentOrElse(holder ->
                player.addEffect(new MobEffectInstance(holder, seconds * 20, amplifier)),
                () -> Constants.LOGGER.warn("Unknown reward effect: {}", effect));
    }

    @Override
    public Component describe() {
        Component name = BuiltInRegistries.MOB_EFFECT.getOptional(effect)
                .map(MobEffect::getDisplayName)
                .orElse(Component.literal(effect.toString()));
        if (amplifier > 0) {
            name = Component.translatable("potion.withAmplifier", name,
                    Component.translatableWithFallback("potion.potency." + amplifier, String.valueOf(amplifier + 1)));
        }
        // The description gets seconds as written in the data, not the tick count.
        return Component.translatable("embersquesting.reward.effect", name, seconds);
    }

    @Override
    public ItemStack icon() {
        return new ItemStack(Items.POTION);
    }
}
