/*
 * Static helpers behind the item-filter tree editor. They name each ItemFilter node with a kind
 * string, build empty nodes and presets for a chosen kind, and address nodes by paths of child
 * indices. A path is an int array read from the root: at walks it through ItemFilter.children, and
 * child extends it by one step. add, regroup and removable lean on ItemFilter's insert,
 * withChildren and remove. Kinds in PICKED have no blank form and are built from text through leaf
 * instead.
 */
package dev.pellatec.embersquesting.client.editor;

import com.mojang.serialization.DataResult;

import dev.pellatec.embersquesting.quest.ItemFilter;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Rarity;

import org.jetbrains.annotations.Nullable;

final class FilterTree {

    /**
     * Leaf kinds offered in the editor. The five in PICKED need a value and go through leaf, and
     * blank has a case for each of the other eight.
     */
    static final List<String> LEAVES = List.of("item", "item_tag", "mod",
            "block", "component", "durability", "food_value", "stack_size",
            "max_stack_size", "name", "enchantment", "potion", "rarity");
    static final List<String> GROUPS = List.of("and", "or", "not", "only_one");
    /**
     * The list-holding group kinds, which regroup can swap between because each keeps a list of
     * children. "not" is left out because Not wraps a single filter.
     */
    static final List<String> SWITCHED = List.of("and", "or", "only_one");
    /**
     * Exactly the kinds that blank rejects with an exception.
     */
    static final Set<String> PICKED = Set.of("item", "item_tag", "mod", "enchantment", "potion");
    static final List<String> PRESETS = List.of("items", "tag_except", "mod", "damaged", "food");

    private FilterTree() {}

    /**
     * Compare nodes report their stat's key instead of a fixed string. "expression" and "custom"
     * appear in neither LEAVES nor GROUPS.
     */
    static String kind(ItemFilter filter) {
        return switch (filter) {
            case ItemFilter.All all -> "and";
            case ItemFilter.Any any -> "or";
            case ItemFilter.Not not -> "not";
            case ItemFilter.OnlyOne one -> "only_one";
            case ItemFilter.Expression expression -> "expression";
            case ItemFilter.Is is -> "item";
            case ItemFilter.InTag tag -> "item_tag";
            case ItemFilter.FromMod mod -> "mod";
            case ItemFilter.Block block -> "block";
            case ItemFilter.Components components -> "component";
            case ItemFilter.Named named -> "name";
            case ItemFilter.Enchanted enchanted -> "enchantment";
            case ItemFilter.Brewed brewed -> "potion";
            case ItemFilter.OfRarity rarity -> "rarity";
            case ItemFilter.Custom custom -> "custom";
            case ItemFilter.Compare compare -> compare.stat().key();
        };
    }

    /**
     * Also covers Not and Expression, which each hold one inner filter, so it is wider than
     * takesMore; add uses the difference to refuse adding under them.
     */
    static boolean group(ItemFilter filter) {
        return filter instanceof ItemFilter.All || filter instanceof ItemFilter.Any
                || filter instanceof ItemFilter.OnlyOne || filter instanceof ItemFilter.Not
                || filter instanceof ItemFilter.Expression;
    }

    static boolean takesMore(ItemFilter filter) {
        return filter instanceof ItemFilter.All || filter instanceof ItemFilter.Any
                || filter instanceof ItemFilter.OnlyOne;
    }

    /**
     * The new node keeps the old node's children in order, e.g. an and of [a, b] becomes an or of
     * [a, b]. kind must be one that blank accepts.
     */
    static ItemFilter regroup(ItemFilter node, String kind) {
        return ItemFilter.withChildren(blank(kind), ItemFilter.children(node));
    }

    /**
     * Since && binds before ||, an or is loose when it has two or more filters and at least one is
     * a Not, or when any child is loose; e.g. or(not(a), b) is loose but or(not(a)) alone is not.
     * The search passes only through Any and Expression nodes, so an or nested inside an and is
     * never reached.
     */
    static boolean loose(ItemFilter node) {
        if (node instanceof ItemFilter.Expression expression) return loose(expression.filter());
        if (node instanceof ItemFilter.Any any) {
            return any.filters().size() > 1
                    && any.filters().stream().anyMatch(ItemFilter.Not.class::isInstance)
                    || any.filters().stream().anyMatch(FilterTree::loose);
        }
        return false;
    }

