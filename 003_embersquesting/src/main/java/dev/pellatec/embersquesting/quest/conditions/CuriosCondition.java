/*
 * Tests whether a player has a matching item in Curios-style slots through compat hooks. With a
 * slot id it checks only the stacks that Hooks.curiosSlot returns for that id. Otherwise it hands
 * the whole search to Hooks.curiosMatch with the same item predicate. The record is decoded from
 * the item-match fields plus an optional "slot" string.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.ItemMatch;
import dev.pellatec.embersquesting.server.compat.Hooks;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public record CuriosCondition(ItemMatch match, Optional<String> slot) implements Condition {

    public static final MapCodec<CuriosCondition> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            ItemMatch.MAP.forGetter(CuriosCondition::match),
            Codec.STRING.optionalFieldOf("slot").forGetter(CuriosCondition::slot)
    ).apply(i, CuriosCondition::new));

    @Override
    public ConditionType<?> type() {
        return Conditions.CURIOS;
    }

    @Override
    public boolean test(ServerPlayer player) {
        // When slot is present the orElseGet branch never runs, so curiosMatch is consulted only
        // when no slot was given. anyMatch stops at the first matching stack and gives false for
        // an empty result.
        return slot.map(id -> Hooks.curiosSlot.apply(player, id).stream().anyMatch(stack -> match.matches(stack, player)))
                .orElseGet(() -> Hooks.curiosMatch.test(player, (Predicate<ItemStack>) stack -> match.matches(stack, player)));
    }
}
