package dev.pellatec.embersquesting.quest;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;

/**
 * A goal counted toward completing a quest.
 * <p>
 * The fields a task carries are read by its type's codec. This interface carries only what
 * progress needs: which events the task listens for, how to describe it, and its target.
 */
public interface Task {
    /** The events a task listens to. */
    enum Hook {
        /** Sampled on a tick; used when nothing narrower fits. */
        TICK,
        /** An entity was killed. */
        KILL,
        /** A vanilla advancement was granted. */
        ADVANCEMENT,
        /** A block or entity was right-clicked. */
        USE_BLOCK,
        /**
         * Right-clicking an entity.
         */
        USE_ENTITY,
        /** A block was looked at. */
        OBSERVE,
        /** A block was broken or placed. */
        BREAK_BLOCK,
        /**
         * Placing a block.
         */
        PLACE_BLOCK,
        /** Another mod broadcast something on a channel. */
        LISTEN,
        /** Items were submitted from the quest screen. */
        SUBMIT,
        /** A vanilla statistic changed. */
        STAT,
        /** An advancement criterion was met. */
        CRITERION
    }

    TaskType<?> type();

    /**
     * The value at which the task is complete.
     */
    long target();

    /**
     * Which events this task listens to.
     */
    default Set<Hook> hooks() {
        // By default a task samples every tick. Tasks that use a narrower hook should override
        // this, so the tick hook isn't called for them.
        return EnumSet.of(Hook.TICK);
    }

    /**
     * Describes the task at its target, for display when no progress is known.
     */
    default Component describe() {
        // The lang key comes from the type name, so each registered type needs an entry
        // "embersquesting.task.<name>".
        return Component.translatable("embersquesting.task." + type().name());
    }

    /**
     * Describes the task, useful where registry data is at hand (item and tag names, entity
     * types). Defaults to {@link #describe()}.
     */
    default Component describe(HolderLookup.Provider registries) {
        return describe();
    }

    /**
     * The value as shown in this task's own terms.
     */
    default String count(long value) {
        // Plain digits by default; tasks whose progress is in other units override this.
        return Long.toString(value);
    }

    /**
     * A representative stack for the task's target, when it has one. Defaults to empty.
     */
    default ItemStack icon() {
        return ItemStack.EMPTY;
    }

    /**
     * As {@link #icon()}, where registry data is at hand. Defaults ignore the provider.
     */
    default ItemStack icon(HolderLookup.Provider registries) {
        return icon();
    }

    /**
     * Every stack this task can be satisfied by, where several will do. Empty means {@link #icon()}
     * is the whole story.
     */
    default List<ItemStack> iconFrames() {
        // An empty list means a single icon. A non-empty list lists the alternatives, for example
        // every item in a tag.
        return List.of();
    }

    // Hooks. Each takes the task's current progress and returns the updated value. A defaulted hook
    // leaves progress alone, so a task implements only the events it actually listens to.

    default long tick(ServerPlayer player, long current) {
        // Returning current unchanged means no progress; hooks return the new total rather than a
        // delta.
        return current;
    }

    /**
     * A kill. {@code indirect} is true when the kill was not dealt directly by the player.
     */
    default long onKill(ServerPlayer player, LivingEntity killed, boolean indirect, long current) {
        // Tasks that accept only direct kills can check indirect and return current when it is
        // true.
        return current;
    }

    default long onAdvancement(ServerPlayer player, Identifier advancement, long current) {
        return current;
    }

    /** Right-clicking a block. */
    default long onUseBlock(ServerPlayer player, BlockPos pos, BlockState state, ItemStack stack, long current) {
        return current;
    }

    /** Right-clicking an entity. */
    default long onUseEntity(ServerPlayer player, Entity entity, ItemStack stack, long current) {
        return current;
    }

    /** A block being broken. */
    default long onBreakBlock(ServerPlayer player, ServerLevel level, BlockPos pos, BlockState state, long current) {
        return current;
    }

    /** A block being placed. */
    default long onPlaceBlock(ServerPlayer player, ServerLevel level, BlockPos pos, BlockState state, long current) {
        return current;
    }

    /**
     * One of the player's vanilla statistics changed.
     */
    default long onStat(ServerPlayer player, Stat<?> stat, int amount, long current) {
        return current;
    }

    /**
     * An advancement criterion for {@code trigger} was met; {@code fired} tells which tasks it applies to.
     */
    default long onCriterion(ServerPlayer player, Identifier trigger, Predicate<Task> fired, long current) {
        // The trigger alone doesn't say which tasks it applies to, so each task must ask fired
        // about itself.
        return current;
    }

    /**
     * Whether this task cares about what the player is looking at.
     */
    default boolean observes(ServerPlayer player, HitResult hit) {
        // onObserve is called only for tasks that return true here for the current hit.
        return false;
    }

    /** The progress after observing, given how long the look has been held. */
    default long onObserve(long held, long current) {
        // Held is the length of the current look, so a task can give progress only once a look has
        // lasted long enough.
        return current;
    }

    default boolean listens(Identifier source) {
        // onListen is called only for sources this task accepts.
        return false;
    }

    /**
     * A broadcast arrived on a channel this task listens to. Returns what it earns; nothing by default.
     */
    default double onListen(ServerPlayer player, double heard, double duration) {
        // Returns what this broadcast earns, not a new total. It is a double, unlike the long
        // totals the other hooks return.
        return 0.0;
    }

    /** Whether this task accepts items submitted from the quest screen. */
    default boolean submittable() {
        // When this is false the quest screen offers no submit action for the task, and submit is
        // not called.
        return false;
    }

    /**
     * Takes what the player submits and returns the updated progress.
     */
    default long submit(ServerPlayer player, long current) {
        // This hook is responsible for taking the items from the player; the default takes nothing
        // and leaves progress unchanged.
        return current;
    }
}
