/*
 * Passes when the main hand, the off hand, or either one holds an item accepted by the item match;
 * "hand" defaults to ANY. test picks the stacks to check with a switch over the Hand enum.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.ItemMatch;

import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;

public record HoldingCondition(ItemMatch match, Hand hand) implements Condition {

    public static final MapCodec<HoldingCondition> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            ItemMatch.MAP.forGetter(HoldingCondition::match),
            Hand.CODEC.optionalFieldOf("hand", Hand.ANY).forGetter(HoldingCondition::hand)
    ).apply(i, HoldingCondition::new));

    @Override
    public ConditionType<?> type() {
        return Conditions.HOLDING;
    }

    @Override
    public boolean test(ServerPlayer player) {
        // The switch expression is exhaustive over Hand, so adding a constant requires a new case
        // here.
        return switch (hand) {
            case MAIN -> match.matches(player.getMainHandItem(), player);
            case OFF -> match.matches(player.getOffhandItem(), player);
            case ANY ->
                    match.matches(player.getMainHandItem(), player) || match.matches(player.getOffhandItem(), player);
        };
    }

    /**
     * Serialized as "main", "off" or "any".
     */
    public enum Hand implements StringRepresentable {
        MAIN, OFF, ANY;

        public static final Codec<Hand> CODEC = StringRepresentable.fromEnum(Hand::values);

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
