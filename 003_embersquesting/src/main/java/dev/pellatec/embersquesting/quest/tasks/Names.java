package dev.pellatec.embersquesting.quest.tasks;

import com.mojang.serialization.Codec;

import dev.pellatec.embersquesting.quest.ItemFilter;
import dev.pellatec.embersquesting.quest.ItemMatch;

import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;

import org.jetbrains.annotations.Nullable;

/** Human names for the raw ids quest data is full of. */
public final class Names {

    /** Id or tag reference. Lossless, so a plain text field types it all. */
    public static final Codec<String> REF = Codec.STRING
            .validate(s -> Identifier.read(s.startsWith("#") ? s.substring(1) : s).map(id -> s));

    private Names() {}

    /** The display title for an advancement id, or empty when none is known. */
    public static Function<Identifier, Optional<Component>> advancementTitles = id -> Optional.empty();

    /** Last path segment, title cased: {@code minecraft:stone_sword} reads as Stone Sword. */
    public static String humanize(String ref) {
        // This strips the tag marker, the namespace and any folders, so "#minecraft:logs/oak_logs"
        // leaves "oak_logs".
        String path = ref.startsWith("#") ? ref.substring(1) : ref;
        path = path.substring(path.indexOf(':') + 1);
        path = path.substring(path.lastIndexOf('/') + 1);
        // This drops an "is_" prefix as long as something remains after it, so "is_hot" becomes
        // "hot" but "is_" alone stays.
        if (path.startsWith("is_") && path.length() > 3) path = path.substring(3);

        StringBuilder out = new StringBuilder();
        // Runs of '_', '-' and '.' become single spaces. Empty pieces, such as those from a
        // leading separator, are skipped.
        for (String word : path.split("[_\\-.]+")) {
            if (word.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        // When no word survives, the raw reference is returned as given.
        return out.isEmpty() ? ref : out.toString();
    }

    /**
     * Name of an entity, biome or structure ref: the translated name for a plain id, falling back
     * to a humanized id, and a tag phrase for a tag.
     */
    public static Component named(String prefix, String ref) {
        // A tag gets the generic tag phrase and never the per-id translation.
        if (ref.startsWith("#")) return tag(ref.substring(1));
        Identifier id = Identifier.tryParse(ref);
        // An unparsable reference is shown verbatim instead of failing.
        if (id == null) return Component.literal(ref);
        // Slashes become dots, so "minecraft:village/plains" looks up the key
        // prefix.minecraft.village.plains, with the humanized id as fallback.
        return Component.translatableWithFallback(
                prefix + "." + id.getNamespace() + "." + id.getPath().replace('/', '.'),
                humanize(ref));
    }

    /** The check for a biome or structure ref: {@code #namespace:tag} or a plain id. */
    public static <T> Predicate<Holder<T>> matcher(ResourceKey<? extends Registry<T>> registry, String ref) {
        if (ref.startsWith("#")) {
            // parse() throws on a malformed id, so ref should already have passed REF validation.
            TagKey<T> tag = TagKey.create(registry, Identifier.parse(ref.substring(1)));
            return h -> h.is(tag);
        }
        Identifier id = Identifier.parse(ref);
        return h -> h.is(id);
    }

    /** A tag of targets, named through the tag translation. */
    public static Component tag(String id) {
        return Component.translatable("embersquesting.task.tag", humanize(id));
    }

    /** The fluid's own block name, or a humanized id when it has no block. */
    public static Component fluid(Fluid fluid) {
        BlockState block = fluid.defaultFluidState().createLegacyBlock();
        // A fluid with no block form yields air, so its registry id is humanized instead.
        return block.isAir() ? Component.literal(humanize(BuiltInRegistries.FLUID.getKey(fluid).toString()))
                : block.getBlock().getName();
    }

    /**
     * The display title of an advancement, for quest text. Resolved through
     * {@link #advancementTitles}, falling back to the advancement's own translation key.
     */
    public static Component advancement(Identifier id) {
        return advancementTitles.apply(id).orElseGet(() -> advancementKey(id));
    }

    /**
     * The name an advancement gives itself in its language file, or a humanize of the id for a
     * third-party one.
     */
    static Component advancementKey(Identifier id) {
        // Only the "minecraft" namespace gets a translation key; other namespaces are shown as a
        // humanized path straight away.
        if (!id.getNamespace().equals("minecraft")) return Component.literal(humanize(id.getPath()));
        return Component.translatableWithFallback(
                "advancements." + id.getPath().replace('/', '.') + ".title", humanize(id.getPath()));
    }

    /** A representative icon for the match. */
    static ItemStack icon(ItemMatch match) {
        return match.icon();
    }

    /** The "any item" wording for a match that has an any-name, otherwise empty. */
    public static java.util.Optional<Component> anyItem(ItemMatch match) {
        return match.anyName().map(name -> Component.translatable("embersquesting.ui.any_item", name));
    }

    /** Name of the item(s) acceptable, without resolving registry data. */
    public static Component item(ItemMatch match) {
        return item(match, null);
    }

    /**
     * Name of the item(s) acceptable: a tag or filter names itself, an item uses the hover name of
     * its icon, or a humanized id when the icon is empty.
     */
    public static Component item(ItemMatch match, @Nullable HolderLookup.Provider registries) {
        // With no item, a tag wins over a filter. "?" stands in when neither is present.
        if (match.item().isEmpty()) {
            // A bare tag names itself; a filter holding no candidates says what it is filtering.
            return match.tag().isPresent()
                    ? tag(match.tag().get().location().toString())
                    : Component.translatable("embersquesting.task.tag",
                            match.filter().map(ItemFilter::describe).orElse(Component.literal("?")));
        }
        java.util.Optional<Component> any = match.anyName();
        // The any-name takes priority over the specific item's own name.
        if (any.isPresent()) return Component.translatable("embersquesting.task.tag", any.get());
        // When registries is null, resolution is left to ItemMatch.icon and may yield an empty
        // stack, which the humanized id then covers.
        ItemStack icon = match.icon(registries);
        return icon.isEmpty() ? Component.literal(humanize(match.item().get().toString()))
                : icon.getHoverName();
    }
}
