/*
 * Turns a variant name into a vanilla mob's appearance, and lists the names each mob family
 * accepts. options and valid both ask known, which picks a name list by EntityType: enum
 * serialized names, registry ids, group words or slime sizes. apply instead branches on the
 * entity's runtime class and writes the matching component or setter. It resolves the name through
 * find, profession or holder, and random fallbacks come from or, pick, wool or a registry draw.
 * The class keeps no mutable state; only keys reads the client's current level, when there is one.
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
import net.minecraft.world.entity.EntityTypes;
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
import net.minecraft.world.entity.monster.cubemob.AbstractCubeMob;
import net.minecraft.world.entity.npc.villager.VillagerData;
import net.minecraft.world.entity.npc.villager.VillagerDataHolder;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.npc.villager.VillagerType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Variant names for vanilla entity families. Unknown or unset names fall back to a random valid
 * variant.
 */
public final class MobVariants {
    /**
     * In apply this word is treated exactly like an absent name, and valid accepts it for every
     * entity type.
     */
    public static final String RANDOM = "random";
    private MobVariants() {}

    /**
     * Every villager-data holder gets a random type from these three, whatever variant name is
     * given.
     */
    private static final List<ResourceKey<VillagerType>> TYPES =
            List.of(VillagerType.PLAINS, VillagerType.TAIGA, VillagerType.SAVANNA);
    /**
     * The "townsfolk" group word draws from this list, which includes the jobless NONE profession.
     */
    private static final List<ResourceKey<VillagerProfession>> TOWNSFOLK = List.of(
            VillagerProfession.CARTOGRAPHER, VillagerProfession.CLERIC, VillagerProfession.LIBRARIAN,
            VillagerProfession.FARMER, VillagerProfession.SHEPHERD, VillagerProfession.FISHERMAN,
            VillagerProfession.BUTCHER, VillagerProfession.NONE);
    private static final List<ResourceKey<VillagerProfession>> SMITHS = List.of(
            VillagerProfession.ARMORER, VillagerProfession.TOOLSMITH, VillagerProfession.WEAPONSMITH,
            VillagerProfession.MASON, VillagerProfession.FLETCHER, VillagerProfession.LEATHERWORKER);
    /**
     * All fourteen group professions; profession() falls back to this pool when a name is empty or
     * resolves to no registered profession.
     */
    private static final List<ResourceKey<VillagerProfession>> FOLK =
            Stream.concat(TOWNSFOLK.stream(), SMITHS.stream()).toList();

    /**
     * Only the random fallback is limited to these four; find still searches every
     * Axolotl.Variant, so any listed name is applied when spelled exactly.
     */
    private static final net.minecraft.world.entity.animal.axolotl.Axolotl.Variant[] AXOLOTLS = {
            Axolotl.Variant.LUCY, Axolotl.Variant.WILD, Axolotl.Variant.GOLD, Axolotl.Variant.CYAN};
    /**
     * EVIL is left out of random draws only; known still offers it and find can still match it by
     * name.
     */
    private static final Rabbit.Variant[] RABBITS = Arrays.stream(Rabbit.Variant.values())
            .filter(v -> v != Rabbit.Variant.EVIL).toArray(Rabbit.Variant[]::new);
    /**
     * Used by keys only when no client level is loaded, as the option list for cats.
     */
    private static final List<ResourceKey<CatVariant>> CATS = List.of(
            CatVariants.TABBY, CatVariants.BLACK, CatVariants.RED, CatVariants.SIAMESE,
            CatVariants.BRITISH_SHORTHAIR, CatVariants.CALICO, CatVariants.PERSIAN, CatVariants.RAGDOLL,
            CatVariants.WHITE, CatVariants.JELLIE, CatVariants.ALL_BLACK);
    private static final List<ResourceKey<FrogVariant>> FROGS =
            List.of(FrogVariants.TEMPERATE, FrogVariants.WARM, FrogVariants.COLD);
    private static final List<ResourceKey<WolfVariant>> WOLVES = List.of(
            WolfVariants.PALE, WolfVariants.SPOTTED, WolfVariants.SNOWY, WolfVariants.BLACK, WolfVariants.ASHEN,
            WolfVariants.RUSTY, WolfVariants.WOODS, WolfVariants.CHESTNUT, WolfVariants.STRIPED);
    /**
     * Slime and magma cube sizes as strings; apply parses a listed one, while a random size is
     * only ever 1 or 2.
     */
    private static final List<String> SIZES = List.of("1", "2", "3", "4");

    /** The selectable options this entity family understands. */
    public static List<String> options(EntityType<?> type) {
        return known(type);
    }

    /** Whether this variant name is known for the entity type. Empty/random always are. */
    public static boolean valid(EntityType<?> type, String variant) {
        // The empty and random checks come first, so a type with no known names still accepts
        // those two.
        return variant.isEmpty() || variant.equals(RANDOM) || known(type).contains(variant);
    }

