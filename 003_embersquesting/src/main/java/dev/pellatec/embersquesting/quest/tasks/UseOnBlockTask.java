/*
 * A quest task that counts right-clicks on blocks, up to a target of count. Each USE_BLOCK event
 * that passes the optional item filter and the optional block filter adds one. The block reference
 * is either a block id or, with a leading #, a block tag. The icon prefers the item filter's icon,
 * then the named block's item, then a stick. Descriptions substitute any-item or any-block text
 * when a filter is absent.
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

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** Right-click a block (optionally, with a given item) {@link #count} times. */
public record UseOnBlockTask(Optional<ItemMatch> item, Optional<String> block, int count) implements Task {
	/**
	 * count is at least 1 and defaults to 1. With neither item nor block given, any right-click on
	 * any block counts.
	 */
	public static final MapCodec<UseOnBlockTask> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
		ItemMatch.OPTIONAL.forGetter(UseOnBlockTask::item),
		Names.REF.optionalFieldOf("block").forGetter(UseOnBlockTask::block),
		Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("count", 1).forGetter(UseOnBlockTask::count))
		.apply(i, UseOnBlockTask::new));

	@Override
	public TaskType<?> type() { return Tasks.USE_ON_BLOCK; }

	@Override
	public long target() { return this.count; }

	@Override
	public Set<Hook> hooks() { return EnumSet.of(Hook.USE_BLOCK); }

	@Override
	public long onUseBlock(ServerPlayer player, BlockPos pos, BlockState state, ItemStack used, long current) {
		if (this.item.isPresent() && !this.item.get().matches(used, player))
			return current;

		if (this.block.isPresent()) {
			var ref = this.block.get();
			// A leading # selects tag matching, so #minecraft:logs tests the tag minecraft:logs.
			// Otherwise the block's registry key must equal the parsed id exactly.
			boolean fits = ref.startsWith("#")
				? state.is(TagKey.create(Registries.BLOCK, Identifier.parse(ref.substring(1))))
				: BuiltInRegistries.BLOCK.getKey(state.getBlock()).equals(Identifier.parse(ref));

			if (!fits)
				return current;
		}

		return current + 1;
	}

	@Override
	public ItemStack icon(HolderLookup.Provider registries) {
		// Tries the item filter's registry-aware icon first and falls back to the no-argument icon
		// when that yields an empty stack.
		var stack = this.item.map(i -> i.icon(registries)).orElse(ItemStack.EMPTY);
		return stack.isEmpty() ? icon() : stack;
	}

	@Override
	public ItemStack icon() {
		var held = this.item.map(Names::icon).orElse(ItemStack.EMPTY);

		// Without an item icon, a tag reference is skipped because it names no single block. A
		// block whose item form is empty also falls through to the stick.
		if (!held.isEmpty())
			return held;

		// fall back to the block itself so the task doesn't render a bare stick.
		return this.block.filter(r -> !r.startsWith("#"))
			.flatMap(r -> BuiltInRegistries.BLOCK.getOptional(Identifier.parse(r)))
			.map(ItemStack::new)
			.filter(s -> !s.isEmpty())
			.orElseGet(() -> new ItemStack(Items.STICK));
	}

	@Override
	public Component describe() {
		// Passes null registries, so item names are resolved by Names.item without a lookup.
		return describe(null);
	}

	@Override
	public Component describe(@Nullable HolderLookup.Provider registries) {
		var item = this.item.map(i -> Names.item(i, registries)).orElseGet(() -> Component.translatable("embersquesting.task.any_item"));
		var block = this.block.map(r -> Names.named("block", r)).orElseGet(() -> Component.translatable("embersquesting.task.any_block"));

		// A count of 1 uses the .one key, which takes no number. A count of 5 passes 5, the item
		// and the block as arguments.
		return this.count == 1
			? Component.translatable("embersquesting.task.use_on_block.one", item, block)
			: Component.translatable("embersquesting.task.use_on_block", this.count, item, block);
	}
}
