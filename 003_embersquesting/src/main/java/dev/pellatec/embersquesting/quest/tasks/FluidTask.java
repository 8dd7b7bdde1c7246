/*
 * Defines a quest task for an amount of fluid in millibuckets, named either by a fluid id or by a
 * "#"-prefixed tag. In detect mode, the tick hook sums matching fluid in the player's item stacks
 * through FluidHelper. In consume mode, submission drains fluid and adds the drained amount to
 * progress. fluids() resolves the reference to registry entries, and buckets() turns those entries
 * into the icon and its animation frames. The detect and consume modes come from ItemTask.Mode.
 */
package dev.pellatec.embersquesting.quest.tasks;

import com.google.common.collect.Iterables;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.platform.FluidHelper;
import dev.pellatec.embersquesting.quest.Task;
import dev.pellatec.embersquesting.quest.TaskType;
import dev.pellatec.embersquesting.quest.Tasks;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluid;

public record FluidTask(String fluid, int amount, ItemTask.Mode mode) implements Task {
    /**
     * amount defaults to 1,000 and must be at least 1. mode defaults to detect.
     */
    public static final MapCodec<FluidTask> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Names.REF.fieldOf("fluid").forGetter(FluidTask::fluid),
            Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("amount", 1_000).forGetter(FluidTask::amount),
            ItemTask.Mode.CODEC.optionalFieldOf("mode", ItemTask.Mode.DETECT).forGetter(FluidTask::mode)
    ).apply(i, FluidTask::new));

    @Override
    public TaskType<?> type() {
        return Tasks.FLUID;
    }

    @Override
    public long target() {
        return amount;
    }

    @Override
    public Set<Hook> hooks() {
        return EnumSet.of(Hook.TICK, Hook.SUBMIT);
    }

    public Predicate<Fluid> matches() {
        // The matcher is rebuilt from the reference string on each call. The returned predicate
        // wraps each Fluid as a holder so that the matcher can test it.
        var matcher = Names.matcher(Registries.FLUID, fluid);
        return f -> matcher.test(BuiltInRegistries.FLUID.wrapAsHolder(f));
    }

    @Override
    public long tick(ServerPlayer player, long current) {
        // A consume task keeps its progress on tick; only submission moves it.
        if (mode != ItemTask.Mode.DETECT) return current;
        Inventory inv = player.getInventory();
        // Scans the stacks from getNonEquipmentItems plus the offhand item. The result replaces
        // progress, so progress falls if the fluid leaves the inventory.
        return held(Iterables.concat(inv.getNonEquipmentItems(), List.of(player.getOffhandItem())),
                FluidHelper.getInstance());
    }

    /** Sums matching fluid across {@code stacks}, stopping once the target is reached. */
    long held(Iterable<ItemStack> stacks, FluidHelper helper) {
        // Builds the predicate once, so every stack is tested against the same matcher.
        Predicate<Fluid> matches = matches();
        long found = 0;
        for (ItemStack stack : stacks) {
            // Once found reaches the target, the remaining stacks are skipped.
            if (found >= amount) break;
            if (!stack.isEmpty()) found += helper.fluidAmount(stack, matches);
        }
        // Caps any overshoot: with a target of 1500 and two stacks holding 1000 each, found
        // reaches 2000 and 1500 is returned.
        return Math.min(found, amount);
    }

    @Override
    public boolean submittable() {
        return mode == ItemTask.Mode.CONSUME;
    }

    @Override
    public long submit(ServerPlayer player, long current) {
        return submit(player, current, FluidHelper.getInstance());
    }

    /** Drains matching fluid out of the player's containers. */
    long submit(ServerPlayer player, long current, FluidHelper helper) {
        if (mode != ItemTask.Mode.CONSUME) return current;
        // Requests only the remainder. With a target of 1000 and current at 400, up to 600 is
        // asked for, and whatever drainFluid reports is added.
        return current + helper.drainFluid(player, matches(), amount - current);
    }

    public List<Fluid> fluids() {
        // A tag that does not resolve gives an empty list, not an error.
        if (fluid.startsWith("#")) {
            return BuiltInRegistries.FLUID.get(TagKey.create(Registries.FLUID,
                            Identifier.parse(fluid.substring(1))))
                    .map(set -> set.stream().map(Holder::value).toList())
                    .orElse(List.of());
        }
        // An id that is not registered gives an empty list.
        return BuiltInRegistries.FLUID.getOptional(Identifier.parse(fluid)).stream().toList();
    }

    /** Buckets of fluids with one. Fluids without remain tracked, just not pictured. */
    public List<ItemStack> buckets() {
        // Drops fluids whose bucket is air. distinct() removes repeats when several fluids share
        // one bucket item, such as a source fluid and its flowing form.
        return fluids().stream()
                .map(Fluid::getBucket)
                .filter(item -> item != Items.AIR)
                .distinct()
                .map(ItemStack::new)
                .toList();
    }

    @Override
    public Component describe() {
        Component name;
        if (fluid.startsWith("#")) {
            name = Names.tag(fluid.substring(1));
        } else {
            name = BuiltInRegistries.FLUID.getOptional(Identifier.parse(fluid))
                    .map(Names::fluid)
                    .orElseGet(() -> Component.literal(Names.humanize(fluid)));
        }
        // The key suffix is the mode's serialized name, "detect" or "consume".
        return Component.translatable("embersquesting.task.fluid." + mode.getSerializedName(),
                count(amount), name);
    }

    @Override
    public String count(long value) {
        return Component.translatable("embersquesting.unit.mb",
                String.format(Locale.ROOT, "%,d", value)).getString();
    }

    @Override
    public ItemStack icon() {
        List<ItemStack> buckets = buckets();
        // Falls back to a plain bucket when no fluid resolves to a bucket item.
        return buckets.isEmpty() ? new ItemStack(Items.BUCKET) : buckets.getFirst();
    }

    @Override
    public List<ItemStack> iconFrames() {
        List<ItemStack> buckets = buckets();
        // Frames are returned only when there are at least two buckets; otherwise the list is
        // empty and the single icon() is shown.
        return buckets.size() > 1 ? buckets : List.of();
    }
}
