package dev.pellatec.embersquesting.quest.tasks;

import dev.pellatec.embersquesting.quest.ItemMatch;
import dev.pellatec.embersquesting.quest.Task;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * The things a task will take, condensed to a name and a list of item icons or mob ids. Only
 * present when a task accepts more than one of something.
 */
public record Accepted(Kind kind, Component name, List<ItemStack> items, List<Identifier> mobs) {

    public enum Kind {ITEMS, BLOCKS, MOBS}

    /**
     * The condensed accepted list for a task, if it has one worth showing.
     */
    public static Optional<Accepted> of(Task task, @Nullable HolderLookup.Provider registries) {
        // Accepted is a property of the task itself, so a wrapper passes its inner task's along.
        Task inner = task instanceof ConditionedTask unlocked ? unlocked.inner() : task;
        // Item tasks are condensed from their match; the result is kept only when it yields more
        // than one icon.
        if (inner instanceof ItemTask item) return items(item.match(), registries);
        if (inner instanceof KillTask kill) {
            // A kill by identity takes exactly the one type; only a tag, which can accept any of
            // several, has anything to list.
            if (kill.entity().isPresent()) return Optional.empty();
            // The tag's id, not a translated name, feeds the "any" label.
            return kill.tag().flatMap(tag -> mobs(tag, any(tag.location().toString())));
        }
        if (inner instanceof UseOnBlockTask block) {
            // A held item takes precedence over the target block; only a tag block ref ("#...")
            // can list more than one block.
            return block.item().isPresent() ? items(block.item().get(), registries)
                    : block.block().filter(ref -> ref.startsWith("#")).flatMap(Accepted::blocks);
        }
        if (inner instanceof UseOnEntityTask entity) {
            // As with blocks, a required item wins; an entity ref lists mobs only when it is a
            // tag, with the leading "#" stripped before parsing.
            return entity.item().isPresent() ? items(entity.item().get(), registries)
                    : entity.entity().filter(ref -> ref.startsWith("#"))
                    .flatMap(ref -> mobs(net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.ENTITY_TYPE,
                            Identifier.parse(ref.substring(1))), any(ref)));
        }
        return Optional.empty();
    }

    /**
     * How many things the list names.
     */
    public int size() {
        // Only one of the two lists is filled for a given kind, so the count comes from the list
        // that kind uses.
        return kind == Kind.MOBS ? mobs.size() : items.size();
    }

    private static Optional<Accepted> items(ItemMatch match, @Nullable HolderLookup.Provider registries) {
        return many(new Accepted(Kind.ITEMS, name(match, registries), match.icons(registries), List.of()));
    }

    private static Optional<Accepted> blocks(String ref) {
        // Blocks with no item form (air) are skipped and duplicates removed, so the icon count can
        // be smaller than the tag's size; an unknown tag yields no stacks.
        List<ItemStack> stacks = BuiltInRegistries.BLOCK.get(net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.BLOCK,
                        Identifier.parse(ref.substring(1)))).map(set -> set.stream().map(holder -> holder.value().asItem())
                        .filter(item -> item != Items.AIR).distinct().map(ItemStack::new).toList())
                .orElse(List.of());
        return many(new Accepted(Kind.BLOCKS, any(ref), stacks, List.of()));
    }

    private static Optional<Accepted> mobs(net.minecraft.tags.TagKey<EntityType<?>> tag, Component name) {
        // An unknown tag yields an empty list, which many() then turns into no result.
        List<Identifier> ids = BuiltInRegistries.ENTITY_TYPE.get(tag)
                .map(set -> set.stream().map(holder -> BuiltInRegistries.ENTITY_TYPE.getKey(holder.value())).toList())
                .orElse(List.of());
        return many(new Accepted(Kind.MOBS, name, List.of(), ids));
    }

    private static Component name(ItemMatch match, @Nullable HolderLookup.Provider registries) {
        // A tag match is always named by its tag, before any filter or item naming is tried.
        if (match.tag().isPresent()) return any(match.tag().get().location().toString());
        // A match with a filter but no item reads as "any item" carrying the filter's description.
        return Names.anyItem(match).orElseGet(() -> match.item().isEmpty() && match.filter().isPresent()
                ? Component.translatable("embersquesting.ui.any_item", match.filter().get().describe())
                : Names.item(match, registries));
    }

    private static Component any(String ref) {
        return Component.translatable("embersquesting.ui.any_item", Names.humanize(ref));
    }

    private static Optional<Accepted> many(Accepted accepted) {
        // One or zero entries are not worth listing, so both return empty.
        return accepted.size() > 1 ? Optional.of(accepted) : Optional.empty();
    }
}
