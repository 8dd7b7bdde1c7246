/*
 * Passes when matching stacks across the player's inventory add up to at least count items. count
 * must be at least 1 and defaults to 1.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.ItemMatch;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public record InventoryCondition(ItemMatch match, int count) implements Condition {

    public static final MapCodec<InventoryCondition> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            ItemMatch.MAP.forGetter(InventoryCondition::match),
            Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("count", 1).forGetter(InventoryCondition::count)
    ).apply(i, InventoryCondition::new));

    @Override
    public ConditionType<?> type() {
        return Conditions.INVENTORY;
    }

    @Override
    public boolean test(ServerPlayer player) {
        Inventory inv = player.getInventory();
        // This is a long, so summing many stack counts cannot overflow before the comparison with
        // count.
        long found = 0;
        // Stops early once enough items are found. With count 10 and matching stacks of 8 and 4,
        // the loop ends after the second stack at a total of 12.
        for (int i = 0; i < inv.getContainerSize() && found < count; i++) {
            ItemStack stack = inv.getItem(i);
            // Adds the whole stack size, so a single stack of 16 satisfies a count of 10.
            if (match.matches(stack, player)) found += stack.getCount();
        }
        return found >= count;
    }
}
