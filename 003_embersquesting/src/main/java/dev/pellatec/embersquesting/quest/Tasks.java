/*
 * Keeps a registry of task types keyed by name, and builds the codec that reads and writes any
 * Task from one map. Decoding reads the "type" name and looks it up in the registry. That type's
 * map codec then reads the task's own fields from the same map. The optional "while", "title" and
 * "icon" fields are read next, and the task is wrapped in a ConditionedTask only when one of them
 * carries something. Encoding runs the other way and unwraps a ConditionedTask, so "type" names
 * the inner task. The static type fields below fill the registry as the class initializes.
 */
package dev.pellatec.embersquesting.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.conditions.Condition;
import dev.pellatec.embersquesting.quest.conditions.Conditions;
import dev.pellatec.embersquesting.quest.tasks.AdvancementTask;
import dev.pellatec.embersquesting.quest.tasks.BreakBlockTask;
import dev.pellatec.embersquesting.quest.tasks.BuildTask;
import dev.pellatec.embersquesting.quest.tasks.ConditionedTask;
import dev.pellatec.embersquesting.quest.tasks.CoordinatesTask;
import dev.pellatec.embersquesting.quest.tasks.CriterionTask;
import dev.pellatec.embersquesting.quest.tasks.CustomTask;
import dev.pellatec.embersquesting.quest.tasks.EffectTask;
import dev.pellatec.embersquesting.quest.tasks.EnergyTask;
import dev.pellatec.embersquesting.quest.tasks.FluidTask;
import dev.pellatec.embersquesting.quest.tasks.ItemStatTask;
import dev.pellatec.embersquesting.quest.tasks.ItemTask;
import dev.pellatec.embersquesting.quest.tasks.KillTask;
import dev.pellatec.embersquesting.quest.tasks.ListenTask;
import dev.pellatec.embersquesting.quest.tasks.LocationTask;
import dev.pellatec.embersquesting.quest.tasks.ObserveTask;
import dev.pellatec.embersquesting.quest.tasks.PlaceBlockTask;
import dev.pellatec.embersquesting.quest.tasks.PlayerDataTask;
import dev.pellatec.embersquesting.quest.tasks.ResourceTask;
import dev.pellatec.embersquesting.quest.tasks.StageTask;
import dev.pellatec.embersquesting.quest.tasks.StatTask;
import dev.pellatec.embersquesting.quest.tasks.UseOnBlockTask;
import dev.pellatec.embersquesting.quest.tasks.UseOnEntityTask;
import dev.pellatec.embersquesting.quest.tasks.XpTask;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Task type registry plus the polymorphic {@link Codec} for {@link Task}.
 */
public final class Tasks {

    /**
     * Maps each registered name to its type. This field must stay declared above the static type
     * fields: Java runs static initializers in source order, and register would otherwise find
     * this map still null.
     */
    private static final Map<String, TaskType<?>> TYPES = new LinkedHashMap<>();

    /**
     * A name that was never registered decodes to an error result that names it, not to null.
     * Encoding writes the type's own name.
     */
    private static final Codec<TaskType<?>> TYPE_CODEC = Codec.STRING.comapFlatMap(
            name -> {
                TaskType<?> type = TYPES.get(name);
                return type == null
                        ? DataResult.error(() -> "Unknown task type: " + name)
                        : DataResult.success(type);
            },
            TaskType::name);

    /**
     * The getters unwrap a ConditionedTask, so the dispatch encodes the inner task under its own
     * type and the wrapper's conditions, title and icon go in the sibling fields. A plain task
     * supplies an empty list and empty strings. For example, {"type":"kill","title":"Slay"}
     * decodes to a ConditionedTask around the KillTask, while {"type":"kill"} decodes to the bare
     * KillTask. The lookup in TYPE_CODEC runs only when data is decoded, so building this codec
     * before any type is registered works.
     */
    public static final Codec<Task> CODEC = RecordCodecBuilder.<Task>mapCodec(instance -> instance.group(
            TYPE_CODEC.dispatchMap("type", Task::type, TaskType::codec)
                    .forGetter(t -> t instanceof ConditionedTask c ? c.inner() : t),
            Conditions.CODEC.listOf().optionalFieldOf("while", List.of())
                    .forGetter(t -> t instanceof ConditionedTask c ? c.conditions() : List.of()),
            Codec.STRING.optionalFieldOf("title", "")
                    .forGetter(t -> t instanceof ConditionedTask c ? c.title() : ""),
            Codec.STRING.optionalFieldOf("icon", "")
                    .forGetter(t -> t instanceof ConditionedTask c ? c.iconSpec() : ""))
            .apply(instance, Tasks::wrap)).codec();

