/*
 * Holds one quest definition as an immutable record and defines how it is read from and written to
 * data with Mojang's codec library. The codec splits the components across two groups, the quest's
 * core fields and a private Flow holder, then flattens them back into one record and rejects
 * sequential quests whose completion rule is not all tasks. Copy methods such as withDeps,
 * redacted and withoutSecret each build a new Quest with some components replaced. The task
 * helpers read a per-task progress array, indexed like tasks, and compare each entry with that
 * task's target to find the open task, count finished tasks and decide completion.
 */
package dev.pellatec.embersquesting.quest;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.conditions.Condition;
import dev.pellatec.embersquesting.quest.conditions.Conditions;
import dev.pellatec.embersquesting.quest.content.Content;
import dev.pellatec.embersquesting.quest.content.Contents;
import dev.pellatec.embersquesting.quest.content.DividerContent;
import dev.pellatec.embersquesting.reward.Reward;
import dev.pellatec.embersquesting.reward.Rewards;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/**
 * Every component is final, so a quest is changed by building a copy through one of the copy
 * methods below. Those methods and the chaining constructors pass all thirty-one components
 * through in declaration order, so a new component must be added to each of those calls as well as
 * to the codec.
 */
public record Quest(String id,
                    String chapter,
                    String title,
                    List<Either<String, Content>> description,
                    String icon,
                    double x,
                    double y,
                    Dependencies deps,
                    List<String> aliases,
                    List<Task> tasks,
                    List<Reward> rewards,
                    Visibility visibility,
                    boolean optional,
                    Optional<Repeat> repeat,
                    String style,
                    boolean accept,
                    boolean abandon,
                    Optional<Fail> fail,
                    Notify notices,
                    boolean tooltip,
                    Map<IconState, IconSpec> icons,
                    Map<String, Route> routes,
                    String shape,
                    boolean sequential,
                    Reveal reveal,
                    NodeLayout layout,
                    Optional<ProgressionMode> progression,
                    Completion complete,
                    Optional<UnknownText> unknown,
                    boolean locked,
                    List<Condition> start) {

    /**
     * Accepted shape names. The empty string is not listed here, but SHAPE still allows it as the
     * value for no shape given, which is not the same as the explicit name none.
     */
    public static final List<String> SHAPES =
            List.of("circle", "diamond", "hexagon", "octagon", "pentagon", "square", "rsquare", "gear", "heart", "shield",
                    "star", "none");
    /**
     * Validation runs on both decode and encode. An empty name or any entry of SHAPES passes, and
     * anything else fails with an error naming the shape; for example triangle gives Unknown quest
     * shape triangle.
     */
    private static final Codec<String> SHAPE = Codec.STRING.validate(shape -> shape.isEmpty() || SHAPES.contains(shape)
            ? DataResult.success(shape)
            : DataResult.error(() -> "Unknown quest shape " + shape));

    /**
     * Carries the last sixteen Quest components through the codec as one value, because a
     * RecordCodecBuilder group takes at most sixteen fields and Quest has thirty-one. It is
     * private and is used only between FLOW and CODEC.
     */
    private record Flow(boolean accept, boolean abandon, Optional<Fail> fail, Notify notices, boolean tooltip,
                        Map<IconState, IconSpec> icons, Map<String, Route> routes, String shape, boolean sequential,
                        Reveal reveal, NodeLayout layout, Optional<ProgressionMode> progression, Completion complete,
                        Optional<UnknownText> unknown, boolean locked, List<Condition> start) {
    }

    /**
     * Its keys are read from the same JSON object as the outer quest, because a MapCodec nested
     * with forGetter merges its fields into the parent. Reveal and NodeLayout are map codecs
     * themselves, so their keys also sit flat in the quest object. Absent keys take the defaults
     * shown here; apart from reveal and layout, these match what the chaining constructors fill
     * in. The component notices is stored under the key notify.
     */
    private static final MapCodec<Flow> FLOW = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.BOOL.optionalFieldOf("accept", false).forGetter(Flow::accept),
            Codec.BOOL.optionalFieldOf("abandon", true).forGetter(Flow::abandon),
            Fail.CODEC.optionalFieldOf("fail").forGetter(Flow::fail),
            Notify.CODEC.optionalFieldOf("notify", Notify.DEFAULT).forGetter(Flow::notices),
            Codec.BOOL.optionalFieldOf("tooltip", true).forGetter(Flow::tooltip),
            Codec.unboundedMap(IconState.CODEC, IconSpec.CODEC).optionalFieldOf("icons", Map.of()).forGetter(Flow::icons),
            Codec.unboundedMap(Codec.STRING, Route.CODEC).optionalFieldOf("routes", Map.of()).forGetter(Flow::routes),
            SHAPE.optionalFieldOf("shape", "").forGetter(Flow::shape),
            Codec.BOOL.optionalFieldOf("sequential", false).forGetter(Flow::sequential),
            Reveal.CODEC.forGetter(Flow::reveal),
            NodeLayout.CODEC.forGetter(Flow::layout),
            ProgressionMode.CODEC.optionalFieldOf("progression").forGetter(Flow::progression),
            Completion.CODEC.optionalFieldOf("complete", Completion.ALL).forGetter(Flow::complete),
            UnknownText.CODEC.optionalFieldOf("unknown").forGetter(Flow::unknown),
            Codec.BOOL.optionalFieldOf("locked", false).forGetter(Flow::locked),
            Conditions.CODEC.listOf().optionalFieldOf("start", List.of()).forGetter(Flow::start)
    ).apply(instance, Flow::new));

    /**
     * Decodes the fifteen core fields plus the flattened Flow fields, then rebuilds the full
     * record by unpacking the Flow; on encode, the getter packs the sixteen flow components back
     * into a Flow. Only id, chapter and title are required keys. The validate step runs in both
     * directions, so a bad quest fails when it is read and also when it is written. codec() turns
     * the checked MapCodec into a plain Codec.
     */
    public static final Codec<Quest> CODEC = RecordCodecBuilder.<Quest>mapCodec(instance -> instance.group(
            Codec.STRING.fieldOf("id").forGetter(Quest::id),
            Codec.STRING.fieldOf("chapter").forGetter(Quest::chapter),
            Codec.STRING.fieldOf("title").forGetter(Quest::title),
            Contents.LINE.listOf().optionalFieldOf("description", List.of()).forGetter(Quest::description),
            Codec.STRING.optionalFieldOf("icon", "").forGetter(Quest::icon),
            Decimals.CODEC.optionalFieldOf("x", 0.0).forGetter(Quest::x),
            Decimals.CODEC.optionalFieldOf("y", 0.0).forGetter(Quest::y),
            Dependencies.CODEC.optionalFieldOf("deps", Dependencies.EMPTY).forGetter(Quest::deps),
            Codec.STRING.listOf().optionalFieldOf("aliases", List.of()).forGetter(Quest::aliases),
            Tasks.CODEC.listOf().optionalFieldOf("tasks", List.of()).forGetter(Quest::tasks),
            Rewards.CODEC.listOf().optionalFieldOf("rewards", List.of()).forGetter(Quest::rewards),
            Visibility.CODEC.optionalFieldOf("visibility", Visibility.FULL).forGetter(Quest::visibility),
            Codec.BOOL.optionalFieldOf("optional", false).forGetter(Quest::optional),
            Repeat.CODEC.optionalFieldOf("repeat").forGetter(Quest::repeat),
            Codec.STRING.optionalFieldOf("style", "").forGetter(Quest::style),
            FLOW.forGetter(quest -> new Flow(quest.accept, quest.abandon, quest.fail, quest.notices, quest.tooltip,
                    quest.icons, quest.routes, quest.shape, quest.sequential, quest.reveal, quest.layout,
                    quest.progression, quest.complete, quest.unknown, quest.locked, quest.start))
    ).apply(instance, (id, chapter, title, description, icon, x, y, deps, aliases, tasks, rewards, visibility,
                       optional, repeat, style, flow) -> new Quest(id, chapter, title, description, icon, x, y, deps,
            aliases, tasks, rewards, visibility, optional, repeat, style, flow.accept, flow.abandon, flow.fail,
            flow.notices, flow.tooltip, flow.icons, flow.routes, flow.shape, flow.sequential, flow.reveal, flow.layout,
            flow.progression, flow.complete, flow.unknown, flow.locked, flow.start))).validate(quest -> {
                // Sequential quests lock every task after the first unfinished one (see
                // taskLocked), so they are accepted only with the all rule, where every task must
                // be finished in order. Any other rule on a sequential quest produces an error
                // that names the quest id.
                if (!quest.sequential || quest.complete.all()) {
                    return DataResult.success(quest);
                }
                return DataResult.error(() -> "Quest " + quest.id + ": sequential tasks need complete all, not any or min");
            }).codec();

    /**
     * Each shorter constructor forwards to the next longer one and adds one or a few defaults,
     * until the canonical constructor is reached. This one sets style to the empty string.
     */
    public Quest(String id, String chapter, String title, List<Either<String, Content>> description, String icon,
                 double x, double y, Dependencies deps, List<String> aliases, List<Task> tasks, List<Reward> rewards,
                 Visibility visibility, boolean optional, Optional<Repeat> repeat) {
        this(id, chapter, title, description, icon, x, y, deps, aliases, tasks, rewards, visibility, optional, repeat, "");
    }

    public Quest(String id, String chapter, String title, List<Either<String, Content>> description, String icon,
                 double x, double y, Dependencies deps, List<String> aliases, List<Task> tasks, List<Reward> rewards,
                 Visibility visibility, boolean optional, Optional<Repeat> repeat, String style) {
        // Sets accept false, abandon true, no fail, Notify.DEFAULT, tooltip true and empty icon
        // and route maps. These are the same values the codec uses when those keys are absent.
        this(id, chapter, title, description, icon, x, y, deps, aliases, tasks, rewards, visibility, optional, repeat,
                style, false, true, Optional.empty(), Notify.DEFAULT, true, Map.of(), Map.of());
    }

    public Quest(String id, String chapter, String title, List<Either<String, Content>> description, String icon,
                 double x, double y, Dependencies deps, List<String> aliases, List<Task> tasks, List<Reward> rewards,
                 Visibility visibility, boolean optional, Optional<Repeat> repeat, String style, boolean accept,
                 boolean abandon, Optional<Fail> fail, Notify notices, boolean tooltip,
                 Map<IconState, IconSpec> icons, Map<String, Route> routes) {
        this(id, chapter, title, description, icon, x, y, deps, aliases, tasks, rewards, visibility, optional, repeat,
                style, accept, abandon, fail, notices, tooltip, icons, routes, "");
    }

    public Quest(String id, String chapter, String title, List<Either<String, Content>> description, String icon,
                 double x, double y, Dependencies deps, List<String> aliases, List<Task> tasks, List<Reward> rewards,
                 Visibility visibility, boolean optional, Optional<Repeat> repeat, String style, boolean accept,
                 boolean abandon, Optional<Fail> fail, Notify notices, boolean tooltip,
                 Map<IconState, IconSpec> icons, Map<String, Route> routes, String shape) {
        // Adds sequential false and Reveal.NONE, so quests built through the shorter constructors
        // never lock tasks.
        this(id, chapter, title, description, icon, x, y, deps, aliases, tasks, rewards, visibility, optional, repeat,
                style, accept, abandon, fail, notices, tooltip, icons, routes, shape, false, Reveal.NONE);
    }

    public Quest(String id, String chapter, String title, List<Either<String, Content>> description, String icon,
                 double x, double y, Dependencies deps, List<String> aliases, List<Task> tasks, List<Reward> rewards,
                 Visibility visibility, boolean optional, Optional<Repeat> repeat, String style, boolean accept,
                 boolean abandon, Optional<Fail> fail, Notify notices, boolean tooltip,
                 Map<IconState, IconSpec> icons, Map<String, Route> routes, String shape, boolean sequential,
                 Reveal reveal) {
        this(id, chapter, title, description, icon, x, y, deps, aliases, tasks, rewards, visibility, optional, repeat,
                style, accept, abandon, fail, notices, tooltip, icons, routes, shape, sequential, reveal,
                NodeLayout.DEFAULT);
    }

    public Quest(String id, String chapter, String title, List<Either<String, Content>> description, String icon,
                 double x, double y, Dependencies deps, List<String> aliases, List<Task> tasks, List<Reward> rewards,
                 Visibility visibility, boolean optional, Optional<Repeat> repeat, String style, boolean accept,
                 boolean abandon, Optional<Fail> fail, Notify notices, boolean tooltip,
                 Map<IconState, IconSpec> icons, Map<String, Route> routes, String shape, boolean sequential,
                 Reveal reveal, NodeLayout layout) {
        // Leaves progression empty, so mode() reports LINEAR for quests built this way.
        this(id, chapter, title, description, icon, x, y, deps, aliases, tasks, rewards, visibility, optional, repeat,
                style, accept, abandon, fail, notices, tooltip, icons, routes, shape, sequential, reveal, layout,
                Optional.empty());
    }

    public Quest(String id, String chapter, String title, List<Either<String, Content>> description, String icon,
                 double x, double y, Dependencies deps, List<String> aliases, List<Task> tasks, List<Reward> rewards,
                 Visibility visibility, boolean optional, Optional<Repeat> repeat, String style, boolean accept,
                 boolean abandon, Optional<Fail> fail, Notify notices, boolean tooltip,
                 Map<IconState, IconSpec> icons, Map<String, Route> routes, String shape, boolean sequential,
                 Reveal reveal, NodeLayout layout, Optional<ProgressionMode> progression) {
        // Defaults to Completion.ALL, which also keeps any sequential flag valid under the codec's
        // check.
        this(id, chapter, title, description, icon, x, y, deps, aliases, tasks, rewards, visibility, optional, repeat,
                style, accept, abandon, fail, notices, tooltip, icons, routes, shape, sequential, reveal, layout,
                progression, Completion.ALL);
    }

    public Quest(String id, String chapter, String title, List<Either<String, Content>> description, String icon,
                 double x, double y, Dependencies deps, List<String> aliases, List<Task> tasks, List<Reward> rewards,
                 Visibility visibility, boolean optional, Optional<Repeat> repeat, String style, boolean accept,
                 boolean abandon, Optional<Fail> fail, Notify notices, boolean tooltip,
                 Map<IconState, IconSpec> icons, Map<String, Route> routes, String shape, boolean sequential,
                 Reveal reveal, NodeLayout layout, Optional<ProgressionMode> progression, Completion complete) {
        this(id, chapter, title, description, icon, x, y, deps, aliases, tasks, rewards, visibility, optional, repeat,
                style, accept, abandon, fail, notices, tooltip, icons, routes, shape, sequential, reveal, layout,
                progression, complete, Optional.empty());
    }

    public Quest(String id, String chapter, String title, List<Either<String, Content>> description, String icon,
                 double x, double y, Dependencies deps, List<String> aliases, List<Task> tasks, List<Reward> rewards,
                 Visibility visibility, boolean optional, Optional<Repeat> repeat, String style, boolean accept,
                 boolean abandon, Optional<Fail> fail, Notify notices, boolean tooltip,
                 Map<IconState, IconSpec> icons, Map<String, Route> routes, String shape, boolean sequential,
                 Reveal reveal, NodeLayout layout, Optional<ProgressionMode> progression, Completion complete,
                 Optional<UnknownText> unknown) {
        this(id, chapter, title, description, icon, x, y, deps, aliases, tasks, rewards, visibility, optional, repeat,
                style, accept, abandon, fail, notices, tooltip, icons, routes, shape, sequential, reveal, layout,
                progression, complete, unknown, false);
    }

    public Quest(String id, String chapter, String title, List<Either<String, Content>> description, String icon,
                 double x, double y, Dependencies deps, List<String> aliases, List<Task> tasks, List<Reward> rewards,
                 Visibility visibility, boolean optional, Optional<Repeat> repeat, String style, boolean accept,
                 boolean abandon, Optional<Fail> fail, Notify notices, boolean tooltip,
                 Map<IconState, IconSpec> icons, Map<String, Route> routes, String shape, boolean sequential,
                 Reveal reveal, NodeLayout layout, Optional<ProgressionMode> progression, Completion complete,
                 Optional<UnknownText> unknown, boolean locked) {
        // Last step of the chain: the quest gets no start conditions.
        this(id, chapter, title, description, icon, x, y, deps, aliases, tasks, rewards, visibility, optional, repeat,
                style, accept, abandon, fail, notices, tooltip, icons, routes, shape, sequential, reveal, layout,
                progression, complete, unknown, locked, List.of());
    }

    /**
     * Falls back to LINEAR when no progression was given, so callers of mode() never handle an
     * empty value. The raw Optional stays available through progression(), so a quest that is
     * encoded again still leaves the key absent.
     */
    public ProgressionMode mode() {
        return progression.orElse(ProgressionMode.LINEAR);
    }

    /**
     * Each copy method like this one returns a new quest with one component swapped and every
     * other component passed through. The original quest is left as it was.
     */
    public Quest withDeps(Dependencies deps) {
        return new Quest(id, chapter, title, description, icon, x, y, deps, aliases, tasks, rewards, visibility,
                optional, repeat, style, accept, abandon, fail, notices, tooltip, icons, routes, shape, sequential,
                reveal, layout, progression, complete, unknown, locked, start);
    }

    public Quest withVisibility(Visibility visibility) {
        return new Quest(id, chapter, title, description, icon, x, y, deps, aliases, tasks, rewards, visibility,
                optional, repeat, style, accept, abandon, fail, notices, tooltip, icons, routes, shape, sequential,
                reveal, layout, progression, complete, unknown, locked, start);
    }

    public Quest withReveal(Reveal reveal) {
        return new Quest(id, chapter, title, description, icon, x, y, deps, aliases, tasks, rewards, visibility,
                optional, repeat, style, accept, abandon, fail, notices, tooltip, icons, routes, shape, sequential,
                reveal, layout, progression, complete, unknown, locked, start);
    }

    /**
     * Builds a stripped copy. It keeps the id, chapter, position, dependencies, visibility, routes
     * and most display and flow settings. It empties the title, description, icon, aliases, tasks,
     * rewards and start conditions, and drops repeat and fail. Of the icon map only the UNKNOWN
     * entry is kept, and only when it exists; Map.of rejects a null value, which is why the lookup
     * result is checked first.
     */
    public Quest redacted() {
        IconSpec mark = icons.get(IconState.UNKNOWN);
        return new Quest(id, chapter, "", List.of(), "", x, y, deps, List.of(), List.of(), List.of(), visibility,
                optional, Optional.empty(), style, accept, abandon, Optional.empty(), notices, tooltip,
                mark == null ? Map.of() : Map.of(IconState.UNKNOWN, mark), routes, shape, sequential, reveal,
                layout, progression, complete, unknown, locked, List.of());
    }

    public Quest withLayout(NodeLayout layout) {
        return new Quest(id, chapter, title, description, icon, x, y, deps, aliases, tasks, rewards, visibility,
                optional, repeat, style, accept, abandon, fail, notices, tooltip, icons, routes, shape, sequential,
                reveal, layout, progression, complete, unknown, locked, start);
    }

    public Quest withLocked(boolean locked) {
        return new Quest(id, chapter, title, description, icon, x, y, deps, aliases, tasks, rewards, visibility,
                optional, repeat, style, accept, abandon, fail, notices, tooltip, icons, routes, shape, sequential,
                reveal, layout, progression, complete, unknown, locked, start);
    }

    /**
     * Empties the whole description and keeps everything else. This differs from withoutSecret,
     * which keeps the part before the reveal divider.
     */
    public Quest withoutText() {
        return new Quest(id, chapter, title, List.of(), icon, x, y, deps, aliases, tasks, rewards, visibility, optional,
                repeat, style, accept, abandon, fail, notices, tooltip, icons, routes, shape, sequential, reveal, layout,
                progression, complete, unknown, locked, start);
    }

    /**
     * With revealed true, the full list is returned as is. Otherwise the list is cut just before
     * the first REVEAL divider, and any PAGE dividers directly in front of it are trimmed too, so
     * the result does not end on a page break. Example: for [text, PAGE, PAGE, REVEAL, secret],
     * REVEAL is found at index 3, end walks back to 1, and [text] is returned. A REVEAL at index 0
     * gives an empty list, and with no REVEAL divider the whole list comes back.
     */
    public List<Either<String, Content>> description(boolean revealed) {
        if (revealed) {
            return description;
        }
        for (int i = 0; i < description.size(); i++) {
            if (!divider(description.get(i), DividerContent.Style.REVEAL)) {
                continue;
            }
            int end = i;
            while (end > 0 && divider(description.get(end - 1), DividerContent.Style.PAGE)) {
                end--;
            }
            // List.copyOf returns an unmodifiable list that no longer depends on the subList view
            // of description.
            return List.copyOf(description.subList(0, end));
        }
        return description;
    }

    /**
     * Plain string lines never match. A Content line matches only when it is a DividerContent
     * whose style equals the given one.
     */
    private static boolean divider(Either<String, Content> line, DividerContent.Style style) {
        return line.right().filter(c -> c instanceof DividerContent divider && divider.style() == style).isPresent();
    }

    /**
     * Same as a full copy, except that the description is cut at the reveal divider by
     * description(false).
     */
    public Quest withoutSecret() {
        return new Quest(id, chapter, title, description(false), icon, x, y, deps, aliases, tasks, rewards, visibility,
                optional, repeat, style, accept, abandon, fail, notices, tooltip, icons, routes, shape, sequential,
                reveal, layout, progression, complete, unknown, locked, start);
    }

    /**
     * Stores the given route under dep, or removes the entry when the Optional is empty; removing
     * an absent key changes nothing. Map.copyOf makes the result unmodifiable but does not keep
     * the LinkedHashMap's insertion order. It also rejects null keys, so dep must not be null.
     */
    public Quest withRoute(String dep, Optional<Route> route) {
        Map<String, Route> next = new LinkedHashMap<>(routes);
        route.ifPresentOrElse(r -> next.put(dep, r), () -> next.remove(dep));
        return new Quest(id, chapter, title, description, icon, x, y, deps, aliases, tasks, rewards, visibility,
                optional, repeat, style, accept, abandon, fail, notices, tooltip, icons, Map.copyOf(next), shape,
                sequential, reveal, layout, progression, complete, unknown, locked, start);
    }

    /**
     * Returns the index of the first task whose progress is below its target, or tasks.size() when
     * every task is met. A null array or a missing entry counts as no progress. Example: targets
     * [5, 3, 2] with progress [5, 1] return 1; with [5, 3], the third task has no entry, so 2 is
     * returned.
     */
    public int openTask(long @Nullable [] progress) {
        for (int i = 0; i < tasks.size(); i++) {
            if (progress == null || i >= progress.length || progress[i] < tasks.get(i).target()) {
                return i;
            }
        }
        return tasks.size();
    }

    /**
     * Only sequential quests lock tasks, and the open task itself stays unlocked. With openTask at
     * 1, task 1 is available and tasks 2 and up are locked; finished tasks before the open one are
     * never locked.
     */
    public boolean taskLocked(int index, long @Nullable [] progress) {
        return sequential && index > openTask(progress);
    }

    /**
     * The number of finished tasks the quest needs, worked out by the completion rule from the
     * total task count.
     */
    public int required() {
        return complete.required(tasks.size());
    }

    /**
     * Counts every finished task regardless of order, unlike openTask, which stops at the first
     * gap. Entries beyond tasks.size() are ignored, and a null array counts as zero. Example:
     * targets [5, 3, 2] with progress [5, 0, 2] give 2.
     */
    public int tasksDone(long @Nullable [] progress) {
        int done = 0;
        for (int i = 0; progress != null && i < Math.min(progress.length, tasks.size()); i++) {
            if (progress[i] >= tasks.get(i).target()) {
                done++;
            }
        }
        return done;
    }

    /**
     * Compares the finished count with required(). Under a rule that needs fewer than all tasks, a
     * quest can therefore complete while some tasks are still unfinished.
     */
    public boolean tasksComplete(long @Nullable [] progress) {
        return tasksDone(progress) >= required();
    }

    /**
     * Encodes the task list to JSON text, so two quests whose task lists encode identically, in
     * the same order, give equal strings. getOrThrow throws when any task fails to encode.
     */
    public String taskSignature() {
        return Tasks.CODEC.listOf().encodeStart(JsonOps.INSTANCE, tasks).getOrThrow().toString();
    }
}
