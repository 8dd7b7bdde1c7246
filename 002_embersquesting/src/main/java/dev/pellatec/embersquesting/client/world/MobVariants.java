/*
 * Lists the variant names a user may pick for a mob type and writes a picked or randomly rolled
 * variant onto a spawned mob. known builds each list from enum serialized names, from the villager
 * profession registry, or from a data registry in the loaded client level, and valid checks names
 * against the same lists. apply dispatches on the mob's runtime class and turns the name back into
 * a value with find or a registry lookup. When nothing matches, it rolls a random value from the
 * caller's RandomSource.
 */
package dev.pellatec.embersquesting.client.world;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.axolotl.Axolotl;
import net.minecraft.world.entity.animal.cow.MushroomCow;
import net.minecraft.world.entity.animal.equine.Horse;
import net.minecraft.world.entity.animal.equine.Llama;
import net.minecraft.world.entity.animal.equine.Variant;
import net.minecraft.world.entity.animal.feline.Cat;
import net.minecraft.world.entity.animal.feline.CatVariant;
import net.minecraft.world.entity.animal.feline.CatVariants;
import net.minecraft.world.entity.animal.fox.Fox;
import net.minecraft.world.entity.animal.frog.Frog;
import net.minecraft.world.entity.animal.frog.FrogVariant;
import net.minecraft.world.entity.animal.frog.FrogVariants;
import net.minecraft.world.entity.animal.panda.Panda;
import net.minecraft.world.entity.animal.parrot.Parrot;
import net.minecraft.world.entity.animal.rabbit.Rabbit;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.animal.wolf.WolfVariant;
import net.minecraft.world.entity.animal.wolf.WolfVariants;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.npc.villager.VillagerData;
import net.minecraft.world.entity.npc.villager.VillagerDataHolder;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.npc.villager.VillagerType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The variant names for mobs whose appearance is entity data (wool colour, villager type plus profession,
 * rabbit/fox/horse/cat kind, a panda's genes, a slime's size), and applying a chosen name to a spawned mob.
 */
public final class MobVariants {

    /** The name that asks for a randomly rolled variant. */
    public static final String RANDOM = "random";

    /**
     * Biome types for the villager's random roll; the variant name only selects a profession, so
     * the type is always drawn from these three.
     */
    private static final List<ResourceKey<VillagerType>> TYPES = List.of(VillagerType.PLAINS, VillagerType.TAIGA, VillagerType.SAVANNA);
    /**
     * Includes NONE, so "townsfolk" or the random fallback can produce a villager without a
     * profession.
     */
    private static final List<ResourceKey<VillagerProfession>> TOWNSFOLK = List.of(VillagerProfession.CARTOGRAPHER, VillagerProfession.CLERIC, VillagerProfession.LIBRARIAN, VillagerProfession.FARMER, VillagerProfession.SHEPHERD, VillagerProfession.FISHERMAN, VillagerProfession.BUTCHER, VillagerProfession.NONE);
    private static final List<ResourceKey<VillagerProfession>> SMITHS = List.of(VillagerProfession.ARMORER, VillagerProfession.TOOLSMITH, VillagerProfession.WEAPONSMITH, VillagerProfession.MASON, VillagerProfession.FLETCHER, VillagerProfession.LEATHERWORKER);
    /**
     * The 14 professions (8 townsfolk plus 6 smiths) used when no name is given or the name
     * resolves to no registered profession.
     */
    private static final List<ResourceKey<VillagerProfession>> FOLK = Stream.concat(TOWNSFOLK.stream(), SMITHS.stream()).toList();
    /**
     * Only the random roll is limited to these four; find still searches every Axolotl.Variant, so
     * any other serialized name is applied as given.
     */
    private static final Axolotl.Variant[] AXOLOTLS = {Axolotl.Variant.LUCY, Axolotl.Variant.WILD, Axolotl.Variant.GOLD, Axolotl.Variant.CYAN};
    /**
     * EVIL is left out of the random pool only; find searches all values, so naming it explicitly
     * still selects it.
     */
    private static final Rabbit.Variant[] RABBITS = java.util.Arrays.stream(Rabbit.Variant.values()).filter(v -> v != Rabbit.Variant.EVIL).toArray(Rabbit.Variant[]::new);
    /**
     * Names offered when no client level is loaded; spawning a cat reads the mob's own registry
     * instead.
     */
    private static final List<ResourceKey<CatVariant>> CATS = List.of(CatVariants.TABBY, CatVariants.BLACK, CatVariants.RED, CatVariants.SIAMESE, CatVariants.BRITISH_SHORTHAIR, CatVariants.CALICO, CatVariants.PERSIAN, CatVariants.RAGDOLL, CatVariants.WHITE, CatVariants.JELLIE, CatVariants.ALL_BLACK);

