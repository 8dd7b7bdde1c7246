/*
 * A quest task that counts right-clicks on entities, up to a target of count. Each USE_ENTITY
 * event that passes the optional item filter and the optional entity filter adds one. The entity
 * filter is an entity type id or a #-prefixed entity type tag. With no item icon, a named entity
 * type shows its spawn egg, and a lead is shown for tags, unknown types or types without an egg.
 * Descriptions substitute any-item or any-entity text when a filter is absent.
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
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;

import org.jetbrains.annotations.Nullable;

/** Right-click an entity (optionally, with a given item) {@link #count} times. */
public record UseOnEntityTask(Optional<ItemMatch> item, Optional<String> entity, int count) implements Task {
	/**
	 * count is at least 1 and defaults to 1. With neither item nor entity given, any right-click
	 * on any entity counts.
	 */
	public static final MapCodec<UseOnEntityTask> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
		ItemMatch.OPTIONAL.forGetter(UseOnEntityTask::item),
		Names.REF.optionalFieldOf("entity").forGetter(UseOnEntityTask::entity),
		Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("count", 1).forGetter(UseOnEntityTask::count))
		.apply(i, UseOnEntityTask::new));

	@Override
	public TaskType<?> type() { return Tasks.USE_ON_ENTITY; }

	@Override
	public long target() { return this.count; }

	@Override
	public Set<Hook> hooks() { return EnumSet.of(Hook.USE_ENTITY); }

	@Override
	public long onUseEntity(ServerPlayer player, Entity target, ItemStack used, long current) {
		if (this.item.isPresent() && !this.item.get().matches(used, player))
			return current;

		if (this.entity.isPresent()) {
			var ref = this.entity.get();
			// A leading # tests the entity against an entity type tag. Otherwise the entity type's
			// registry key must equal the parsed id exactly.
			boolean fits = ref.startsWith("#")
				? target.is(TagKey.create(Registries.ENTITY_TYPE, Identifier.parse(ref.substring(1))))
				: BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).equals(Identifier.parse(ref));

			if (!fits)
				return current;
		}

		return current + 1;
	}

	@Override
	public ItemStack icon(HolderLookup.Provider registries) {
		// Tries the item filter's registry-aware icon first and falls back to the no-argument icon
		// when that is empty.
		var stack = this.item.map(i -> i.icon(registries)).orElse(ItemStack.EMPTY);
		return stack.isEmpty() ? icon() : stack;
	}

	@Override
	public ItemStack icon() {
		var held = this.item.map(Names::icon).orElse(ItemStack.EMPTY);

		if (!held.isEmpty())
			return held;

		// a named entity + no item: show its spawn egg rather than a lead.
		var entities = this.entity.filter(r -> !r.startsWith("#"))
			.flatMap(r -> BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.parse(r)));

		// SpawnEggItem.byId maps the entity type to its egg holder when one exists. An empty
		// Optional at any step leaves egg null, so the lead is used.
		Item egg = entities.flatMap(SpawnEggItem::byId).map(Holder::value).orElse(null);
		return new ItemStack(egg != null ? egg : Items.LEAD);
	}

	@Override
	public Component describe() {
		// Passes null registries, so item names are resolved by Names.item without a lookup.
		return describe(null);
	}

	@Override
	public Component describe(@Nullable HolderLookup.Provider registries) {
		var item = this.item.map(i -> Names.item(i, registries)).orElseGet(() -> Component.translatable("embersquesting.task.any_item"));
		var entity = this.entity.map(r -> Names.named("entity", r)).orElseGet(() -> Component.translatable("embersquesting.task.any_entity"));

		// A count of 1 uses the .one key, which takes no number. Otherwise the count, the item and
		// the entity fill the plural key.
		return this.count == 1
			? Component.translatable("embersquesting.task.use_on_entity.one", item, entity)
			: Component.translatable("embersquesting.task.use_on_entity", this.count, item, entity);
	}
}
