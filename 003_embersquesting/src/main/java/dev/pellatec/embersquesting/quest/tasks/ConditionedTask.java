package dev.pellatec.embersquesting.quest.tasks;

import dev.pellatec.embersquesting.quest.IconSpec;
import dev.pellatec.embersquesting.quest.Task;
import dev.pellatec.embersquesting.quest.TaskType;
import dev.pellatec.embersquesting.quest.conditions.Condition;
import dev.pellatec.embersquesting.quest.text.ItemRef;
import dev.pellatec.embersquesting.quest.text.Markup;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * A wrapped task, plus gates read at the moment the watched thing
 * happens.
 *
 * <p>Conditions gate the <em>event</em>, not the task: when they fail, the
 * hook returns the current progress unchanged.
 *
 * <p>Type, target, hooks, {@link Task#submittable} and {@link Task#listens}
 * are passed through from the inner task.
 *
 * @param title    Display override; empty falls through to the inner task's
 *                 own description.
 * @param iconSpec Icon override; empty falls through to the inner task's
 *                 own icon. Any non-empty override drops the inner task's
 *                 icon frames.
 */
public record ConditionedTask(
        Task inner,
        List<Condition> conditions,
        String title,
        String iconSpec) implements Task {

    /**
     * No title or icon override: the inner task's own text and icon are used.
     */
    public ConditionedTask(Task inner, List<Condition> conditions) {
        this(inner, conditions, "", "");
    }

    /** Test every gate; empty list returns true. */
    public boolean test(ServerPlayer player) {
        // Stops at the first failing condition; an empty list passes.
        for (Condition condition : conditions) {
            if (!condition.test(player)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Frame-dependent test for hooks with a location or target, through
     * {@link Condition#against}.
     */
    public boolean test(ServerPlayer player, ServerLevel level, BlockPos pos) {
        // Same short-circuit as test(player), but each condition sees the event's level and
        // position.
        for (Condition condition : conditions) {
            if (!condition.against(player, level, pos)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public TaskType<?> type() {
        return inner.type();
    }

    @Override
    public long target() {
        return inner.target();
    }

    @Override
    public Set<Hook> hooks() {
        return inner.hooks();
    }

    @Override
    public Component describe() {
        // The title is markup, not a translation key.
        return title.isEmpty() ? inner.describe() : Markup.component(title);
    }

    @Override
    public Component describe(HolderLookup.Provider registries) {
        return title.isEmpty() ? inner.describe(registries) : Markup.component(title);
    }

    /**
     * The override is a single icon, so any override replaces the inner
     * task's frames with none.
     */
    @Override
    public java.util.List<ItemStack> iconFrames() {
        // An empty list means no frames; callers then fall back to icon().
        return iconSpec.isEmpty() ? inner.iconFrames() : java.util.List.of();
    }

    @Override
    public ItemStack icon() {
        // An item override resolves to that item; unknown items and texture
        // overrides fall back to the inner task's icon.
        if (!iconSpec.isEmpty() && !IconSpec.isTexture(iconSpec)) {
            // An id that fails to parse, or names no registered item, falls back to the inner
            // task's icon.
            Identifier id = Identifier.tryParse(ItemRef.id(iconSpec));
            return id == null ? inner.icon()
                    : BuiltInRegistries.ITEM.getOptional(id)
                            .map(ItemStack::new).orElseGet(inner::icon);
        }
        return inner.icon();
    }

    /** Resolves an item override against the given registries. */
    @Override
    public ItemStack icon(net.minecraft.core.HolderLookup.Provider registries) {
        // An override that resolves to an empty stack falls back to the inner icon, same as no
        // override.
        ItemStack override = iconSpec.isEmpty() || IconSpec.isTexture(iconSpec)
                ? ItemStack.EMPTY
                : ItemRef.parse(iconSpec, 1).stack(registries);
        return override.isEmpty() ? inner.icon(registries) : override;
    }

    // Gate-on-event hooks: test the conditions, defer to the inner task.

    @Override
    public long tick(ServerPlayer player, long current) {
        return test(player) ? inner.tick(player, current) : current;
    }

    @Override
    public long onKill(ServerPlayer player, LivingEntity killed, boolean indirect, long current) {
        // The cast assumes a killed entity on the server always sits in a ServerLevel; the gate is
        // tested where the victim stands, not where the player stands.
        return test(player, (ServerLevel) killed.level(), killed.blockPosition())
                ? inner.onKill(player, killed, indirect, current)
                : current;
    }

    @Override
    public long onAdvancement(ServerPlayer player, Identifier advancement, long current) {
        return test(player) ? inner.onAdvancement(player, advancement, current) : current;
    }

    @Override
    public long onUseBlock(ServerPlayer player, BlockPos pos, BlockState state, ItemStack tool, long current) {
        // Gated at the used block; onUseEntity below is gated at the entity's position.
        return test(player, player.level(), pos)
                ? inner.onUseBlock(player, pos, state, tool, current)
                : current;
    }

    @Override
    public long onUseEntity(ServerPlayer player, Entity entity, ItemStack tool, long current) {
        return test(player, (ServerLevel) entity.level(), entity.blockPosition())
                ? inner.onUseEntity(player, entity, tool, current)
                : current;
    }

    @Override
    public long onBreakBlock(ServerPlayer player, ServerLevel level, BlockPos pos, BlockState state, long current) {
        return test(player, level, pos) ? inner.onBreakBlock(player, level, pos, state, current) : current;
    }

    @Override
    public long onPlaceBlock(ServerPlayer player, ServerLevel level, BlockPos pos, BlockState state, long current) {
        return test(player, level, pos) ? inner.onPlaceBlock(player, level, pos, state, current) : current;
    }

    @Override
    public long onStat(ServerPlayer player, Stat<?> stat, int delta, long current) {
        return test(player) ? inner.onStat(player, stat, delta, current) : current;
    }

    @Override
    public long onCriterion(ServerPlayer player, Identifier trigger, Predicate<Task> satisfied, long current) {
        return test(player) ? inner.onCriterion(player, trigger, satisfied, current) : current;
    }

    // Observation and listening: same conjunction.

    /**
     * The conditions are tested at the entity or block being looked at, or
     * at the hit location otherwise.
     */
    @Override
    public boolean observes(ServerPlayer player, HitResult hit) {
        // Entity hits take the entity's block, block hits the block itself, misses the block
        // containing the hit point.
        var pos = hit instanceof EntityHitResult entity
                ? entity.getEntity().blockPosition()
                : hit instanceof BlockHitResult block
                        ? block.getBlockPos()
                        : net.minecraft.core.BlockPos.containing(hit.getLocation());

        // Conditions are tested before the inner check, so a failing gate spares a costly inner
        // observation such as a blueprint scan.
        return test(player, player.level(), pos) && inner.observes(player, hit);
    }

    @Override
    public long onObserve(long held, long current) {
        // Not gated here: the gate was already applied in observes().
        return inner.onObserve(held, current);
    }

    @Override
    public boolean listens(Identifier sound) {
        return inner.listens(sound);
    }

    @Override
    public double onListen(ServerPlayer player, double heard, double duration) {
        // A failing gate counts nothing as heard for this call, rather than keeping earlier
        // listening time.
        return test(player) ? inner.onListen(player, heard, duration) : 0.0;
    }

    // Inventory submission: if the conditions fail, submitting changes
    // nothing; if they pass, the inner task decides.

    @Override
    public boolean submittable() {
        return inner.submittable();
    }

    @Override
    public long submit(ServerPlayer player, long current) {
        // A failed gate leaves progress unchanged; the inner task alone decides what is taken.
        return test(player) ? inner.submit(player, current) : current;
    }
}
