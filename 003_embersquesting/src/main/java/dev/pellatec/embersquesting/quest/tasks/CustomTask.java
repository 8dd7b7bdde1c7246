/*
 * A task with no hooks of its own, whose progress comes from outside by id; `matches` tells
 * whether a fired identifier is this task's. The `ID` codec keeps the id as the string written,
 * but only once it parses as an `Identifier`. `COUNT` requires at least 1, and that becomes the
 * target. `icon` resolves the optional item id, and `describe` prefers the label as markup,
 * falling back to a translated line with the id.
 */
package dev.pellatec.embersquesting.quest.tasks;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.Task;
import dev.pellatec.embersquesting.quest.TaskType;
import dev.pellatec.embersquesting.quest.Tasks;
import dev.pellatec.embersquesting.quest.text.Markup;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * A task advanced from outside by its id. It listens to no hook of its own.
 */
public record CustomTask(
        String id,
        long count,
        Optional<String> label,
        Optional<Identifier> iconId) implements Task {

    /**
     * `map(id -> s)` keeps the original text rather than the parsed identifier, so `id`
     * round-trips exactly as written.
     */
    public static final Codec<String> ID =
            Codec.STRING.validate(s -> Identifier.read(s).map(id -> s));

    /**
     * Rejects 0 and negatives; for example, a count of 0 fails with this message.
     */
    private static final Codec<Long> COUNT =
            Codec.LONG.validate(n -> n >= 1
                    ? DataResult.success(n)
                    : DataResult.error(
                            () -> "Custom task count must be at least 1: " + n));

    public static final MapCodec<CustomTask> CODEC = RecordCodecBuilder.mapCodec(inst ->
            inst.group(
                    ID.fieldOf("id").forGetter(CustomTask::id),
                    COUNT.optionalFieldOf("count", 1L).forGetter(CustomTask::count),
                    Codec.STRING.optionalFieldOf("label").forGetter(CustomTask::label),
                    Identifier.CODEC.optionalFieldOf("icon").forGetter(CustomTask::iconId))
                    .apply(inst, CustomTask::new));

    /** Whether the given id is this task's. */
    public boolean matches(Identifier fired) {
        // The stored text is parsed again for each check. An id written without a namespace parses
        // under the default `minecraft` namespace before it is compared.
        return fired.equals(Identifier.tryParse(id));
    }

    @Override
    public TaskType<?> type() {
        return Tasks.CUSTOM;
    }

    @Override
    public long target() {
        return count;
    }

    /** No hooks: progress only comes from outside. */
    @Override
    public Set<Hook> hooks() {
        // An empty set means no game event ever moves this task.
        return EnumSet.noneOf(Hook.class);
    }

    @Override
    public ItemStack icon() {
        // With no icon set, or an id that names no registered item, the icon is the empty stack.
        return iconId.flatMap(BuiltInRegistries.ITEM::getOptional).map(ItemStack::new).orElse(ItemStack.EMPTY);
    }

    @Override
    public Component describe() {
        // The label goes through `Markup`, so it can carry formatting; without one, the id itself
        // is shown.
        return label.<Component>map(Markup::component)
                .orElseGet(() -> Component.translatable("embersquesting.task.custom", id));
    }
}