    private MobVariants() {
    }

    /** The variant names offered for this mob type; empty if it has none. */
    public static List<String> options(final EntityType<?> type) {
        return known(type);
    }

    /** Whether {@code variant} is empty, {@link #RANDOM}, or one of the known names for this mob type. */
    public static boolean valid(final EntityType<?> type, final String variant) {
        // known builds a fresh list on every call, and for cats, frogs and wolves the result
        // depends on whether a client level is loaded at that moment.
        return variant.isEmpty() || variant.equals(RANDOM) || known(type).contains(variant);
    }

    /** Force {@code variant} onto a spawned mob; a null, empty or {@link #RANDOM} name rolls one instead. */
    public static void apply(final LivingEntity e, final @Nullable String variant, final RandomSource r) {
        // profession and holder skip the lookup for an empty name, and the other branches fall
        // back to a random pick when find returns null, so null and RANDOM both end in a roll.
        final String v = variant == null || variant.equals(RANDOM) ? "" : variant; // "" → roll a random pick
        // Cases are tested top to bottom, and the first matching pattern wins. Mobs that match no
        // case reach default and are left unchanged.
        switch (e) {
            case Sheep s -> {
                // The name is matched against serialized names, so "light_blue" gives
                // DyeColor.LIGHT_BLUE; an unknown name gives null, and a colour is then rolled
                // with wool.
                DyeColor color = find(DyeColor.values(), v);
                s.setColor(color == null ? wool(r) : color);
            }
            // The type is always random, and the level is 1 + nextInt(5), which is 1 to 5.
            // getOrThrow throws if a picked key is missing from the mob's registries.
            case VillagerDataHolder h -> h.setVillagerData(new VillagerData(
                e.registryAccess().getOrThrow(pick(r, TYPES)), profession(e, v, r), 1 + r.nextInt(5)));
            // "snow" is an alias that known adds and that is no serialized name, so a coin flip
            // rewrites it to "white" or "white_splotched" before find runs.
            case Rabbit b -> b.setComponent(DataComponents.RABBIT_VARIANT,
                or(find(Rabbit.Variant.values(), v.equals("snow") ? (r.nextBoolean() ? "white" : "white_splotched") : v), r, RABBITS));
            // or keeps a matched value; otherwise it draws uniformly from the full value array.
            case Fox f -> f.setComponent(DataComponents.FOX_VARIANT, or(find(Fox.Variant.values(), v), r, Fox.Variant.values()));
            case Horse h -> h.setComponent(DataComponents.HORSE_VARIANT, or(find(Variant.values(), v), r, Variant.values()));
            case Llama l -> l.setComponent(DataComponents.LLAMA_VARIANT, or(find(Llama.Variant.values(), v), r, Llama.Variant.values()));
            case MushroomCow c -> c.setComponent(DataComponents.MOOSHROOM_VARIANT, or(find(MushroomCow.Variant.values(), v), r, MushroomCow.Variant.values()));
            case Parrot p -> p.setComponent(DataComponents.PARROT_VARIANT, or(find(Parrot.Variant.values(), v), r, Parrot.Variant.values()));
            case Axolotl a -> a.setComponent(DataComponents.AXOLOTL_VARIANT, or(find(Axolotl.Variant.values(), v), r, AXOLOTLS));
            // Variants come from the mob's registry. The component is left unchanged only if
            // holder finds no entry and the registry offers no random element.
            case Cat c -> holder(c, Registries.CAT_VARIANT, v, r).ifPresent(h -> c.setComponent(DataComponents.CAT_VARIANT, h));
            case Frog f -> holder(f, Registries.FROG_VARIANT, v, r).ifPresent(h -> f.setComponent(DataComponents.FROG_VARIANT, h));
            case Wolf w -> holder(w, Registries.WOLF_VARIANT, v, r).ifPresent(h -> w.setComponent(DataComponents.WOLF_VARIANT, h));
            // A named gene is written to both the main and the hidden gene. Without a name, each
            // gene is rolled on its own.
            case Panda p -> {
                Panda.Gene gene = find(Panda.Gene.values(), v);
                p.setMainGene(gene == null ? Panda.Gene.getRandom(r) : gene);
                p.setHiddenGene(gene == null ? Panda.Gene.getRandom(r) : gene);
            }
            // An explicit size 1–4, otherwise a random size of 1 or 2.
            case Slime s -> s.setSize(SIZES.contains(v) ? Integer.parseInt(v) : 1 + r.nextInt(2), true);
            default -> {
            }
        }
    }

