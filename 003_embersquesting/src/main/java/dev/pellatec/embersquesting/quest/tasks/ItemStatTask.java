/*
 * Defines a quest task that advances on vanilla stat awards for crafting or using items. One
 * record serves two task types. Kind selects which stat type counts and which TaskType is
 * reported. Because kind is not a serialized field, the separate CRAFT and USE codecs build it in.
 * The stat hook adds the awarded amount whenever the stat's item satisfies the ItemMatch, and the
 * text and icons come from that match.
 */
package dev.pellatec.embersquesting.quest.tasks;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.ItemMatch;
import dev.pellatec.embersquesting.quest.Task;
import dev.pellatec.embersquesting.quest.TaskType;
import dev.pellatec.embersquesting.quest.Tasks;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.stats.StatType;
import net.minecraft.stats.Stats;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Grows on vanilla's {@code ITEM_CRAFTED} / {@code ITEM_USED} stat awards for items matched
 * by {@link ItemMatch}.
 */
public record ItemStatTask(Kind kind, ItemMatch match, int count) implements Task {
    public enum Kind {
        CRAFTED,
        USED;

        /**
         * CRAFTED maps to ITEM_CRAFTED and USED maps to ITEM_USED. onStat compares awarded stats
         * against this type.
         */
        public StatType<Item> stat() {
            return this == CRAFTED ? Stats.ITEM_CRAFTED : Stats.ITEM_USED;
        }
    }

    public static final MapCodec<ItemStatTask> CRAFT = codec(Kind.CRAFTED);
    public static final MapCodec<ItemStatTask> USE = codec(Kind.USED);

    /**
     * kind is captured from the argument rather than decoded, so the same fields decode as a craft
     * task or a use task depending on which codec reads them.
     */
    private static MapCodec<ItemStatTask> codec(Kind kind) {
        return RecordCodecBuilder.mapCodec(i -> i.group(
                ItemMatch.MAP.forGetter(ItemStatTask::match),
                Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("count", 1).forGetter(ItemStatTask::count)
        ).apply(i, (match, count) -> new ItemStatTask(kind, match, count)));
    }

    @Override
    public TaskType<?> type() {
        return kind == Kind.CRAFTED ? Tasks.CRAFT : Tasks.USE_ITEM;
    }

    @Override
    public long target() {
        return count;
    }

    @Override
    public Set<Hook> hooks() {
        return EnumSet.of(Hook.STAT);
    }

    @Override
    public long onStat(ServerPlayer player, Stat<?> awarded, int amount, long current) {
        // The match is tested against a new one-item stack of the awarded item, not against a
        // stack the player holds.
        if (awarded.getType() == kind.stat() && awarded.getValue() instanceof Item item
                && match.matches(new ItemStack(item), player)) {
            // Adds the full awarded amount, not 1. This method does not cap the result at the
            // target.
            return current + amount;
        }
        return current;
    }

    @Override
    public Component describe() {
        // Passes null registries on to the overload below.
        return describe(null);
    }

    @Override
    public Component describe(@Nullable HolderLookup.Provider registries) {
        // type().name() selects the translation key for the kind. The count and the matched item's
        // name fill the arguments.
        return Component.translatable("embersquesting.task." + type().name(),
                count, Names.item(match, registries));
    }

    @Override
    public List<ItemStack> iconFrames() {
        return match.cycle();
    }

    @Override
    public ItemStack icon() {
        return match.icon();
    }

    @Override
    public ItemStack icon(HolderLookup.Provider registries) {
        return match.icon(registries);
    }
}
