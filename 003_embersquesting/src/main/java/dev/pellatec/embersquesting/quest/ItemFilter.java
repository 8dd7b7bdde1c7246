package dev.pellatec.embersquesting.quest;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import dev.pellatec.embersquesting.quest.tasks.Names;
import dev.pellatec.embersquesting.server.compat.Hooks;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.ObjIntConsumer;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

import org.jetbrains.annotations.Nullable;

/**
 * A tree of item checks that says which stacks a task accepts.
 * <p>The toString form is the stored text form:
 * {@code and(item(minecraft:apple) name(Golden))} reads like the definition itself.
 * Parens nest, and {@code \(} {@code \)} {@code \\} escape them inside an argument.
 */
public sealed interface ItemFilter
		permits ItemFilter.All, ItemFilter.Any, ItemFilter.Not, ItemFilter.OnlyOne, ItemFilter.Expression,
				ItemFilter.Is, ItemFilter.InTag, ItemFilter.FromMod, ItemFilter.Block,
				ItemFilter.Components, ItemFilter.Named, ItemFilter.Enchanted, ItemFilter.Brewed,
				ItemFilter.OfRarity, ItemFilter.Custom, ItemFilter.Compare {

	/** Stored as the filter's text form. */
	Codec<ItemFilter> CODEC = Codec.STRING.comapFlatMap(ItemFilter::parse, ItemFilter::toString);

	/** Prefix that filter names may carry; it is stripped when parsing. */
	String PREFIX = "ftbfiltersystem:";

	boolean test(ItemStack stack, @Nullable HolderLookup.Provider registries);

	Component describe();

	/** Up to 64 stacks that pass, tested without registries. */
	default List<ItemStack> examples() {
		// Registries are null here, so Components checks pass automatically. Examples are
		// therefore narrowed only by the other checks.
		return candidates(this).map(ItemStack::new).filter(stack -> !stack.isEmpty() && test(stack, null)).limit(64).toList();
	}

	static DataResult<ItemFilter> parse(String filter) {
		try {
			return DataResult.success(top(filter));
		} catch (IllegalArgumentException error) {
			return DataResult.error(error::getMessage);
		}
	}

	// Combinators

	/** And over a list. Negated parts read as an except in describe. */
	record All(List<ItemFilter> filters) implements ItemFilter {
		@Override
		public boolean test(ItemStack stack, @Nullable HolderLookup.Provider registries) {
			return filters.stream().allMatch(filter -> filter.test(stack, registries));
		}

		@Override
		public Component describe() {
			// When everything is negated, or nothing is, the list is joined plainly with and.
			var positive = filters.stream().filter(f -> !(f instanceof Not)).toList();

			if (positive.isEmpty() || positive.size() == filters.size()) {
				return join(filters, Component.translatable("embersquesting.filter.and.join"));
			}

			// The first set is required, the second is refused.
			var negative = filters.stream()
					.filter(Not.class::isInstance)
					.map(f -> ((Not) f).filter())
					.flatMap(f -> f instanceof Any any ? any.filters().stream() : Stream.of(f))
					.toList();

			return Component.translatable(
					"embersquesting.filter.except",
					join(positive, Component.translatable("embersquesting.filter.and.join")),
					join(negative, Component.translatable("embersquesting.filter.or.join"))
			);
		}

		@Override
		public String toString() {
			return write("and", filters);
		}
	}

	record Any(List<ItemFilter> filters) implements ItemFilter {
		@Override
		public boolean test(ItemStack stack, @Nullable HolderLookup.Provider registries) {
			return filters.stream().anyMatch(filter -> filter.test(stack, registries));
		}

		@Override
		public Component describe() {
			return join(filters, Component.translatable("embersquesting.filter.or.join"));
		}

		@Override
		public String toString() {
			return write("or", filters);
		}
	}

	record Not(ItemFilter filter) implements ItemFilter {
		@Override
		public boolean test(ItemStack stack, @Nullable HolderLookup.Provider registries) {
			return !filter.test(stack, registries);
		}

		@Override
		public Component describe() {
			return Component.translatable("embersquesting.filter.not", part(filter));
		}

		@Override
		public String toString() {
			return write("not", List.of(filter));
		}
	}

	record OnlyOne(List<ItemFilter> filters) implements ItemFilter {
		@Override
		public boolean test(ItemStack stack, @Nullable HolderLookup.Provider registries) {
			// The limit(2) stops the scan after a second match, because any count past one already
			// fails.
			return filters.stream().filter(filter -> filter.test(stack, registries)).limit(2).count() == 1L;
		}

		@Override
		public Component describe() {
			return Component.translatable("embersquesting.filter.only_one", join(filters, Component.literal(", ")));
		}

		@Override
		public String toString() {
			return write("only_one", filters);
		}
	}

	/**
	 * A named filter lifted into the tree. It tests like its filter,
	 * and the name, when set, is what describe shows.
	 */
	record Expression(ItemFilter filter, String name) implements ItemFilter {
		@Override
		public boolean test(ItemStack stack, @Nullable HolderLookup.Provider registries) {
			return filter.test(stack, registries);
		}

		@Override
		public Component describe() {
			return name.isEmpty() ? filter.describe() : Component.literal(name);
		}

		@Override
		public String toString() {
			return "expression(" + filter + (name.isEmpty() ? "" : "/" + escape(name)) + ")";
		}
	}

	// Leaves

	record Is(Identifier id) implements ItemFilter {
		@Override
		public boolean test(ItemStack stack, @Nullable HolderLookup.Provider registries) {
			// The registry key is compared rather than the item, so an id that is not registered
			// matches no stack.
			return BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(id);
		}

		@Override
		public Component describe() {
			return BuiltInRegistries.ITEM.getOptional(id)
					.map(item -> new ItemStack(item).getHoverName())
					.orElseGet(() -> Component.literal(Names.humanize(id.toString())));
		}

		@Override
		public String toString() {
			return "item(" + escape(id.toString()) + ")";
		}
	}

	record InTag(TagKey<Item> tag) implements ItemFilter {
		@Override
		public boolean test(ItemStack stack, @Nullable HolderLookup.Provider registries) {
			return stack.is(tag);
		}

		@Override
		public Component describe() {
			// Shown as a readable form of the tag id.
			return Component.literal(Names.humanize(tag.location().toString()));
		}

		@Override
		public String toString() {
			return "item_tag(" + escape(tag.location().toString()) + ")";
		}
	}

	record FromMod(String namespace) implements ItemFilter {
		@Override
		public boolean test(ItemStack stack, @Nullable HolderLookup.Provider registries) {
			return BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace().equals(namespace);
		}

		@Override
		public Component describe() {
			return Component.translatable("embersquesting.filter.mod", Names.humanize(namespace));
		}

		@Override
		public String toString() {
			return "mod(" + escape(namespace) + ")";
		}
	}

	record Block() implements ItemFilter {
		@Override
		public boolean test(ItemStack stack, @Nullable HolderLookup.Provider registries) {
			// Block items whose block's default state is air do not count as blocks.
			return stack.getItem() instanceof BlockItem block && !block.getBlock().defaultBlockState().isAir();
		}

		@Override
		public Component describe() {
			return Component.translatable("embersquesting.filter.block");
		}

		@Override
		public String toString() {
			return "block()";
		}
	}

	/** Matches the stack's data against an NBT pattern, strictly or fuzzily. */
	record Components(CompoundTag tag, boolean fuzzy) implements ItemFilter {
		@Override
		public boolean test(ItemStack stack, @Nullable HolderLookup.Provider registries) {
			// Without registries the data can't be compared, so it passes.
			return registries == null || new ItemMatch(
					Optional.empty(), Optional.empty(), Optional.of(tag),
					fuzzy ? ItemMatch.Compare.FUZZY : ItemMatch.Compare.STRICT, false
			).matches(stack, registries);
		}

		@Override
		public Component describe() {
			return Component.translatable("embersquesting.filter.component", tag.toString());
		}

		@Override
		public String toString() {
			return "component(" + (fuzzy ? "fuzzy:" : "strict:") + escape(tag.toString()) + ")";
		}
	}

	/** A case-insensitive substring of the stack's current display name, so renames count. */
	record Named(String text) implements ItemFilter {
		@Override
		public boolean test(ItemStack stack, @Nullable HolderLookup.Provider registries) {
			// Formatting codes are stripped before the compare.
			return ChatFormatting.stripFormatting(stack.getHoverName().getString()).toLowerCase(Locale.ROOT)
					.contains(text.toLowerCase(Locale.ROOT));
		}

		@Override
		public Component describe() {
			return Component.translatable("embersquesting.filter.name", text);
		}

		@Override
		public String toString() {
			return "name(" + escape(text) + ")";
		}
	}

	/**
	 * How strong an enchantment is on the stack, e.g. {@code enchantment(minecraft:sharpness >= 3)}.
	 * A bare id, without an operator, asks for the enchantment at any level.
	 */
	record Enchanted(Identifier id, ItemFilter.Op op, int level) implements ItemFilter {
		/** Is this the bare id form, so it reads back as just {@code enchantment(id)}. */
		public boolean anyLevel() {
			// GE 1 is exactly what a bare id parses to. So enchantment(x >=1) is written back in
			// the short form, and the two forms are the same filter.
			return op == ItemFilter.Op.GE && level == 1;
		}

		@Override
		public boolean test(ItemStack stack, @Nullable HolderLookup.Provider registries) {
			// When the enchantment is absent, max falls back to 0. That means "< 3" and "!= 2"
			// pass for stacks without it, while the bare form fails for them.
			var levels = EnchantmentHelper.getEnchantmentsForCrafting(stack);

			var max = levels.entrySet().stream()
					.filter(entry -> entry.getKey().is(id))
					.mapToInt(Object2IntMap.Entry::getIntValue)
					.max()
					.orElse(0);

			return op.test(Integer.compare(max, level));
		}

		@Override
		public Component describe() {
			return Component.translatable(
					"embersquesting.filter.enchantment",
					Names.humanize(id.toString()) + (anyLevel() ? "" : " " + op.symbol + " " + level)
			);
		}

		@Override
		public String toString() {
			// No space goes between the operator and the level, for example "sharpness >=3". The
			// parser trims around the number, so this reads back the same.
			return "enchantment(" + escape(id.toString()) + (anyLevel() ? "" : " " + op.symbol + level) + ")";
		}
	}

	/** A specific potion, read from the potion contents component. */
	record Brewed(Identifier id) implements ItemFilter {
		@Override
		public boolean test(ItemStack stack, @Nullable HolderLookup.Provider registries) {
			PotionContents contents = stack.get(DataComponents.POTION_CONTENTS);
			return contents != null && contents.potion()
					.filter(potion -> potion.is(id))
					.isPresent();
		}

		@Override
		public Component describe() {
			return Component.translatable("embersquesting.filter.potion", Names.humanize(id.toString()));
		}

		@Override
		public String toString() {
			return "potion(" + escape(id.toString()) + ")";
		}
	}

	/** The item's rarity. */
	record OfRarity(Rarity rarity) implements ItemFilter {
		@Override
		public boolean test(ItemStack stack, @Nullable HolderLookup.Provider registries) {
			return stack.getRarity() == rarity;
		}

		@Override
		public Component describe() {
			return Component.translatable("embersquesting.filter.rarity", Names.humanize(key()));
		}

		@Override
		public String toString() {
			return "rarity(" + key() + ")";
		}

		private String key() {
			return rarity.name().toLowerCase(Locale.ROOT);
		}
	}

	/** A check answered by an outside hook for the given id, with optional data after a slash. */
	record Custom(String id, String data) implements ItemFilter {
		@Override
		public boolean test(ItemStack stack, @Nullable HolderLookup.Provider registries) {
			return Hooks.kubeItemFilter.test(this, stack);
		}

		@Override
		public Component describe() {
			return Component.translatable("embersquesting.filter.custom", id);
		}

		@Override
		public String toString() {
			// Slashes in the id are escaped so parsing splits only at the data slash.
			return "custom(" + escape(id).replace("/", "\\/") + (data.isEmpty() ? "" : "/" + escape(data)) + ")";
		}
	}

	// Terms and comparisons

	/**
	 * A number the stack carries and a comparison against it, e.g. {@code durability(>80%)}.
	 * <p>Only durability takes a percent, because only durability is measured against a maximum.
	 */
	record Compare(Stat stat, Op op, int value, boolean percent) implements ItemFilter {
		@Override
		public boolean test(ItemStack stack, @Nullable HolderLookup.Provider registries) {
			var have = switch (stat) {
				case DURABILITY -> {
					// Percent of what is left.
					if (!stack.isDamageableItem()) yield 0d;

					// Example: with max damage 250 and damage 50, the percent is 80.0 and the
					// plain value is 200. The int target is compared as a double, so
					// durability(>80%) fails here and durability(>=80%) passes.
					yield percent
							? 100d * (stack.getMaxDamage() - stack.getDamageValue()) / stack.getMaxDamage()
							: (double) stack.getMaxDamage() - stack.getDamageValue();
				}
				case FOOD_VALUE -> {
					FoodProperties food = stack.get(DataComponents.FOOD);
					yield food == null ? 0d : food.nutrition();
				}
				case STACK_SIZE -> (double) stack.getCount();
				case MAX_STACK_SIZE -> (double) stack.getMaxStackSize();
			};

			return op.test(Double.compare(have, value));
		}

		@Override
		public Component describe() {
			return Component.translatable("embersquesting.filter." + stat.key(), op.symbol + " " + value + (percent ? "%" : ""));
		}

		@Override
		public String toString() {
			return stat.key() + "(" + op.symbol + value + (percent ? "%" : "") + ")";
		}
	}

	/** What a {@link Compare} reads off the stack. */
	enum Stat {
		DURABILITY,
		FOOD_VALUE,
		STACK_SIZE,
		MAX_STACK_SIZE;

		public String key() {
			return name().toLowerCase(Locale.ROOT);
		}
	}

	enum Op {
		NE("!="),
		GE(">="),
		LE("<="),
		EQ("="),
		GT(">"),
		LT("<");

		public final String symbol;

		Op(String symbol) {
			this.symbol = symbol;
		}

		/** Whether a compare result satisfies this operator. */
		public boolean test(int compared) {
			return switch (this) {
				case EQ -> compared == 0;
				case NE -> compared != 0;
				case GT -> compared > 0;
				case GE -> compared >= 0;
				case LT -> compared < 0;
				case LE -> compared <= 0;
			};
		}
	}

	// Quest helpers

	/**
	 * Items worth trying for examples, narrowed where the filter allows.
	 * An and takes its first part's list; an id that is not an item gives nothing.
	 */
	private static Stream<Item> candidates(ItemFilter filter) {
		return switch (filter) {
			case Is(var id) -> BuiltInRegistries.ITEM.getOptional(id).stream();
			case InTag(var tag) -> BuiltInRegistries.ITEM.get(tag).stream().flatMap(HolderSet::stream).map(Holder::value);
			case FromMod(var namespace) -> BuiltInRegistries.ITEM.stream()
					.filter(item -> BuiltInRegistries.ITEM.getKey(item).getNamespace().equals(namespace));
			case Any any -> any.filters().stream().flatMap(ItemFilter::candidates).distinct();
			// Only the first part is used to narrow, because every stack that passes must pass it
			// too. The full test still runs on each candidate afterwards.
			case All all -> all.filters().isEmpty() ? Stream.empty() : candidates(all.filters().get(0));
			// Not, OnlyOne and the stat checks give no narrowing, so every registered item is
			// tried in registry order until 64 pass.
			default -> BuiltInRegistries.ITEM.stream();
		};
	}

	// Editing

	/** The filters directly below a node, in written order. */
	static List<ItemFilter> children(ItemFilter filter) {
		return switch (filter) {
			case All(var filters) -> filters;
			case Any(var filters) -> filters;
			case OnlyOne(var filters) -> filters;
			case Not(var inner) -> List.of(inner);
			case Expression(var inner, var name) -> List.of(inner);
			default -> List.of();
		};
	}

	/** A node of the same kind with new filters. Leaves take none. */
	static ItemFilter withChildren(ItemFilter filter, List<ItemFilter> children) {
		// The copy is immutable, so a rebuilt node never shares the caller's or the editor's
		// working list.
		var kids = List.copyOf(children);

		return switch (filter) {
			case All ignored -> new All(kids);
			case Any ignored -> new Any(kids);
			case OnlyOne ignored -> new OnlyOne(kids);
			case Not ignored -> new Not(single(kids));
			case Expression expression -> new Expression(single(kids), expression.name());
			default -> {
				if (!kids.isEmpty()) throw new IllegalArgumentException(filter + " takes no filters");

				yield filter;
			}
		};
	}

	/** The tree with the node at the path swapped out. An empty path is the whole tree. */
	static ItemFilter replace(ItemFilter root, int[] path, ItemFilter node) {
		return at(root, path, 0, old -> node);
	}

	/** The tree without the node at the path. */
	static ItemFilter remove(ItemFilter root, int[] path) {
		return parent(root, path, List::remove);
	}

	/** The tree with a node slotted in among the children of whatever sits at the parent path. */
	static ItemFilter insert(ItemFilter root, int[] parentPath, int index, ItemFilter node) {
		return at(root, parentPath, 0, parent -> {
			var kids = new ArrayList<>(children(parent));
			kids.add(index, node);
			return withChildren(parent, kids);
		});
	}

	/** The tree with the node at the path slid along among its siblings, clamped to stay in range. */
	static ItemFilter move(ItemFilter root, int[] path, int direction) {
		return parent(root, path, (kids, index) -> {
			// The target is clamped before the removal, which is fine because removing and
			// re-adding keeps the size. For example, index 0 with direction -1 stays at 0, and the
			// last index with direction +1 stays last.
			var to = Math.clamp(index + direction, 0, kids.size() - 1);
			kids.add(to, kids.remove(index));
		});
	}

	/** Edits the child list one level up from the node, so the root itself is never the target. */
	private static ItemFilter parent(ItemFilter root, int[] path, ObjIntConsumer<List<ItemFilter>> change) {
		if (path.length == 0) throw new IllegalArgumentException("The root has no parent");

		// The last path step is the index within the parent's children. For example, path {0, 2}
		// edits child 2 of the root's first child.
		return at(root, Arrays.copyOf(path, path.length - 1), 0, parent -> {
			var kids = new ArrayList<>(children(parent));
			change.accept(kids, path[path.length - 1]);
			return withChildren(parent, kids);
		});
	}

	private static ItemFilter at(ItemFilter node, int[] path, int depth, UnaryOperator<ItemFilter> change) {
		// Each node on the path is rebuilt through withChildren, and untouched siblings are
		// reused. An index outside a child list throws IndexOutOfBoundsException, which parse does
		// not turn into an error result.
		if (depth == path.length) return change.apply(node);

		var kids = new ArrayList<>(children(node));
		kids.set(path[depth], at(kids.get(path[depth]), path, depth + 1, change));
		return withChildren(node, kids);
	}

	private static ItemFilter single(List<ItemFilter> kids) {
		if (kids.size() > 1) throw new IllegalArgumentException("Takes one filter, got " + kids.size());

		// An empty slot becomes an empty or.
		return kids.isEmpty() ? new Any(List.of()) : kids.get(0);
	}

	private static Component join(List<ItemFilter> filters, Component separator) {
		MutableComponent out = Component.empty();

		for (var i = 0; i < filters.size(); i++) {
			if (i > 0) out.append(separator);
			out.append(part(filters.get(i)));
		}

		return out;
	}

	/** Combinators read as {@code (a and b)} inside another clause. */
	private static Component part(ItemFilter filter) {
		// Only the combinators get parens. An Expression shows its name or inner description
		// without them.
		return filter instanceof All || filter instanceof Any || filter instanceof OnlyOne
				? Component.literal("(").append(filter.describe()).append(")")
				: filter.describe();
	}

	private static String write(String name, List<ItemFilter> filters) {
		return filters.stream().map(ItemFilter::toString).collect(Collectors.joining(" ", name + "(", ")"));
	}

	private static String escape(String arg) {
		return arg.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
	}

	// Parser

	/** Several top level filters are an implicit and. */
	private static ItemFilter top(String text) {
		var filters = sequence(text);

		// An empty string, or one made only of commas and whitespace, is an error rather than a
		// filter that matches everything.
		if (filters.isEmpty()) throw new IllegalArgumentException("Filter is empty");

		return filters.size() == 1 ? filters.get(0) : new All(filters);
	}

	private static List<ItemFilter> sequence(String text) {
		var out = new ArrayList<ItemFilter>();
		var i = 0;

		while (true) {
			while (i < text.length() && (Character.isWhitespace(text.charAt(i)) || text.charAt(i) == ',')) i++;
			if (i >= text.length()) return List.copyOf(out);
			if (text.charAt(i) == ')') throw new IllegalArgumentException("Unexpected ) at " + i);

			var open = text.indexOf('(', i);
			if (open < 0) throw new IllegalArgumentException("Expected ( after " + text.substring(i).trim());

			var name = text.substring(i, open).trim();
			var close = close(text, open);
			if (close < 0) throw new IllegalArgumentException("Missing ) after " + name + "(");

			// Only the text between the parens is passed on. Escapes stay in place until leaf or a
			// nested sequence deals with them.
			out.add(entry(name, text.substring(open + 1, close)));
			i = close + 1;
		}
	}

	/** The paren that closes the one at open, or -1 when there is none. */
	private static int close(String text, int open) {
		// Depth starts at 0 and the loop begins on the open paren itself, so it rises to 1
		// straight away. The match is the paren that brings it back to 0.
		var depth = 0;

		for (var i = open; i < text.length(); i++) {
			var c = text.charAt(i);

			// A backslash skips the next character, so an escaped paren never changes the depth. A
			// trailing lone backslash simply ends the scan.
			if (c == '\\') {
				i++;
			} else if (c == '(') {
				depth++;
			} else if (c == ')' && --depth == 0) {
				return i;
			}
		}

		return -1;
	}

	private static ItemFilter entry(String rawName, String arg) {
		var name = rawName.startsWith(PREFIX) ? rawName.substring(PREFIX.length()) : rawName;

		return switch (name) {
			// Several aliases map to one node. toString always writes the first name, so a round
			// trip normalises them, for example all(...) becomes and(...).
			case "and", "all", "root" -> new All(group(name, arg));
			case "or", "any" -> new Any(group(name, arg));
			case "only_one", "one" -> new OnlyOne(group(name, arg));
			case "not" -> {
				var inner = sequence(arg);
				// Several filters inside not are refused rather than read as an implicit and. Wrap
				// them in and(...) instead.
				if (inner.size() != 1) throw new IllegalArgumentException("not takes exactly one filter, got " + inner.size());

				yield new Not(inner.get(0));
			}
			case "expression" -> {
				// The part after a top level slash is the display name.
				var slash = slash(arg);
				yield slash < 0
						? new Expression(top(arg), "")
						: new Expression(top(arg.substring(0, slash)), leaf(arg.substring(slash + 1)));
			}
			case "item" -> new Is(id(leaf(arg)));
			case "item_tag", "tag" -> {
				var tag = leaf(arg);
				// A leading # is accepted and dropped.
				yield new InTag(TagKey.create(Registries.ITEM, id(tag.startsWith("#") ? tag.substring(1) : tag)));
			}
			case "mod" -> {
				var namespace = leaf(arg);
				// An empty namespace is refused on its own check, before the namespace rules are
				// applied.
				if (namespace.isEmpty() || !Identifier.isValidNamespace(namespace)) {
					throw new IllegalArgumentException("Not a valid mod id: " + namespace);
				}

				yield new FromMod(namespace);
			}
			case "block" -> {
				if (!leaf(arg).isEmpty()) throw new IllegalArgumentException("block takes no argument");

				yield new Block();
			}
			// nbt and component are the same filter. Both are written back as component(...).
			case "nbt" -> components(leaf(arg));
			case "component" -> components(leaf(arg));
			case "durability" -> compare(Stat.DURABILITY, leaf(arg));
			case "food_value" -> compare(Stat.FOOD_VALUE, leaf(arg));
			case "stack_size" -> compare(Stat.STACK_SIZE, leaf(arg));
			case "max_stack_size" -> compare(Stat.MAX_STACK_SIZE, leaf(arg));
			case "name" -> {
				var text = leaf(arg);
				if (text.isEmpty()) throw new IllegalArgumentException("name needs some text");

				yield new Named(text);
			}
			case "enchantment" -> enchantment(leaf(arg));
			case "potion" -> new Brewed(id(leaf(arg)));
			case "rarity" -> rarity(leaf(arg));
			case "custom" -> {
				var slash = slash(arg);
				var event = leaf(slash < 0 ? arg : arg.substring(0, slash));
				if (event.isEmpty()) throw new IllegalArgumentException("custom needs an event id");

				yield new Custom(event, slash < 0 ? "" : leaf(arg.substring(slash + 1)));
			}
			default -> throw new IllegalArgumentException("Unknown filter " + rawName);
		};
	}

	private static List<ItemFilter> group(String name, String arg) {
		var filters = sequence(arg);

		// Combinators need at least one child when parsed. Editing through withChildren can still
		// leave them empty.
		if (filters.isEmpty()) throw new IllegalArgumentException(name + " needs at least one filter");

		return filters;
	}

	/** The first top level slash in an arg, skipping escaped ones and those inside nested parens. */
	private static int slash(String arg) {
		var depth = 0;

		for (var i = 0; i < arg.length(); i++) {
			var c = arg.charAt(i);

			// Escapes are skipped exactly as in close, so a slash written as \/ (as
			// Custom.toString does) never splits. Slashes inside nested parens are skipped too.
			if (c == '\\') {
				i++;
			} else if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
			} else if (c == '/' && depth == 0) {
				return i;
			}
		}

		return -1;
	}

	/** Trimmed and unescaped. */
	private static String leaf(String arg) {
		var trimmed = arg.trim();
		var out = new StringBuilder(trimmed.length());

		for (var i = 0; i < trimmed.length(); i++) {
			var c = trimmed.charAt(i);
			// Each backslash drops and keeps the next character as written. A backslash that is
			// the last character is kept as it is, since nothing follows it.
			out.append(c == '\\' && i + 1 < trimmed.length() ? trimmed.charAt(++i) : c);
		}

		return out.toString();
	}

	private static Identifier id(String text) {
		if (text.isEmpty()) throw new IllegalArgumentException("Missing an id");

		return Identifier.read(text).result()
				.orElseThrow(() -> new IllegalArgumentException("Not a valid id: " + text));
	}

	private static Components components(String arg) {
		// Anything without the strict: prefix is fuzzy, including text with no prefix at all.
		var fuzzy = !arg.startsWith("strict:");
		// Only the first colon ends the prefix, so colons inside the SNBT stay part of it.
		var snbt = !arg.startsWith("strict:") && !arg.startsWith("fuzzy:") ? arg : arg.substring(arg.indexOf(':') + 1).trim();

		try {
			// Patterns may leave the braces off.
			var tag = TagParser.parseCompoundFully(snbt.startsWith("{") ? snbt : "{" + snbt + "}");
			return new Components(tag, fuzzy);
		} catch (CommandSyntaxException error) {
			throw new IllegalArgumentException(error.getMessage());
		}
	}

	private static Compare compare(Stat stat, String arg) {
		// The percent sign is removed before the operator is read, so "durability(>80%)" leaves
		// ">80".
		var percent = arg.endsWith("%");

		if (percent && stat != Stat.DURABILITY) {
			throw new IllegalArgumentException("Only durability takes a percent");
		}

		var rest = percent ? arg.substring(0, arg.length() - 1) : arg;
		var op = op(rest);
		rest = rest.substring(op == null ? 0 : op.symbol.length());

		try {
			// With no operator the comparison is equality, so stack_size(16) means = 16.
			return new Compare(stat, op == null ? Op.EQ : op, Integer.parseInt(rest.trim()), percent);
		} catch (NumberFormatException error) {
			throw new IllegalArgumentException("Expected a number in " + stat.key() + "(" + arg + ")");
		}
	}

	/** A bare id reads as the enchantment at any level. */
	private static Enchanted enchantment(String arg) {
		var split = 0;
		while (split < arg.length() && !Character.isWhitespace(arg.charAt(split)) && "<>=!".indexOf(arg.charAt(split)) < 0) split++;

		var id = id(arg.substring(0, split));
		var rest = arg.substring(split).trim();

		if (rest.isEmpty()) return new Enchanted(id, Op.GE, 1);

		var op = op(rest);

		try {
			return new Enchanted(id, op == null ? Op.EQ : op, Integer.parseInt(rest.substring(op == null ? 0 : op.symbol.length()).trim()));
		} catch (NumberFormatException error) {
			throw new IllegalArgumentException("Expected a level in enchantment(" + arg + ")");
		}
	}

	private static OfRarity rarity(String arg) {
		for (var rarity : Rarity.values()) {
			// The match ignores case, and toString writes the lower-case name.
			if (rarity.name().equalsIgnoreCase(arg)) return new OfRarity(rarity);
		}

		throw new IllegalArgumentException("Unknown rarity " + arg);
	}

	private static @Nullable Op op(String text) {
		// Declaration order matters: >= and <= have to be tried before > and <.
		for (var op : Op.values()) {
			if (text.startsWith(op.symbol)) return op;
		}

		return null;
	}
}
