/*
 * Defines a quest task for an amount of energy in FE, with an optional maximum input. Both values
 * are checked as positive when decoded. The record has no tick, kill, stat or submit logic of its
 * own; it supplies only the target, the icon and the text.
 */
package dev.pellatec.embersquesting.quest.tasks;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.Task;
import dev.pellatec.embersquesting.quest.TaskType;
import dev.pellatec.embersquesting.quest.Tasks;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Energy amount in FE. Registers no hooks of its own.
 */
public record EnergyTask(long amount, Optional<Long> maxInput) implements Task {
    /**
     * Rejects zero and negative values, so amount 0 fails with "Value must be positive: 0".
     */
    private static final Codec<Long> POSITIVE = Codec.LONG.validate(v ->
            v > 0 ? DataResult.success(v) : DataResult.error(() -> "Value must be positive: " + v));

    public static final MapCodec<EnergyTask> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            POSITIVE.fieldOf("amount").forGetter(EnergyTask::amount),
            POSITIVE.optionalFieldOf("max_input").forGetter(EnergyTask::maxInput)
    ).apply(i, EnergyTask::new));

    @Override
    public TaskType<?> type() {
        return Tasks.ENERGY;
    }

    @Override
    public long target() {
        return amount;
    }

    @Override
    public Set<Hook> hooks() {
        // Returns an empty set rather than null, so callers that iterate the hooks find none.
        return EnumSet.noneOf(Hook.class);
    }

    @Override
    public Component describe() {
        return Component.translatable("embersquesting.task.energy", count(amount));
    }

    @Override
    public String count(long value) {
        // Locale.ROOT keeps the digit grouping fixed whatever the server locale, so 1500000 is
        // shown as "1,500,000" before the FE unit is applied.
        return Component.translatable("embersquesting.unit.fe",
                String.format(Locale.ROOT, "%,d", value)).getString();
    }

    @Override
    public ItemStack icon() {
        return new ItemStack(Items.REDSTONE);
    }
}
