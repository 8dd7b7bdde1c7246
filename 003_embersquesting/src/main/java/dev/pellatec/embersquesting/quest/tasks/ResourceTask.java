/*
 * Defines a quest task that needs an amount of a resource kind, optionally limited to one variant
 * and with an optional cap per input. It registers no hooks, so none of the hook callbacks advance
 * it. Its description, unit text and icon all come from ResourceKinds, keyed by the kind and
 * variant strings.
 */
package dev.pellatec.embersquesting.quest.tasks;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.ResourceKinds;
import dev.pellatec.embersquesting.quest.Task;
import dev.pellatec.embersquesting.quest.TaskType;
import dev.pellatec.embersquesting.quest.Tasks;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** An amount of a resource kind, optionally of one variant, with an optional cap per input. */
public record ResourceTask(Identifier resource, Optional<Identifier> variant, long amount,
                           Optional<Long> maxInput) implements Task {

    /**
     * Rejects zero and negative values, so amount and any max_input are at least 1.
     */
    private static final Codec<Long> POSITIVE = Codec.LONG.validate(value -> value > 0
            ? DataResult.success(value) : DataResult.error(() -> "Value must be positive: " + value));

    /**
     * Resource and amount are required; variant and max_input may be absent.
     */
    public static final MapCodec<ResourceTask> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Identifier.CODEC.fieldOf("resource").forGetter(ResourceTask::resource),
            Identifier.CODEC.optionalFieldOf("variant").forGetter(ResourceTask::variant),
            POSITIVE.fieldOf("amount").forGetter(ResourceTask::amount),
            POSITIVE.optionalFieldOf("max_input").forGetter(ResourceTask::maxInput)
    ).apply(instance, ResourceTask::new));

    /** The resource kind as a string. */
    public String kind() {
        return resource.toString();
    }

    /** The variant, or "" for anything of the kind. */
    public String variantId() {
        // Empty text stands for any variant when it is passed on to ResourceKinds.
        return variant.map(Identifier::toString).orElse("");
    }

    @Override
    public TaskType<?> type() {
        return Tasks.RESOURCE;
    }

    @Override
    public long target() {
        return amount;
    }

    @Override
    public Set<Hook> hooks() {
        return EnumSet.noneOf(Hook.class);
    }

    @Override
    public Component describe() {
        // The amount phrase is built from the kind, the variant and the amount together.
        return Component.translatable("embersquesting.task.resource",
                ResourceKinds.amount(kind(), variantId(), amount));
    }

    @Override
    public String count(long value) {
        // The unit component is flattened to plain text for the progress count.
        return ResourceKinds.unit(kind(), value).getString();
    }

    @Override
    public ItemStack icon() {
        return ResourceKinds.icon(kind());
    }
}
