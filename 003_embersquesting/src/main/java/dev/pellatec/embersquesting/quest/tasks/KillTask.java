/*
 * Defines a quest task that counts kills of an entity type or an entity tag, adding one for each
 * qualifying kill. Kills arrive through the kill hook with an indirect flag, and indirect kills
 * are ignored when pets is false. The victim must then pass every filter that is set: type id,
 * tag, exact custom name and NBT predicate. The codec rejects a task that has neither an entity
 * nor a tag. The icon is the entity's spawn egg when one exists.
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

import net.minecraft.advancements.predicates.NbtPredicate;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;

/**
 * Credits kills. {@code pets} controls whether kills counted as indirect advance the task.
 */
public record KillTask(Optional<Identifier> entity, Optional<TagKey<EntityType<?>>> tag, int count,
                       boolean pets, Optional<String> name, Optional<NbtPredicate> nbt) implements Task {
    /**
     * A tag is written as a plain id, without "#", and is wrapped into an entity-type tag key when
     * decoded.
     */
    private static final Codec<TagKey<EntityType<?>>> TAG = Identifier.CODEC
            .xmap(id -> TagKey.create(Registries.ENTITY_TYPE, id), TagKey::location);

    /**
     * count must be at least 1, and pets defaults to true. After decoding, validation fails unless
     * an entity or a tag is present.
     */
    public static final MapCodec<KillTask> CODEC = RecordCodecBuilder.<KillTask>mapCodec(i -> i.group(
            Identifier.CODEC.optionalFieldOf("entity").forGetter(KillTask::entity),
            TAG.optionalFieldOf("tag").forGetter(KillTask::tag),
            Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("count", 1).forGetter(KillTask::count),
            Codec.BOOL.optionalFieldOf("pets", true).forGetter(KillTask::pets),
            Codec.STRING.optionalFieldOf("name").forGetter(KillTask::name),
            NbtPredicate.CODEC.optionalFieldOf("nbt").forGetter(KillTask::nbt)
    ).apply(i, KillTask::new)).validate(task -> task.entity().isEmpty() && task.tag().isEmpty()
            ? DataResult.error(() -> "Kill task needs an entity or a tag")
            : DataResult.success(task));

    /** Counts all kills. Pet-backed kills always count for this constructor. */
    public KillTask(Optional<Identifier> entity, Optional<TagKey<EntityType<?>>> tag, int count) {
        // Delegates with pets set to true.
        this(entity, tag, count, true);
    }

    /** Without a name or NBT filter. */
    public KillTask(Optional<Identifier> entity, Optional<TagKey<EntityType<?>>> tag, int count, boolean pets) {
        // The name and NBT filters are left empty, so only the type, tag and pets rules apply.
        this(entity, tag, count, pets, Optional.empty(), Optional.empty());
    }

    @Override
    public TaskType<?> type() {
        return Tasks.KILL;
    }

    @Override
    public ItemStack icon() {
        // The chain yields null when no entity is set, the id is not registered, or the entity has
        // no spawn egg. The icon then falls back to an iron sword.
        Item egg = entity.flatMap(BuiltInRegistries.ENTITY_TYPE::getOptional)
                .flatMap(SpawnEggItem::byId)
                .map(Holder::value)
                .orElse(null);
        return new ItemStack(egg == null ? Items.IRON_SWORD : egg);
    }

    @Override
    public long target() {
        return count;
    }

    @Override
    public Set<Hook> hooks() {
        return EnumSet.of(Hook.KILL);
    }

    @Override
    public long onKill(ServerPlayer player, LivingEntity killed, boolean indirect, long current) {
        // Checked first, so an indirect kill with pets off never reaches the other filters.
        if (indirect && !pets) return current;
        // Compares the victim's registry id with the configured id.
        if (entity.isPresent() && !BuiltInRegistries.ENTITY_TYPE.getKey(killed.getType()).equals(entity.get())) {
            return current;
        }
        // When both entity and tag are set, the victim must satisfy both.
        if (tag.isPresent() && !killed.is(tag.get())) return current;
        // The name filter needs an exact match on the custom name.
        if (name.isPresent() && (killed.getCustomName() == null
                || !killed.getCustomName().getString().equals(name.get()))) {
            return current;
        }
        // The NBT predicate is tested against the killed entity itself.
        if (!nbt.isEmpty() && !nbt.get().matches(killed)) return current;
        // Each qualifying kill adds exactly one, and this method does not cap the result at the
        // target.
        return current + 1;
    }

    @Override
    public Component describe() {
        // Uses the tag name when no entity is set. The codec guarantees that one of the two is
        // present for decoded tasks.
        Component target = entity.map(id -> BuiltInRegistries.ENTITY_TYPE.getOptional(id)
                        .map(EntityType::getDescription)
                        .orElse(Component.literal(Names.humanize(id.toString()))))
                .orElseGet(() -> Names.tag(tag.get().location().toString()));
        // With a name filter, show the name alongside the type.
        if (name.isPresent()) target = Component.translatable("embersquesting.task.kill.named", target, name.get());
        // A count of 1 uses the singular key, which takes no number.
        return count == 1
                ? Component.translatable("embersquesting.task.kill.one", target)
                : Component.translatable("embersquesting.task.kill", count, target);
    }
}
