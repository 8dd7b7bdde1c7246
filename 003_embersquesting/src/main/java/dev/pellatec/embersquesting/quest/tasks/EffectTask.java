/*
 * Defines a quest task that completes once the player has a given mob effect, optionally at an
 * exact amplifier. The task is decoded by CODEC and registers only the tick hook. On each tick it
 * asks EffectCondition whether the player has the effect, and progress jumps straight to the
 * target of 1 rather than building up. describe() names the effect from the registry and adds a
 * level when an amplifier is set.
 */
package dev.pellatec.embersquesting.quest.tasks;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.Task;
import dev.pellatec.embersquesting.quest.TaskType;
import dev.pellatec.embersquesting.quest.Tasks;
import dev.pellatec.embersquesting.quest.conditions.EffectCondition;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Detect-only: completes the moment the player carries the named effect. Amplifier is the raw
 * vanilla value (0 = level I) when set, otherwise any level passes.
 */
public record EffectTask(Identifier effect, Optional<Integer> amplifier) implements Task {
    /**
     * The amplifier is limited to 0..255 when decoded. Leaving it out gives Optional.empty, which
     * is passed to EffectCondition as is.
     */
    public static final MapCodec<EffectTask> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.fieldOf("effect").forGetter(EffectTask::effect),
            Codec.intRange(0, 255).optionalFieldOf("amplifier").forGetter(EffectTask::amplifier)
    ).apply(i, EffectTask::new));

    @Override
    public TaskType<?> type() {
        return Tasks.EFFECT;
    }

    @Override
    public ItemStack icon() {
        return new ItemStack(Items.POTION);
    }

    @Override
    public long target() {
        // Progress is either 0 or 1.
        return 1;
    }

    @Override
    public Set<Hook> hooks() {
        return EnumSet.of(Hook.TICK);
    }

    @Override
    public long tick(ServerPlayer player, long current) {
        // After 1 is reached, a tick without the effect returns current, which is still 1, so
        // losing the effect does not undo progress.
        return EffectCondition.has(player, effect, amplifier) ? 1 : current;
    }

    @Override
    public Component describe() {
        // An effect id that is not registered is still described, using its humanized id string.
        Component name = BuiltInRegistries.MOB_EFFECT.getOptional(effect)
                .map(MobEffect::getDisplayName)
                .orElseGet(() -> Component.literal(Names.humanize(effect.toString())));
        // The amplifier is zero based, so a + 1 selects the level key: amplifier 2 gives
        // "enchantment.level.3", which is level III.
        return amplifier
                .map(a -> (Component) Component.translatable("embersquesting.task.effect.level",
                        name, Component.translatable("enchantment.level." + (a + 1))))
                .orElseGet(() -> Component.translatable("embersquesting.task.effect", name));
    }
}