    /**
     * Returns the inner task itself when there are no conditions, no title and no usable icon, so
     * tasks without extras stay unwrapped. For example, {"type":"custom","icon":"x"} with nothing
     * else gives an empty effective icon and so the bare CustomTask.
     */
    private static Task wrap(Task inner, List<Condition> conditions,
                             String title, String icon) {
        // A CustomTask never gets the wrapper icon.
        String effectiveIcon = inner instanceof CustomTask ? "" : icon;
        return conditions.isEmpty() && title.isEmpty() && effectiveIcon.isEmpty()
                ? inner
                : new ConditionedTask(inner, conditions, title, effectiveIcon);
    }

    /**
     * Reads no fields: a checkmark task is built from its type name alone.
     */
    public static final TaskType<CheckmarkTask> CHECKMARK = register("checkmark", MapCodec.unit(CheckmarkTask::new));
    public static final TaskType<ItemTask> ITEM = register("item", ItemTask.CODEC);
    public static final TaskType<FluidTask> FLUID = register("fluid", FluidTask.CODEC);
    public static final TaskType<KillTask> KILL = register("kill", KillTask.CODEC);
    public static final TaskType<AdvancementTask> ADVANCEMENT = register("advancement", AdvancementTask.CODEC);
    public static final TaskType<LocationTask> LOCATION = register("location", LocationTask.CODEC);
    public static final TaskType<StageTask> STAGE = register("stage", StageTask.CODEC);
    public static final TaskType<CustomTask> CUSTOM = register("custom", CustomTask.CODEC);
    public static final TaskType<UseOnBlockTask> USE_ON_BLOCK = register("use_on_block", UseOnBlockTask.CODEC);
    public static final TaskType<UseOnEntityTask> USE_ON_ENTITY = register("use_on_entity", UseOnEntityTask.CODEC);
    public static final TaskType<CoordinatesTask> COORDINATES = register("coordinates", CoordinatesTask.CODEC);
    public static final TaskType<StatTask> STAT = register("stat", StatTask.CODEC);
    public static final TaskType<PlayerDataTask> PLAYER_DATA = register("player_data", PlayerDataTask.CODEC);
    public static final TaskType<EffectTask> EFFECT = register("effect", EffectTask.CODEC);
    public static final TaskType<XpTask> XP = register("xp", XpTask.CODEC);
    public static final TaskType<ObserveTask> OBSERVE = register("observe", ObserveTask.CODEC);
    public static final TaskType<BreakBlockTask> BREAK_BLOCK = register("break_block", BreakBlockTask.CODEC);
    public static final TaskType<PlaceBlockTask> PLACE_BLOCK = register("place_block", PlaceBlockTask.CODEC);
    public static final TaskType<BuildTask> BUILD = register("build", BuildTask.CODEC);
    public static final TaskType<ListenTask> LISTEN = register("listen", ListenTask.CODEC);
    /**
     * Both craft and use_item decode to ItemStatTask, each through its own codec, so two registry
     * names share one task class.
     */
    public static final TaskType<ItemStatTask> CRAFT = register("craft", ItemStatTask.CRAFT);
    public static final TaskType<ItemStatTask> USE_ITEM = register("use_item", ItemStatTask.USE);
    public static final TaskType<CriterionTask> CRITERION = register("criterion", CriterionTask.CODEC);
    public static final TaskType<EnergyTask> ENERGY = register("energy", EnergyTask.CODEC);
    public static final TaskType<ResourceTask> RESOURCE = register("resource", ResourceTask.CODEC);

    private Tasks() {
    }

    /**
     * Returns null for a name that was never registered.
     */
    public static @Nullable TaskType<?> type(String id) {
        return TYPES.get(id);
    }

    /**
     * Builds the type and stores it under its name. A name already taken throws
     * IllegalStateException and leaves the first type in place, because putIfAbsent never replaces
     * an existing entry.
     */
    public static <T extends Task> TaskType<T> register(String id, MapCodec<T> codec) {
        TaskType<T> type = new TaskType<>(id, codec);
        if (TYPES.putIfAbsent(id, type) != null) {
            throw new IllegalStateException("Task type already registered: " + id);
        }
        return type;
    }
}
