package dev.pellatec.embersquesting.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.text.ItemRef;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.TypedDataComponent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * One way to carry out a task: an item id, a tag and/or an optional {@link #filter},
 * with components that {@link #compare} decides how to check. Empty fields match
 * anything.
 */
public record ItemMatch(Optional<Identifier> item, Optional<TagKey<Item>> tag,
                        Optional<CompoundTag> components, Compare compare, boolean ignoreDamage,
                        Optional<ItemFilter> filter) {

    /**
     * How the components count.
     *
     * <ul>
     *     <li>{@code FUZZY} wants the player's item to hold the quest's own
     *         components; anything more is fine.</li>
     *     <li>{@code STRICT} wants the two component sets to be equal.</li>
     *     <li>{@code NONE} drops the components and takes the name alone.</li>
     * </ul>
     */
    public enum Compare implements StringRepresentable {
        FUZZY,
        STRICT,
        NONE;

        public static final Codec<Compare> CODEC = StringRepresentable.fromEnum(Compare::values);

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** The stacks one item stands for; nothing by default. */
    public static Function<Item, List<ItemStack>> variants = item -> List.of();

    /** The stacks the icon cycle flips through for an item; nothing by default. */
    public static Function<Item, List<ItemStack>> catalog = item -> List.of();

    /** What an absent match is written as. */
    private static final ItemMatch NONE = new ItemMatch(Optional.empty(), Optional.empty());

    private static final Codec<TagKey<Item>> TAG = Identifier.CODEC
            .xmap(id -> TagKey.create(Registries.ITEM, id), TagKey::location);

    private static final MapCodec<ItemMatch> FIELDS = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Identifier.CODEC.optionalFieldOf("item").forGetter(ItemMatch::item),
            TAG.optionalFieldOf("tag").forGetter(ItemMatch::tag),
            TagParser.FLATTENED_CODEC.optionalFieldOf("components").forGetter(ItemMatch::components),
            Compare.CODEC.optionalFieldOf("match_components", Compare.FUZZY).forGetter(ItemMatch::compare),
            Codec.BOOL.optionalFieldOf("ignore_damage", Boolean.FALSE).forGetter(ItemMatch::ignoreDamage),
            ItemFilter.CODEC.optionalFieldOf("filter").forGetter(ItemMatch::filter)
    ).apply(instance, ItemMatch::new));

    /** Something has to say what it wants: an id, a tag or a filter. */
    public static final MapCodec<ItemMatch> MAP = FIELDS.validate(match ->
            match.unset()
                    ? DataResult.<ItemMatch>error(() -> "Item match needs an item, a tag or a filter")
                    : DataResult.success(match));

    public static final Codec<ItemMatch> CODEC = MAP.codec();

    /** A match with no item, tag or filter reads as absent. */
    public static final MapCodec<Optional<ItemMatch>> OPTIONAL = FIELDS.xmap(
            match -> match.unset() ? Optional.<ItemMatch>empty() : Optional.of(match),
            match -> match.orElse(NONE));

    public ItemMatch(Optional<Identifier> item, Optional<TagKey<Item>> tag, Optional<CompoundTag> components,
                     Compare compare, boolean ignoreDamage) {
        this(item, tag, components, compare, ignoreDamage, Optional.empty());
    }

    public ItemMatch(Optional<Identifier> item, Optional<TagKey<Item>> tag) {
        this(item, tag, Optional.empty(), Compare.FUZZY, false);
    }

    /** Does the player's item satisfy the task? */
    public boolean matches(ItemStack stack, ServerPlayer player) {
        // Without components or a filter no registries are needed, so the lighter check is enough.
        return compared() || filter.isPresent() ? matches(stack, player.registryAccess()) : accepts(stack);
    }

    /** Full check, components included, against the given registries. */
    public boolean matches(ItemStack stack, HolderLookup.Provider registries) {
        // When the component patch fails to parse, the match fails rather than ignoring the
        // components.
        return accepts(stack, registries) && (!compared() || components(stack, registries));
    }

    /** Everything here but the components. */
    public boolean accepts(ItemStack stack) {
        return accepts(stack, null);
    }

    private boolean accepts(ItemStack stack, @Nullable HolderLookup.Provider registries) {
        if (stack.isEmpty()) {
            return false;
        }

        // An id that names no registered item never equals any stack's key, so such a match never
        // succeeds.
        if (item.isPresent() && !BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(item.get())) {
            return false;
        }

        if (tag.isPresent() && !stack.is(tag.get())) {
            return false;
        }

        // Filters called through accepts(stack) get null registries.
        return filter.isEmpty() || filter.get().test(stack, registries);
    }

    // The stacks that picture this match: the item first, then the tag, then the filter.
    public List<ItemStack> icons() {
        return icons(null);
    }

    public List<ItemStack> icons(@Nullable HolderLookup.Provider registries) {
        if (item.isPresent()) {
            // Variants take the place of the single item when the id has no components.
            List<ItemStack> any = anyOf();
            if (!any.isEmpty()) {
                return any;
            }

            ItemStack icon = icon(registries);
            return icon.isEmpty() ? List.of() : List.of(icon);
        }

        if (tag.isPresent()) {
            // A tag with no bound set yields no icons.
            return BuiltInRegistries.ITEM.get(tag.get())
                    .map(set -> set.stream().map(ItemStack::new).flatMap(ItemMatch::expand).toList())
                    .orElse(List.of());
        }

        // Only a filter: show its examples, each spread into its variants.
        return filter.map(f -> f.examples().stream().flatMap(ItemMatch::expand).toList()).orElse(List.of());
    }

    // A bare stack is spread into its variants; a stack that already carries
    // components stands as itself.
    private static Stream<ItemStack> expand(ItemStack stack) {
        // Only stacks with an empty component patch are expanded; the variants function returns
        // nothing by default, so the stack stands alone.
        List<ItemStack> any = stack.getComponentsPatch().isEmpty()
                ? variants.apply(stack.getItem())
                : List.of();

        return any.isEmpty() ? Stream.of(stack) : any.stream();
    }

    // The variants of the item id, only where the id is all there is: with
    // components the match is about one specific stack.
    private List<ItemStack> anyOf() {
        // Unregistered ids give no variants.
        return item.isPresent() && components.isEmpty()
                ? BuiltInRegistries.ITEM.getOptional(item.get()).map(variants).orElse(List.of())
                : List.of();
    }

    /** The frames the icon flips through, for a bare item id only. */
    public List<ItemStack> cycle() {
        // An id with components is one specific stack, so it never cycles.
        if (item.isEmpty() || components.isPresent()) {
            return List.of();
        }

        return BuiltInRegistries.ITEM.getOptional(item.get())
                .map(i -> IconCycle.frames(new ItemStack(i), catalog.apply(i)))
                .orElse(List.of());
    }

    /** The item's own name, only where the item stands for several variants. */
    public Optional<Component> anyName() {
        // anyOf is non-empty only with an item present and registered, so get() and getValue are
        // reached with a known id.
        return anyOf().isEmpty()
                ? Optional.empty()
                : Optional.of(Component.translatable(BuiltInRegistries.ITEM.getValue(item.get()).getDescriptionId()));
    }

    /** The item this names, without components. */
    public ItemStack bare() {
        return item.flatMap(BuiltInRegistries.ITEM::getOptional).map(ItemStack::new).orElse(ItemStack.EMPTY);
    }

    /**
     * The item to draw for this task: the first variant, else the bare item.
     * Passing {@code registries} adds the match's components to the bare item.
     */
    public ItemStack icon() {
        return icon(null);
    }

    public ItemStack icon(@Nullable HolderLookup.Provider registries) {
        if (item.isPresent()) {
            List<ItemStack> any = anyOf();
            if (!any.isEmpty()) {
                return any.get(0);
            }

            ItemStack base = bare();
            // Without registries the components cannot be decoded, so the bare item is drawn; a
            // failed decode also falls back to it.
            return registries == null || base.isEmpty() || components.isEmpty()
                    ? base
                    : ItemRef.withComponents(item.get(), 1, components.get(), registries).orElse(base);
        }

        // No item id: the first of the tag's or filter's icons.
        List<ItemStack> icons = icons(registries);
        return icons.isEmpty() ? ItemStack.EMPTY : icons.get(0);
    }

    /**
     * Why the held item does not do the task: the first of its conditions it
     * fails. Empty when it would.
     */
    public Optional<Component> mismatch(ItemStack stack, HolderLookup.Provider registries) {
        // Checks run in the same order as accepts, so the first reason given is the first
        // condition failed.
        if (stack.isEmpty()) {
            return Optional.of(Component.translatable("embersquesting.match.why.empty"));
        }

        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (item.isPresent() && !id.equals(item.get())) {
            return Optional.of(Component.translatable("embersquesting.match.why.item",
                    item.get().toString(), id.toString()));
        }
        if (tag.isPresent() && !stack.is(tag.get())) {
            return Optional.of(Component.translatable("embersquesting.match.why.tag", "#" + tag.get().location()));
        }
        if (filter.isPresent() && !filter.get().test(stack, registries)) {
            return Optional.of(Component.translatable("embersquesting.match.why.filter", filter.get().toString()));
        }
        if (!compared()) {
            return Optional.empty();
        }

        RegistryOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);

        // An unparseable patch is reported as such, matching the failure components() gives.
        DataResult<DataComponentPatch> wanted = wanted(ops);
        if (wanted.error().isPresent()) {
            return Optional.of(Component.translatable("embersquesting.match.why.invalid", wanted.error().get().message()));
        }

        DataComponentType<?> type = differing(stack, wanted.getOrThrow(), ops);
        if (type == null) {
            return Optional.empty();
        }

        // Damage gets its own message; other components are named by registry key.
        return Optional.of(type == DataComponents.DAMAGE
                ? Component.translatable("embersquesting.match.why.damage")
                : Component.translatable("embersquesting.match.why.components",
                String.valueOf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type))));
    }

    // Components are given and not set to be ignored.
    private boolean compared() {
        return components.isPresent() && compare != Compare.NONE;
    }

    // No item, tag or filter: nothing of the match's own to check.
    private boolean unset() {
        return item.isEmpty() && tag.isEmpty() && filter.isEmpty();
    }

    // True when the wanted components parse and the stack agrees with them.
    private boolean components(ItemStack stack, HolderLookup.Provider registries) {
        RegistryOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);

        return wanted(ops).result()
                .map(patch -> differing(stack, patch, ops) == null)
                .orElse(false);
    }

    // Damage is left out of the comparison when ignoreDamage is set.
    private boolean skipped(DataComponentType<?> type) {
        return ignoreDamage && type == DataComponents.DAMAGE;
    }

    // The match's components, parsed against the given registries.
    private DataResult<DataComponentPatch> wanted(RegistryOps<Tag> ops) {
        // Skipped components are dropped from the wanted patch before any comparison.
        return DataComponentPatch.CODEC.parse(ops, components.get()).map(patch -> patch.forget(this::skipped));
    }

    /** What the patch says about a component, or null when it says nothing at all. */
    @Nullable
    private static Optional<?> patched(DataComponentPatch patch, DataComponentType<?> type) {
        // Null means the patch has no entry; an empty Optional means it removes the component, and
        // the two must stay distinct.
        for (Map.Entry<DataComponentType<?>, Optional<?>> entry : patch.entrySet()) {
            if (entry.getKey() == type) {
                return entry.getValue();
            }
        }
        return null;
    }

    /** The first component the two sides disagree on, or null when they agree. */
    private @Nullable DataComponentType<?> differing(ItemStack stack, DataComponentPatch wanted, RegistryOps<Tag> ops) {
        if (compare == Compare.STRICT) {
            // Ignoring damage applies to both sides.
            DataComponentPatch have = stack.getComponentsPatch().forget(this::skipped);

            for (Map.Entry<DataComponentType<?>, Optional<?>> entry : wanted.entrySet()) {
                // A wanted entry absent on the stack compares against null and so differs.
                if (!entry.getValue().equals(patched(have, entry.getKey()))) {
                    return entry.getKey();
                }
            }

            // The second pass catches components the stack changes that the quest never mentions.
            for (Map.Entry<DataComponentType<?>, Optional<?>> entry : have.entrySet()) {
                if (!entry.getValue().equals(patched(wanted, entry.getKey()))) {
                    return entry.getKey();
                }
            }

            return null;
        }

        // Fuzzy asks for the quest's components and nothing more: extra
        // components on the player's item are fine.
        DataComponentPatch.SplitResult split = wanted.split();

        // Removed in the quest's patch means the player's item must not carry it
        // at all, whatever value it held.
        for (DataComponentType<?> removed : split.removed()) {
            // Removals are checked before additions, so a forbidden component is reported first.
            if (stack.has(removed)) {
                return removed;
            }
        }

        for (TypedDataComponent<?> want : split.added()) {
            TypedDataComponent<?> have = stack.getComponents().getTyped(want.type());

            // Compare the encoded forms.
            Tag expected = want.encodeValue(ops).result().orElse(null);
            // A value that fails to encode on either side counts as a mismatch; the true flag lets
            // the stack's lists hold extra entries.
            boolean same = have != null && expected != null
                    && NbtUtils.compareNbt(expected, have.encodeValue(ops).result().orElse(null), true);

            if (!same) {
                return want.type();
            }
        }

        return null;
    }
}
