/*
 * Defines a quest task that completes when a player looks at a matching block or entity,
 * optionally for a minimum number of ticks. The codec demands exactly one target, given as an id
 * or a #tag. observes decides whether the current hit result matches, and onObserve turns how long
 * the target has been held into progress toward a goal of 1. icon and describe present the target,
 * falling back to a spyglass when no item stands for it.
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
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Look at a block or an entity, optionally for a number of ticks.
 */
public record ObserveTask(Optional<String> block, Optional<String> entity, int ticks) implements Task {

    /**
     * Block and entity are mutually exclusive and one of them is required; ticks defaults to 0 and
     * may not be negative.
     */
    public static final MapCodec<ObserveTask> CODEC = RecordCodecBuilder.<ObserveTask>mapCodec(instance -> instance.group(
            Names.REF.optionalFieldOf("block").forGetter(ObserveTask::block),
            Names.REF.optionalFieldOf("entity").forGetter(ObserveTask::entity),
            Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("ticks", 0).forGetter(ObserveTask::ticks)
    ).apply(instance, ObserveTask::new)).validate(task -> task.block.isPresent() == task.entity.isPresent()
            ? DataResult.error(() -> "Observe task needs either a block or an entity")
            : DataResult.success(task));

    @Override
    public TaskType<?> type() {
        return Tasks.OBSERVE;
    }

    @Override
    public long target() {
        return 1;
    }

    @Override
    public Set<Hook> hooks() {
        return EnumSet.of(Hook.OBSERVE);
    }

    @Override
    public boolean observes(ServerPlayer player, HitResult hit) {
        // The type check excludes misses, which also arrive as BlockHitResult; a block hit then
        // counts only if the block matcher accepts it.
        if (hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK) {
            return matches(player.level().getBlockState(blockHit.getBlockPos()));
        }
        // Entities match by type, so any entity of that type counts.
        if (hit instanceof EntityHitResult entityHit) return matches(entityHit.getEntity().getType());
        return false;
    }

    @Override
    public long onObserve(long held, long current) {
        // held is compared against the required ticks. With ticks at 40, a held of 39 leaves
        // progress as it is and 40 completes the task; with ticks at 0, any observation completes
        // it.
        return held >= ticks ? 1 : current;
    }

    public boolean matches(BlockState state) {
        // An entity-only task never matches a block.
        if (block.isEmpty()) return false;
        String ref = block.get();
        // A tag ref tests membership through the block state; a plain ref compares the block's
        // registry id.
        return ref.startsWith("#")
                ? state.is(TagKey.create(Registries.BLOCK, Identifier.parse(ref.substring(1))))
                : BuiltInRegistries.BLOCK.getKey(state.getBlock()).equals(Identifier.parse(ref));
    }

    public boolean matches(EntityType<?> type) {
        if (entity.isEmpty()) return false;
        String ref = entity.get();
        // Entity tags are checked through the type's built-in registry holder.
        return ref.startsWith("#")
                ? type.builtInRegistryHolder().is(TagKey.create(Registries.ENTITY_TYPE, Identifier.parse(ref.substring(1))))
                : BuiltInRegistries.ENTITY_TYPE.getKey(type).equals(Identifier.parse(ref));
    }

    @Override
    public ItemStack icon() {
        if (block.isPresent()) {
            // A plain block id shows the block's own item; a tag, an unknown id or a block without
            // an item falls back to the spyglass.
            return block.filter(ref -> !ref.startsWith("#"))
                    .flatMap(ref -> BuiltInRegistries.BLOCK.getOptional(Identifier.parse(ref)))
                    .map(ItemStack::new)
                    .filter(stack -> !stack.isEmpty())
                    .orElseGet(() -> new ItemStack(Items.SPYGLASS));
        }
        // For an entity, the icon is its spawn egg; a tag, an unknown type or a type without an
        // egg yields null and the spyglass.
        Item egg = entity.filter(ref -> !ref.startsWith("#"))
                .flatMap(ref -> BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.parse(ref)))
                .flatMap(SpawnEggItem::byId)
                .map(Holder::value)
                .orElse(null);
        return new ItemStack(egg == null ? Items.SPYGLASS : egg);
    }

    @Override
    public Component describe() {
        Component target = block.map(ref -> Names.named("block", ref))
                .orElseGet(() -> Names.named("entity", entity.get()));
        // Zero ticks uses the untimed wording.
        if (ticks == 0) return Component.translatable("embersquesting.task.observe", target);
        return Component.translatable("embersquesting.task.observe.timed", target,
                Component.translatable("embersquesting.unit.seconds", seconds()));
    }

    /** Whole seconds stay whole; anything else is shown as a decimal. */
    private String seconds() {
        // Twenty ticks make a second, so 40 ticks shows 2 and 30 ticks shows 1.5.
        return ticks % 20 == 0 ? Integer.toString(ticks / 20) : Double.toString(ticks / 20.0);
    }
}
