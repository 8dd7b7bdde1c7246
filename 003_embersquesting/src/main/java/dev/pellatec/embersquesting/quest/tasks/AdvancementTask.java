/*
 * Describes a quest task that completes when a player earns a server advancement or, when
 * criterion is set, one named criterion of it, with a target of 1. Two hooks feed it:
 * onAdvancement reacts to a whole advancement being earned, while tick polls the player's stored
 * progress through the shared done check, which is the only path that can finish a criterion task.
 */
package dev.pellatec.embersquesting.quest.tasks;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.Task;
import dev.pellatec.embersquesting.quest.TaskType;
import dev.pellatec.embersquesting.quest.Tasks;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Task: unlock a vanilla advancement, or a single criterion of one.
 */
public record AdvancementTask(Identifier advancement, Optional<String> criterion) implements Task {
    /**
     * The advancement id is required; leaving out criterion means the whole advancement must be
     * done.
     */
    public static final MapCodec<AdvancementTask> CODEC = RecordCodecBuilder.mapCodec(
            instance -> instance.group(
                    Identifier.CODEC.fieldOf("advancement").forGetter(AdvancementTask::advancement),
                    Codec.STRING.optionalFieldOf("criterion").forGetter(AdvancementTask::criterion)
            ).apply(instance, AdvancementTask::new));

    public AdvancementTask(Identifier advancement) {
        this(advancement, Optional.empty());
    }

    @Override
    public TaskType<?> type() {
        return Tasks.ADVANCEMENT;
    }

    @Override
    public ItemStack icon() {
        return new ItemStack(Items.KNOWLEDGE_BOOK);
    }

    @Override
    public long target() {
        return 1;
    }

    @Override
    public Set<Hook> hooks() {
        // TICK checks the player's recorded progress, criteria included; ADVANCEMENT catches a whole
        // advancement the moment it is earned.
        return EnumSet.of(Hook.TICK, Hook.ADVANCEMENT);
    }

    @Override
    public long tick(ServerPlayer player, long progress) {
        // Progress jumps straight to the target once done holds and is otherwise passed back
        // unchanged, so an earlier completion is never undone here.
        return done(player, advancement, criterion) ? 1 : progress;
    }

    /**
     * For a whole advancement, that means completely done. For a criterion, only that criterion.
     */
    public static boolean done(ServerPlayer player, Identifier advancement, Optional<String> criterion) {
        var holder = player.level().getServer().getAdvancements().get(advancement);
        // An id the server has no advancement for yields false, so such a task cannot complete.
        if (holder == null) return false;
        var progress = player.getAdvancements().getOrStartProgress(holder);
        var one = criterion.map(progress::getCriterion).orElse(null);
        // With no criterion the whole advancement decides; with one, a criterion name the
        // advancement lacks gives null and counts as not done.
        return criterion.isEmpty() ? progress.isDone() : one != null && one.isDone();
    }

    @Override
    public long onAdvancement(ServerPlayer player, Identifier id, long progress) {
        // Only a whole advancement completes here; a criterion is checked on tick.
        return advancement.equals(id) && criterion.isEmpty() ? 1 : progress;
    }

    @Override
    public net.minecraft.network.chat.Component describe() {
        // A criterion task names both the advancement and the humanized criterion under its own
        // translation key.
        return criterion.map(c -> net.minecraft.network.chat.Component.translatable("embersquesting.task.advancement.criterion",
                        Names.advancement(advancement), Names.humanize(c)))
                .orElseGet(() -> net.minecraft.network.chat.Component.translatable("embersquesting.task.advancement", Names.advancement(advancement)));
    }
}