    /** Applies a variant name, defaulting to a random valid variation for anything unset or unknown. */
    public static void apply(LivingEntity e, @Nullable String variant, RandomSource r) {
        // Null and "random" collapse to the empty string, which profession and holder treat as "no
        // id" and skip parsing.
        String v = variant == null || variant.equals(RANDOM) ? "" : variant;
        // The first matching instanceof branch wins, and an entity that matches no branch is left
        // unchanged.
        if (e instanceof Sheep s) {
            DyeColor color = find(DyeColor.values(), v);
            s.setColor(color == null ? wool(r) : color);
        } else if (e instanceof VillagerDataHolder holder) {
            // Villager level is 1 + nextInt(5), so 1 to 5.
            holder.setVillagerData(new VillagerData(e.registryAccess().getOrThrow(pick(r, TYPES)),
                    profession(e, v, r), 1 + r.nextInt(5)));
        } else if (e instanceof Rabbit b) {
            // "snow" is a pseudo-name: a coin flip turns it into "white" or "white_splotched"
            // before the lookup, and any unmatched name draws from RABBITS.
            b.setComponent(DataComponents.RABBIT_VARIANT, or(
                    find(Rabbit.Variant.values(), v.equals("snow") ? (r.nextBoolean() ? "white" : "white_splotched") : v), r, RABBITS));
        } else if (e instanceof Fox f) {
            f.setComponent(DataComponents.FOX_VARIANT, or(find(Fox.Variant.values(), v), r, Fox.Variant.values()));
        } else if (e instanceof Horse h) {
            h.setComponent(DataComponents.HORSE_VARIANT, or(find(Variant.values(), v), r, Variant.values()));
        } else if (e instanceof Llama l) {
            l.setComponent(DataComponents.LLAMA_VARIANT, or(find(Llama.Variant.values(), v), r, Llama.Variant.values()));
        } else if (e instanceof MushroomCow c) {
            c.setComponent(DataComponents.MOOSHROOM_VARIANT, or(find(MushroomCow.Variant.values(), v), r, MushroomCow.Variant.values()));
        } else if (e instanceof Parrot p) {
            p.setComponent(DataComponents.PARROT_VARIANT, or(find(Parrot.Variant.values(), v), r, Parrot.Variant.values()));
        } else if (e instanceof Axolotl a) {
            a.setComponent(DataComponents.AXOLOTL_VARIANT, or(find(Axolotl.Variant.values(), v), r, AXOLOTLS));
        } else if (e instanceof Cat c) {
            // If the registry yields no holder (an unknown name and an empty registry), the cat
            // keeps its current variant.
            holder(c, Registries.CAT_VARIANT, v, r).ifPresent(h -> c.setComponent(DataComponents.CAT_VARIANT, h));
        } else if (e instanceof Frog f) {
            holder(f, Registries.FROG_VARIANT, v, r).ifPresent(h -> f.setComponent(DataComponents.FROG_VARIANT, h));
        } else if (e instanceof Wolf w) {
            holder(w, Registries.WOLF_VARIANT, v, r).ifPresent(h -> w.setComponent(DataComponents.WOLF_VARIANT, h));
        } else if (e instanceof Panda p) {
            // A named gene is used as both main and hidden gene. Without one, the two genes are
            // drawn independently and may differ.
            Panda.Gene gene = find(Panda.Gene.values(), v);
            p.setMainGene(gene == null ? Panda.Gene.getRandom(r) : gene);
            p.setHiddenGene(gene == null ? Panda.Gene.getRandom(r) : gene);
        } else if (e instanceof AbstractCubeMob s) {
            // "3" gives size 3; anything else, including an empty name, gives 1 + nextInt(2).
            s.setSize(SIZES.contains(v) ? Integer.parseInt(v) : 1 + r.nextInt(2), true);
        }
    }

    /**
     * Option names per EntityType; an unsupported type gets an empty list, so valid then accepts
     * only empty and random.
     */
    private static List<String> known(EntityType<?> type) {
        if (type == EntityTypes.SHEEP) return names(DyeColor.values());
        if (type == EntityTypes.VILLAGER || type == EntityTypes.ZOMBIE_VILLAGER) {
            // The group words come first, then every registered profession id, with vanilla ones
            // shortened by name(), e.g. "farmer".
            List<String> out = new ArrayList<>(List.of("smiths", "townsfolk"));
            BuiltInRegistries.VILLAGER_PROFESSION.listElements().forEach(h -> out.add(name(h.key().identifier())));
            return out;
        }
        if (type == EntityTypes.RABBIT) {
            List<String> out = new ArrayList<>(names(Rabbit.Variant.values()));
            // Appended so the "snow" pseudo-name handled in apply also passes valid.
            out.add("snow");
            return out;
        }
        if (type == EntityTypes.FOX) return names(Fox.Variant.values());
        if (type == EntityTypes.HORSE) return names(Variant.values());
        if (type == EntityTypes.LLAMA || type == EntityTypes.TRADER_LLAMA) return names(Llama.Variant.values());
        if (type == EntityTypes.MOOSHROOM) return names(MushroomCow.Variant.values());
        if (type == EntityTypes.PARROT) return names(Parrot.Variant.values());
        if (type == EntityTypes.AXOLOTL) return names(Axolotl.Variant.values());
        if (type == EntityTypes.CAT) return keys(Registries.CAT_VARIANT, CATS);
        if (type == EntityTypes.FROG) return keys(Registries.FROG_VARIANT, FROGS);
        if (type == EntityTypes.WOLF) return keys(Registries.WOLF_VARIANT, WOLVES);
        if (type == EntityTypes.PANDA) return names(Panda.Gene.values());
        // Returns the shared immutable SIZES list itself.
        if (type == EntityTypes.SLIME || type == EntityTypes.MAGMA_CUBE) return SIZES;
        return List.of();
    }

