/*
 * Gives the player an item, optionally with component data and a random bonus count. The item id
 * is resolved through the item registry, and copies are added to the inventory in stack-sized
 * batches. stack builds the stack actually handed out and is used by give and by the
 * registry-aware describe and icon; the registry-free describe and icon only see the plain item.
 * An unknown item id makes give log a warning and hand out nothing.
 */
package dev.pellatec.embersquesting.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.quest.text.ItemRef;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * bonus is the inclusive maximum of extra items rolled per give; the codec caps it at
 * Integer.MAX_VALUE - 1 so that bonus + 1 stays a valid nextInt bound.
 */
public record ItemReward(Identifier item, int count, Optional<CompoundTag> components, int bonus) implements Reward {
    public static final MapCodec<ItemReward> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.fieldOf("item").forGetter(ItemReward::item),
            Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("count", 1).forGetter(ItemReward::count),
            TagParser.FLATTENED_CODEC.optionalFieldOf("components").forGetter(ItemReward::components),
            // up to this many extra items are rolled on top of count in give
            Codec.intRange(0, Integer.MAX_VALUE - 1).optionalFieldOf("bonus", 0).forGetter(ItemReward::bonus)
    ).apply(i, ItemReward::new));

    /**
     * Convenience constructors default to no components and no bonus.
     */
    public ItemReward(Identifier item, int count) {
        this(item, count, Optional.empty());
    }

    public ItemReward(Identifier item, int count, Optional<CompoundTag> components) {
        this(item, count, components, 0);
    }

    @Override
    public RewardType<?> type() {
        return Rewards.ITEM;
    }

    @Override
    public void give(ServerPlayer player) {
        var stack = stack(player.registryAccess());
        if (stack.isEmpty()) {
            Constants.LOGGER.warn("Unknown reward item: {}", item);
            return;
        }
        // nextInt(bonus + 1) yields 0..bonus, and the sum is taken in long and clamped to int;
        // e.g. count 3 with bonus 2 gives 3 to 5 items.
        var total = bonus > 0 ? (int) Math.min(Integer.MAX_VALUE, count + (long) player.getRandom().nextInt(bonus + 1)) : count;
        for (var remaining = total; remaining > 0; ) {
            // Batches are cut at the item's max stack size, so 100 of an item that stacks to 16 go
            // in as six 16s and one 4.
            var batch = Math.min(remaining, stack.getMaxStackSize());
            remaining -= batch;
            player.getInventory().placeItemBackInInventory(stack.copyWithCount(batch));
        }
    }

    /** The stack a player gets: base item with its components; a stack that fails to decode hands out plain. */
    private ItemStack stack(HolderLookup.Provider registries) {
        // Starts from the plain item; an unknown id stays empty, which is how give detects it.
        var plain = icon();
        if (plain.isEmpty() || components.isEmpty()) return plain;

        // Built with count 1 because give sets each batch's count with copyWithCount.
        return ItemRef.withComponents(item, 1, components.get(), registries).orElse(plain);
    }

    @Override
    public Component describe() {
        return text(icon());
    }

    @Override
    public Component describe(HolderLookup.Provider registries) {
        return text(stack(registries));
    }

    private Component text(ItemStack icon) {
        // With a bonus the count shows as a range, e.g. count 2 and bonus 3 shows 2-5, added in
        // long so it cannot overflow; an unknown item shows its raw id.
        return Component.translatable("embersquesting.reward.item",
                bonus > 0 ? count + "-" + ((long) count + bonus) : count,
                icon.isEmpty() ? Component.literal(item.toString()) : icon.getHoverName());
    }

    @Override
    public ItemStack icon() {
        return BuiltInRegistries.ITEM.getOptional(item).map(ItemStack::new).orElse(ItemStack.EMPTY);
    }

    @Override
    public ItemStack icon(HolderLookup.Provider registries) {
        return stack(registries);
    }
}
