package dev.pellatec.embersquesting.server.compat;

import dev.pellatec.embersquesting.quest.ItemFilter;

import java.util.List;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Indirection points mod compats can override without touching core code. The defaults keep the
 * core mod working when that compat's mod isn't installed.
 */
public final class Hooks {

    /**
     * Holds only static hooks, so it is never instantiated. A compat replaces a behaviour by
     * assigning its public static field. Until then, each default answers as if nothing matched:
     * no owner, no Curios match, an empty slot list, false KubeJS conditions and filters.
     * Replacements should keep that "no match" meaning rather than return null where a list or
     * boolean is expected.
     */
    private Hooks() {}

    /** The player that owns a summon/pet entity, or null if unowned / not a summon. */
    public static Function<Entity, @Nullable UUID> summonOwner = entity -> null;

    /** True if any of the player's Curios slots hold an item matching {@code match}. */
    public static BiPredicate<ServerPlayer, Predicate<ItemStack>> curiosMatch = (player, match) -> false;

    /** The items currently worn in a named Curios slot. */
    public static BiFunction<ServerPlayer, String, List<ItemStack>> curiosSlot = (player, slot) -> List.of();

    /** Whether a KubeJS condition id is true for the player. */
    public static BiPredicate<ServerPlayer, String> kubeCondition = (player, id) -> false;

    /** Whether an item matches a KubeJS custom item filter. */
    public static BiPredicate<ItemFilter.Custom, ItemStack> kubeItemFilter = (f, s) -> false;
}