    /** Resolves a villager profession from a name: townsfolk, smiths, a profession id, or random. */
    private static Holder<VillagerProfession> profession(LivingEntity e, String v, RandomSource r) {
        return switch (v) {
            case "townsfolk" -> e.registryAccess().getOrThrow(pick(r, TOWNSFOLK));
            case "smiths" -> e.registryAccess().getOrThrow(pick(r, SMITHS));
            default -> {
                // tryParse yields null for a malformed id, and a bare path such as "farmer" parses
                // as minecraft:farmer, so the names from known round-trip.
                Identifier id = v.isEmpty() ? null : Identifier.tryParse(v);
                Optional<Holder.Reference<VillagerProfession>> found =
                        id == null ? Optional.empty() : BuiltInRegistries.VILLAGER_PROFESSION.get(id);
                yield found.isPresent() ? found.get() : e.registryAccess().getOrThrow(pick(r, FOLK));
            }
        };
    }

    /** Looks up a registry holder by id, falling back to a random one from the registry. */
    private static <T> Optional<Holder.Reference<T>> holder(LivingEntity e, ResourceKey<? extends net.minecraft.core.Registry<? extends T>> key, String v, RandomSource r) {
        // lookupOrThrow throws if the entity's registry access has no such registry.
        Registry<T> registry = e.registryAccess().lookupOrThrow(key);
        Identifier id = v.isEmpty() ? null : Identifier.tryParse(v);
        Optional<Holder.Reference<T>> found = id == null ? Optional.empty() : registry.get(id);
        // An unparsable or unregistered id falls through to a random registry entry, which is
        // empty only when the registry has none.
        return found.isPresent() ? found : registry.getRandom(r);
    }

    /** The weighted random wool colour a sheep spawns with. */
    private static DyeColor wool(RandomSource r) {
        // Roll 0–99: 0–4 black (5%), 5–9 gray, 10–14 light gray (5% each), 15–17 brown (3%). The
        // remaining 82% is white, except a 1-in-500 pink.
        int i = r.nextInt(100);
        if (i < 5) return DyeColor.BLACK;
        else if (i < 10) return DyeColor.GRAY;
        else if (i < 15) return DyeColor.LIGHT_GRAY;
        else if (i < 18) return DyeColor.BROWN;
        else return r.nextInt(500) == 0 ? DyeColor.PINK : DyeColor.WHITE;
    }

    /** The entry whose serialized name matches, or null if none matches. */
    @Nullable
    private static <T extends StringRepresentable> T find(T[] values, String name) {
        // Linear, case-sensitive scan; a name with different casing finds nothing and leads to a
        // random choice in apply.
        for (T v : values) {
            if (v.getSerializedName().equals(name)) return v;
        }
        return null;
    }

    private static <T> T or(@Nullable T found, RandomSource r, T[] pool) {
        // A null lookup result is replaced by a uniform draw from the pool, so the pool must be
        // non-empty.
        return found != null ? found : pool[r.nextInt(pool.length)];
    }

    private static <T> T pick(RandomSource r, List<T> values) {
        // Uniform draw by index; callers pass only the non-empty constant lists above.
        return values.get(r.nextInt(values.size()));
    }

    private static List<String> names(StringRepresentable[] values) {
        return Arrays.stream(values).map(StringRepresentable::getSerializedName).toList();
    }

    private static <T> List<String> keys(ResourceKey<? extends net.minecraft.core.Registry<T>> registry, List<ResourceKey<T>> vanilla) {
        // With a loaded client level, the live registry ids are listed, so ids beyond the constant
        // lists appear too. Otherwise the hard-coded list is used.
        Level level = Minecraft.getInstance() == null ? null : Minecraft.getInstance().level;
        Stream<ResourceKey<T>> keys = level == null ? vanilla.stream()
                : level.registryAccess().lookupOrThrow(registry).listElementIds();
        return keys.map(k -> name(k.identifier())).toList();
    }

    private static String name(Identifier id) {
        // "minecraft:tabby" becomes "tabby", while "mymod:x" keeps its namespace so it cannot
        // clash with a vanilla name.
        return id.getNamespace().equals("minecraft") ? id.getPath() : id.toString();
    }
}
