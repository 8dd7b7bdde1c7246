/*
 * Counts firings of one advancement criterion trigger, named by its id, with that trigger's
 * conditions kept as raw JSON. The `RAW` codec accepts either a JSON object or a string holding
 * one. It writes a JSON tree for JSON-backed ops and a string for any other format, which it can
 * read back. `decode` looks the trigger up in the trigger-type registry and parses the conditions
 * with that trigger's own codec. `onCriterion` adds 1 when the fired trigger id is this task's and
 * the caller's predicate accepts this task; `count` is the target.
 */
package dev.pellatec.embersquesting.quest.tasks;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.Task;
import dev.pellatec.embersquesting.quest.TaskType;
import dev.pellatec.embersquesting.quest.Tasks;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.advancements.CriterionTriggerInstance;
import net.minecraft.advancements.triggers.CriterionTrigger;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Any advancement criterion by raw id + conditions. {@code conditions} is
 * handed to the trigger type's own codec in {@link #decode}.
 */
public record CriterionTask(
        Identifier trigger,
        JsonObject conditions,
        int count) implements Task {

    /** JSON object or a string holding one. */
    private static final Codec<JsonObject> RAW = new Codec<>() {
        @Override
        public <T> DataResult<Pair<JsonObject, T>> decode(DynamicOps<T> ops, T input) {
            // Converting the input to JSON first lets the codec read from any `DynamicOps`.
            JsonElement json = ops.convertTo(JsonOps.INSTANCE, input);
            // A string is read as JSON text, which is how the string form written by `encode` for
            // non-JSON formats comes back as an object.
            if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isString()) {
                try {
                    json = JsonParser.parseString(json.getAsString());
                } catch (JsonParseException e) {
                    // Malformed text becomes a `DataResult` error instead of an exception.
                    return DataResult.error(() -> "Bad conditions JSON: " + e.getMessage());
                }
            }
            // The lambda below needs this effectively final copy, since `json` is reassigned
            // above.
            JsonElement parsed = json;
            // Anything that is not an object is rejected, such as a number, an array, or a string
            // whose text is an array.
            return parsed.isJsonObject()
                    ? DataResult.success(Pair.of(parsed.getAsJsonObject(), input))
                    : DataResult.error(() -> "conditions must be a JSON object: " + parsed);
        }

        @Override
        public <T> DataResult<T> encode(JsonObject input, DynamicOps<T> ops, T prefix) {
            // Checking whether `ops.empty()` is a `JsonElement` detects JSON-backed ops; the
            // object is then converted as a tree. Other formats get the object's text.
            return DataResult.success(ops.empty() instanceof JsonElement
                    ? JsonOps.INSTANCE.convertTo(ops, input)
                    : ops.createString(input.toString()));
        }
    };

    /**
     * `count` must be at least 1 and defaults to 1; missing conditions default to an empty object.
     */
    public static final MapCodec<CriterionTask> CODEC = RecordCodecBuilder.mapCodec(inst ->
            inst.group(
                    Identifier.CODEC.fieldOf("trigger").forGetter(CriterionTask::trigger),
                    RAW.optionalFieldOf("conditions", new JsonObject()).forGetter(CriterionTask::conditions),
                    Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("count", 1).forGetter(CriterionTask::count)
            ).apply(inst, CriterionTask::new));

    /** The trigger instance this task describes, or why it cannot be decoded. */
    public DataResult<? extends CriterionTriggerInstance> decode(
            HolderLookup.Provider registries) {
        // A null lookup result is reported as an unknown trigger rather than being dereferenced.
        CriterionTrigger<?> type = BuiltInRegistries.TRIGGER_TYPES.getValue(trigger);
        return type == null
                ? DataResult.error(() -> "Unknown trigger " + trigger)
                : type.codec().parse(registries.createSerializationContext(JsonOps.INSTANCE), conditions);
    }

    @Override
    public TaskType<?> type() {
        return Tasks.CRITERION;
    }

    @Override
    public long target() {
        return count;
    }

    @Override
    public Set<Hook> hooks() {
        return EnumSet.of(Hook.CRITERION);
    }

    @Override
    public long onCriterion(ServerPlayer player, Identifier trigger, Predicate<Task> matches, long current) {
        // Matching the conditions is left to the predicate the caller supplies. Each accepted
        // firing adds 1, so with `count` 3 the task reaches its target on the third firing.
        return this.trigger.equals(trigger) && matches.test(this) ? current + 1 : current;
    }

    @Override
    public ItemStack icon() {
        return new ItemStack(Items.KNOWLEDGE_BOOK);
    }

    @Override
    public Component describe() {
        // Shows the count and a humanized form of the trigger id.
        return Component.translatable("embersquesting.task.criterion", count, Names.humanize(trigger.toString()));
    }
}