    /**
     * Serves both as the offered names and as the guard that keeps non-numeric text away from
     * parseInt.
     */
    private static final List<String> SIZES = List.of("1", "2", "3", "4");

    /** The variant names for each mob type ("minecraft:" namespace dropped). Cat, frog and wolf names come from
     *  the client level's registries when one is loaded, otherwise from the vanilla lists. */
    private static List<String> known(final EntityType<?> type) {
        if (type == EntityType.SHEEP) return names(DyeColor.values());
        // The two group names come first and are resolved in profession. They are followed by
        // every registered profession, including "none".
        if (type == EntityType.VILLAGER || type == EntityType.ZOMBIE_VILLAGER) {
            List<String> out = new ArrayList<>(List.of("smiths", "townsfolk"));
            // name drops the "minecraft" namespace, so "minecraft:farmer" becomes "farmer", while
            // ids in other namespaces keep their full form for Identifier.tryParse to read back.
            BuiltInRegistries.VILLAGER_PROFESSION.listElements().forEach(h -> out.add(name(h.key().identifier())));
            return out;
        }
        if (type == EntityType.RABBIT) {
            List<String> out = new ArrayList<>(names(Rabbit.Variant.values()));
            out.add("snow");
            return out;
        }
        if (type == EntityType.FOX) return names(Fox.Variant.values());
        if (type == EntityType.HORSE) return names(Variant.values());
        // Trader llamas use the same variant names as llamas.
        if (type == EntityType.LLAMA || type == EntityType.TRADER_LLAMA) return names(Llama.Variant.values());
        if (type == EntityType.MOOSHROOM) return names(MushroomCow.Variant.values());
        if (type == EntityType.PARROT) return names(Parrot.Variant.values());
        if (type == EntityType.AXOLOTL) return names(Axolotl.Variant.values());
        if (type == EntityType.CAT) return keys(Registries.CAT_VARIANT, CATS);
        if (type == EntityType.FROG) return keys(Registries.FROG_VARIANT, FROGS);
        if (type == EntityType.WOLF) return keys(Registries.WOLF_VARIANT, WOLVES);
        if (type == EntityType.PANDA) return names(Panda.Gene.values());
        // Slime and magma cube sizes.
        if (type == EntityType.SLIME || type == EntityType.MAGMA_CUBE) return SIZES;
        // A type with no names lets valid accept only "" or RANDOM.
        return List.of();
    }

    // Vanilla fallbacks used when no client level is loaded.
    private static final List<ResourceKey<FrogVariant>> FROGS = List.of(FrogVariants.TEMPERATE, FrogVariants.WARM, FrogVariants.COLD);
    private static final List<ResourceKey<WolfVariant>> WOLVES = List.of(WolfVariants.PALE, WolfVariants.SPOTTED, WolfVariants.SNOWY, WolfVariants.BLACK, WolfVariants.ASHEN, WolfVariants.RUSTY, WolfVariants.WOODS, WolfVariants.CHESTNUT, WolfVariants.STRIPED);

