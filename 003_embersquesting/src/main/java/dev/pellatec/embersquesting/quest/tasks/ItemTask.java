/*
 * Defines a quest task for holding items matched by ItemMatch, or for handing them in. In detect
 * mode, the inventory is recounted on each tick and progress is set to the capped count. In
 * consume mode, tick leaves progress alone; submission removes matching items and adds how many
 * were taken. describe() chooses a translation key from the mode and names the target by item id,
 * tag or filter. FluidTask reuses Mode.
 */
package dev.pellatec.embersquesting.quest.tasks;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.ItemFilter;
import dev.pellatec.embersquesting.quest.ItemMatch;
import dev.pellatec.embersquesting.quest.Task;
import dev.pellatec.embersquesting.quest.TaskType;
import dev.pellatec.embersquesting.quest.Tasks;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Detect mode polls the inventory on tick; consume mode waits for submission and takes the
 * items. Counts are capped at the target.
 */
public record ItemTask(ItemMatch match, int count, Mode mode) implements Task {
    /**
     * count must be at least 1 and defaults to 1. mode defaults to detect.
     */
    public static final MapCodec<ItemTask> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            ItemMatch.MAP.forGetter(ItemTask::match),
            Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("count", 1).forGetter(ItemTask::count),
            Mode.CODEC.optionalFieldOf("mode", Mode.DETECT).forGetter(ItemTask::mode)
    ).apply(i, ItemTask::new));

    public enum Mode implements StringRepresentable {
        DETECT,
        CONSUME;

        public static final Codec<Mode> CODEC = StringRepresentable.fromEnum(Mode::values);

        @Override
        public String getSerializedName() {
            // The lowercase names "detect" and "consume" serve both as serialized values and as
            // translation key suffixes.
            return name().toLowerCase();
        }
    }

    @Override
    public TaskType<?> type() {
        return Tasks.ITEM;
    }

    @Override
    public long target() {
        return count;
    }

    @Override
    public Set<Hook> hooks() {
        return EnumSet.of(Hook.TICK, Hook.SUBMIT);
    }

    @Override
    public long tick(ServerPlayer player, long current) {
        // A consume task does not change on tick.
        if (mode != Mode.DETECT) return current;
        Inventory inv = player.getInventory();
        long found = 0;
        // Walks every container slot, so equipped items count too.
        for (int i = 0; i < inv.getContainerSize() && found < count; i++) {
            ItemStack stack = inv.getItem(i);
            if (match.matches(stack, player)) found += stack.getCount();
        }
        // The result replaces progress rather than adding to it. With count 10 and 6 matching
        // items held, progress is 6, and it drops if items are removed.
        return Math.min(found, count);
    }

    @Override
    public boolean submittable() {
        return mode == Mode.CONSUME;
    }

    @Override
    public long submit(ServerPlayer player, long current) {
        if (mode != Mode.CONSUME) return current;
        // Asks only for what remains: with count 16 and current 10, at most 6 items are taken.
        return current + take(player.getInventory(), count - current, player.registryAccess());
    }

    /** Removes matching items from the inventory, returning how many were taken. */
    long take(Inventory inv, long left, HolderLookup.Provider registries) {
        long removed = 0;
        // Only non-equipment slots are taken from.
        for (int i = 0; i < inv.getNonEquipmentItems().size() && removed < left; i++) {
            ItemStack stack = inv.getNonEquipmentItems().get(i);
            if (match.matches(stack, registries)) {
                // The cast cannot overflow because the value is at most the stack's int count. A
                // stack of 64 with 6 still needed shrinks by 6.
                int take = (int) Math.min(stack.getCount(), left - removed);
                stack.shrink(take);
                removed += take;
            }
        }
        // Marks the inventory changed only when something was actually removed.
        if (removed > 0) inv.setChanged();
        return removed;
    }

    @Override
    public Component describe() {
        return describe(null);
    }

    @Override
    public Component describe(@Nullable HolderLookup.Provider registries) {
        String key = "embersquesting.task.item." + mode.getSerializedName();
        if (match.item().isEmpty()) {
            // No item id: describe by tag, else by filter.
            Object what = match.tag().isPresent() ? Names.humanize(match.tag().get().location().toString())
                    : match.filter().map(ItemFilter::describe).orElse(Component.literal("?"));
            return Component.translatable(key + ".tag", count, what);
        }
        // An item id: prefer the match's "any" name, else the icon's hover name.
        Optional<Component> any = match.anyName();
        if (any.isPresent()) return Component.translatable(key + ".tag", count, any.get());
        // An empty icon falls back to the humanized item id.
        ItemStack icon = match.icon(registries);
        return Component.translatable(key, count,
                icon.isEmpty() ? Component.literal(Names.humanize(match.item().get().toString())) : icon.getHoverName());
    }

    public List<ItemStack> icons() {
        return match.icons();
    }

    public List<ItemStack> icons(HolderLookup.Provider registries) {
        return match.icons(registries);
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
