package dev.pellatec.embersquesting.quest;

import dev.pellatec.embersquesting.platform.PlatformHelper;
import dev.pellatec.embersquesting.quest.tasks.Names;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * The registry of non-item resources other mods keep, which resource tasks count.
 * <p>
 * A key is {@code mod:kind}, or {@code mod:kind|variant} for kinds that come in many variants
 * (such as any chemical).
 */
public final class ResourceKinds {
    /**
     * Insertion order is kept, so all() lists kinds in the order they were registered.
     */
    private static final Map<String, Kind> KINDS = new LinkedHashMap<>();
    private static final char SEPARATOR = '|';

    /** Whether the given mod is loaded. */
    public static Predicate<String> loaded = mod -> PlatformHelper.getInstance().isModLoaded(mod);

    /** Whether the platform can read the given resource kind. */
    public static Predicate<String> supported = kind -> PlatformHelper.getInstance().supportsResource(kind);

    /**
     * A thing that is counted.
     *
     * @param unit        the unit its total is read in, one lang key off {@code embersquesting.unit.}
     * @param icon        the item drawn for it
     * @param fallback    the item drawn when {@code icon} is not registered
     * @param variantLang the lang prefix for variant names; empty when the kind has no variants
     */
    public record Kind(String id, String mod, String modName, String unit, String icon, String fallback,
                       String variantLang) {
        /** Whether a variant must be named where the id is written. */
        public boolean variants() {
            // The variant lang prefix is also the flag: an empty prefix means the kind has no
            // variants.
            return !variantLang.isEmpty();
        }

        public ItemStack stack() {
            // An unregistered icon falls back to the vanilla item. This lets a kind from a mod
            // that isn't loaded still draw something.
            return new ItemStack(BuiltInRegistries.ITEM
                    .getOptional(Identifier.parse(icon))
                    .orElseGet(() -> BuiltInRegistries.ITEM.getValue(Identifier.parse(fallback))));
        }

        /** The kind's own name, or the variant's name when one is given. */
        public Component name(String variant) {
            return variant.isEmpty()
                    ? Component.translatable("embersquesting.resource." + id.replace(':', '.'))
                    : Names.named(variantLang, variant);
        }

        public Component unit(long amount) {
            // Grouping follows the root locale, so 1234567 always shows as "1,234,567" whatever
            // the player's language.
            return Component.translatable("embersquesting.unit." + unit, String.format(Locale.ROOT, "%,d", amount));
        }

        /** The amount in its unit, together with the variant's name for kinds that have variants. */
        public Component amount(String variant, long amount) {
            return variants()
                    ? Component.translatable("embersquesting.resource.amount", unit(amount), name(variant))
                    : unit(amount);
        }
    }

    private ResourceKinds() {
    }

    public static Kind register(Kind kind) {
        // A duplicate id throws rather than replacing the entry. This keeps the static constants
        // below as the only instance for each id.
        if (KINDS.putIfAbsent(kind.id(), kind) != null) {
            throw new IllegalStateException("Resource kind already registered: " + kind.id());
        }
        return kind;
    }

    public static @Nullable Kind get(String id) {
        return KINDS.get(id);
    }

    public static Collection<Kind> all() {
        return Collections.unmodifiableCollection(KINDS.values());
    }

    public static String key(String kind, String variant) {
        // An empty variant gives the bare kind, so key(k, "") round-trips through kind() and
        // variant().
        return variant.isEmpty() ? kind : kind + SEPARATOR + variant;
    }

    public static @Nullable Kind of(String key) {
        return get(kind(key));
    }

    public static String kind(String key) {
        int split = key.indexOf(SEPARATOR);
        // Only the first separator splits the key; any later '|' stays part of the variant.
        return split < 0 ? key : key.substring(0, split);
    }

    public static String variant(String key) {
        int split = key.indexOf(SEPARATOR);
        return split < 0 ? "" : key.substring(split + 1);
    }

    /** Whether a key names a registered kind, with a well-formed variant where the kind needs one. */
    public static boolean valid(String key) {
        Kind kind = of(key);
        if (kind == null) {
            return false;
        }
        String variant = variant(key);
        if (!kind.variants()) {
            // A variant on a kind that takes none makes the key invalid, and so does a trailing
            // bare separator.
            return variant.isEmpty() && key.equals(kind.id());
        }
        // The variant must be a normalised identifier. A value that parses but prints differently,
        // such as one without a namespace, is rejected.
        Identifier id = Identifier.tryParse(variant);
        return id != null && id.toString().equals(variant);
    }

    /**
     * The word for it. An unknown kind comes back as the key itself.
     */
    public static Component name(String key) {
        Kind kind = of(key);
        return kind == null ? Component.literal(key) : kind.name(variant(key));
    }

    public static Component unit(String kind, long amount) {
        Kind found = get(kind);
        // For an unknown kind only the grouped number is shown, with no unit.
        return found == null ? Component.literal(String.format(Locale.ROOT, "%,d", amount)) : found.unit(amount);
    }

    public static Component amount(String key, long amount) {
        return amount(kind(key), variant(key), amount);
    }

    public static Component amount(String kind, String variant, long amount) {
        Kind found = get(kind);
        return found == null
                ? Component.literal(String.format(Locale.ROOT, "%,d ", amount) + Names.humanize(variant.isEmpty() ? kind : variant))
                : found.amount(variant, amount);
    }

    public static ItemStack icon(String kind) {
        Kind found = get(kind);
        // For an unknown kind a barrier is shown instead of an empty stack.
        return found == null ? new ItemStack(Items.BARRIER) : found.stack();
    }

    /**
     * Registration runs during static initialisation, so these kinds are in the map as soon as the
     * class loads.
     */
    public static final Kind SOURCE = register(new Kind("ars_nouveau:source",
            "ars_nouveau", "Ars Nouveau", "source",
            "ars_nouveau:source_jar",
            "minecraft:amethyst_shard",
            ""));

    public static final Kind MANA = register(new Kind("botania:mana",
            "botania", "Botania", "mana",
            "botania:mana_pool",
            "minecraft:prismarine_crystals",
            ""));

    public static final Kind EMBER = register(new Kind("embers:ember",
            "embers", "Embers Rekindled", "ember",
            "embers:ember_crystal",
            "minecraft:blaze_powder",
            ""));

    public static final Kind CHEMICAL = register(new Kind("mekanism:chemical",
            "mekanism", "Mekanism", "mb",
            "mekanism:basic_chemical_tank",
            "minecraft:glass_bottle",
            "chemical"));
}
