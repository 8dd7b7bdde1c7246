/*
 * Applies a temporary attribute modifier. The codec reads the attribute id and amount, an
 * operation that defaults to add-value, and a duration of 1 to 107374182 seconds. give checks the
 * attribute registry and hands valid ids to Penalties, which owns the timing. describe formats the
 * signed amount and the attribute's translated name for display.
 */
package dev.pellatec.embersquesting.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.server.Penalties;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * A timed attribute modifier: changes an attribute for N seconds, applied through {@link Penalties}.
 */
public record AttributeReward(
        /** The attribute id. */
        Identifier attribute,
        /** Modifier amount — additive for add-value, or a fraction for the multiply operations. */
        double amount,
        /** How the modifier stacks against the base value. */
        AttributeModifier.Operation operation,
        /** How long the modifier lasts, in seconds. */
        int seconds) implements Reward {
    public static final MapCodec<AttributeReward> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.fieldOf("attribute").forGetter(AttributeReward::attribute),
            Codec.DOUBLE.fieldOf("amount").forGetter(AttributeReward::amount),
            AttributeModifier.Operation.CODEC.optionalFieldOf("operation", AttributeModifier.Operation.ADD_VALUE)
                    .forGetter(AttributeReward::operation),
            Codec.intRange(1, 107374182).fieldOf("seconds").forGetter(AttributeReward::seconds)
    ).apply(i, AttributeReward::new));

    @Override
    public RewardType<?> type() {
        return Rewards.ATTRIBUTE;
    }

    @Override
    public void give(ServerPlayer player) {
        // Unknown ids are logged and skipped, so Penalties only receives registered attributes.
        if (BuiltInRegistries.ATTRIBUTE.containsKey(attribute)) {
            Penalties.add(player, attribute, amount, operation, seconds);
        } else {
            Constants.LOGGER.warn("Unknown reward attribute: {}", attribute);
        }
    }

    @Override
    public Component describe() {
        // An unregistered id is shown as its raw string instead of a translated name.
        Component name = BuiltInRegistries.ATTRIBUTE.getOptional(attribute)
                .map(a -> Component.translatable(a.getDescriptionId()))
                .orElse(Component.literal(attribute.toString()));
        // The minus sign of a negative amount comes from trim itself, so only non-negative values
        // get a plus. For example, 0.25 with a multiply operation becomes "+25%", while -2 with
        // add-value becomes "-2".
        String value = (amount >= 0 ? "+" : "")
                + (operation == AttributeModifier.Operation.ADD_VALUE ? trim(amount) : trim(amount * 100) + '%');
        return Component.translatable("embersquesting.reward.attribute.timed", value, name, seconds);
    }

    /**
     * Whole values lose their decimal part, so 3.0 prints as "3" while 1.5 stays "1.5".
     */
    private static String trim(double value) {
        return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
    }

    @Override
    public ItemStack icon() {
        // A negative amount shows a fermented spider eye; zero or positive shows a golden apple.
        return new ItemStack(amount < 0 ? Items.FERMENTED_SPIDER_EYE : Items.GOLDEN_APPLE);
    }
}