    /**
     * These are the starting values for a freshly added node. Picker kinds fall to the default and
     * throw.
     */
    static ItemFilter blank(String kind) {
        return switch (kind) {
            case "and" -> new ItemFilter.All(List.of());
            case "or" -> new ItemFilter.Any(List.of());
            case "not" -> new ItemFilter.Not(new ItemFilter.Any(List.of()));
            case "only_one" -> new ItemFilter.OnlyOne(List.of());
            case "component" -> new ItemFilter.Components(new CompoundTag(), true);
            case "durability" -> new ItemFilter.Compare(ItemFilter.Stat.DURABILITY, ItemFilter.Op.LT, 100, true);
            case "food_value" -> new ItemFilter.Compare(ItemFilter.Stat.FOOD_VALUE, ItemFilter.Op.GT, 0, false);
            case "stack_size" -> new ItemFilter.Compare(ItemFilter.Stat.STACK_SIZE, ItemFilter.Op.GE, 1, false);
            case "max_stack_size" -> new ItemFilter.Compare(ItemFilter.Stat.MAX_STACK_SIZE, ItemFilter.Op.EQ, 64, false);
            case "block" -> new ItemFilter.Block();
            case "name" -> new ItemFilter.Named("");
            case "rarity" -> new ItemFilter.OfRarity(Rarity.UNCOMMON);
            default -> throw new IllegalArgumentException(kind + " needs a value from a picker");
        };
    }

    /**
     * The value is spliced into call syntax and parsed, so leaf("mod", "minecraft") parses the
     * text mod(minecraft). Parse failures come back as an error result rather than an exception.
     */
    static DataResult<ItemFilter> leaf(String kind, String value) {
        return ItemFilter.parse(kind + "(" + value + ")");
    }

    static ItemFilter preset(String name) {
        return switch (name) {
            case "items" -> new ItemFilter.Any(List.of());
            // An and of a tag match with an empty Not, left to be filled with the excluded items.
            case "tag_except" -> new ItemFilter.All(List.of(
                    new ItemFilter.InTag(TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace("logs"))),
                    new ItemFilter.Not(new ItemFilter.Any(List.of()))));
            case "mod" -> new ItemFilter.FromMod("minecraft");
            case "damaged" -> new ItemFilter.Compare(ItemFilter.Stat.DURABILITY, ItemFilter.Op.LT, 100, true);
            case "food" -> new ItemFilter.Compare(ItemFilter.Stat.FOOD_VALUE, ItemFilter.Op.GT, 0, false);
            default -> throw new IllegalArgumentException("Unknown preset " + name);
        };
    }

    /**
     * An empty path returns root. An index beyond a node's children fails in List.get.
     */
    static ItemFilter at(ItemFilter root, int[] path) {
        ItemFilter node = root;
        for (int index : path) node = ItemFilter.children(node).get(index);
        return node;
    }

    /**
     * Copies rather than edits: child([0, 2], 1) gives [0, 2, 1] and leaves the input array
     * unchanged.
     */
    static int[] child(int[] path, int index) {
        int[] out = Arrays.copyOf(path, path.length + 1);
        out[path.length] = index;
        return out;
    }

    /**
     * A list group gets node appended at an index equal to its child count. A leaf at the root is
     * wrapped with node into a new and, e.g. item(x) plus y becomes and(item(x), y). Anything
     * else, such as a Not or a leaf below the root, throws.
     */
    static ItemFilter add(ItemFilter root, int[] parent, ItemFilter node) {
        ItemFilter at = at(root, parent);
        if (takesMore(at)) return ItemFilter.insert(root, parent, ItemFilter.children(at).size(), node);
        if (parent.length == 0 && !group(at)) return new ItemFilter.All(List.of(root, node));
        throw new IllegalArgumentException(kind(at) + " takes no more filters");
    }

    /**
     * Blank text is refused up front with its own message instead of being passed to the parser.
     */
    static DataResult<ItemFilter> read(String text) {
        return text.isBlank() ? DataResult.error(() -> "Filter is empty") : ItemFilter.parse(text);
    }

    /**
     * True only when the tree's printed form parses back, so any node whose text the parser
     * rejects marks the whole tree incomplete.
     */
    static boolean complete(ItemFilter root) {
        return ItemFilter.parse(root.toString()).result().isPresent();
    }

    /**
     * Relies on ItemFilter.remove returning an equal tree when it cannot take out the node at
     * path.
     */
    static boolean removable(ItemFilter root, int[] path) {
        return !ItemFilter.remove(root, path).equals(root);
    }

    /**
     * Searches the whole subtree, depth first, for a Custom node.
     */
    static boolean scripted(ItemFilter filter) {
        return filter instanceof ItemFilter.Custom
                || ItemFilter.children(filter).stream().anyMatch(FilterTree::scripted);
    }

    /**
     * A null operator prints as an empty string.
     */
    static String symbol(@Nullable ItemFilter.Op op) {
        return op == null ? "" : op.symbol;
    }
}
