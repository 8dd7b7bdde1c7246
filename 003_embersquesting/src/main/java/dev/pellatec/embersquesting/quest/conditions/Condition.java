package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ExtraCodecs;

/**
 * A gate that must hold for a task to progress.
 *
 * @see Conditions
 */
public interface Condition {

    /**
     * Must return the type this condition is registered under, because the codec encodes with it.
     */
    ConditionType<?> type();

    /** Whether the player's own state satisfies this condition. */
    boolean test(ServerPlayer player);

    /**
     * Whether the state at {@code pos} satisfies this condition.
     *
     * <p>Conditions that are not about a place (a biome, an item in hand, a score) ignore {@code pos}.
     */
    default boolean test(ServerPlayer player, ServerLevel level, BlockPos pos) {
        return this.test(player);
    }

    /**
     * Whether this condition is satisfied against a target block, for {@code at: "target"}.
     *
     * <p>By default this only tests the player's own state.
     */
    default boolean against(ServerPlayer player, ServerLevel level, BlockPos pos) {
        // Place-aware conditions must override this to use pos. AtCondition routes it to test with
        // the position.
        return this.test(player);
    }

    /** A non-empty list that also accepts its lone element unwrapped. */
    static <T> Codec<List<T>> oneOrMore(Codec<T> element) {
        // Accepts either a bare element or a list. A bare element becomes a one-item list, and an
        // empty list is rejected.
        return ExtraCodecs.nonEmptyList(Codec.withAlternative(element.listOf(), element, List::of));
    }
}