    /**
     * Group names pick at random within their group. Any other name is parsed, and a bare "farmer"
     * resolves in the default minecraft namespace. It is then looked up in the built-in registry,
     * and an unparsable or unregistered name falls back to a random pick from FOLK.
     */
    private static Holder<VillagerProfession> profession(final LivingEntity e, final String v, final RandomSource r) {
        return switch (v) {
            case "smiths" -> e.registryAccess().getOrThrow(pick(r, SMITHS));
            case "townsfolk" -> e.registryAccess().getOrThrow(pick(r, TOWNSFOLK));
            default -> {
                Identifier id = v.isEmpty() ? null : Identifier.tryParse(v);
                Optional<Holder.Reference<VillagerProfession>> found = id == null ? Optional.empty()
                    : BuiltInRegistries.VILLAGER_PROFESSION.get(id);
                yield found.isPresent() ? found.get() : e.registryAccess().getOrThrow(pick(r, FOLK));
            }
        };
    }

    /**
     * A parsed and registered id returns its holder. Otherwise registry.getRandom supplies one,
     * and that result is empty only if it finds no element.
     */
    private static <T> Optional<Holder.Reference<T>> holder(final LivingEntity e, final ResourceKey<? extends Registry<? extends T>> key, final String v, final RandomSource r) {
        Registry<T> registry = e.registryAccess().lookupOrThrow(key);
        Identifier id = v.isEmpty() ? null : Identifier.tryParse(v);
        Optional<Holder.Reference<T>> found = id == null ? Optional.empty() : registry.get(id);
        return found.isPresent() ? found : registry.getRandom(r);
    }

    /** Natural wool colour odds: mostly white, some black/grey/light grey, a little brown, pink rarely. */
    private static DyeColor wool(final RandomSource r) {
        // i runs from 0 to 99, giving black 5%, gray 5%, light gray 5% and brown 3% (15 to 17).
        // The remaining 82% is pink at 1 in 500, about 0.16% overall, and otherwise white.
        int i = r.nextInt(100);
        if (i < 5) return DyeColor.BLACK;
        if (i < 10) return DyeColor.GRAY;
        if (i < 15) return DyeColor.LIGHT_GRAY;
        if (i < 18) return DyeColor.BROWN;
        return r.nextInt(500) == 0 ? DyeColor.PINK : DyeColor.WHITE;
    }

    /**
     * Scans linearly and returns the first value whose serialized name equals name exactly, so
     * matching is case-sensitive.
     */
    private static <T extends StringRepresentable> @Nullable T find(final T[] values, final String name) {
        for (T v : values) {
            if (v.getSerializedName().equals(name)) return v;
        }
        return null;
    }

    /**
     * pool must be non-empty, because nextInt(0) throws.
     */
    private static <T> T or(final @Nullable T found, final RandomSource r, final T[] pool) {
        return found != null ? found : pool[r.nextInt(pool.length)];
    }

    /**
     * values must be non-empty for the same reason.
     */
    private static <T> T pick(final RandomSource r, final List<T> values) {
        return values.get(r.nextInt(values.size()));
    }

    /**
     * The list keeps the order of the array, which is the enum's declaration order for the callers
     * here.
     */
    private static List<String> names(final StringRepresentable[] values) {
        return java.util.Arrays.stream(values).map(StringRepresentable::getSerializedName).toList();
    }

    private static <T> List<String> keys(final ResourceKey<? extends Registry<T>> registry, final List<ResourceKey<T>> vanilla) {
        // Reading the loaded level's registries lets data-driven variants appear in the list.
        // Without a level, only the vanilla keys are listed.
        Minecraft mc = Minecraft.getInstance();
        Level level = mc == null ? null : mc.level;
        Stream<ResourceKey<T>> keys = level == null ? vanilla.stream()
            : level.registryAccess().lookupOrThrow(registry).listElementIds();
        return keys.map(k -> name(k.identifier())).toList();
    }

    private static String name(final Identifier id) {
        // Reverses the tryParse lookups, because a bare path parses back into the minecraft
        // namespace.
        return id.getNamespace().equals("minecraft") ? id.getPath() : id.toString();
    }
}
