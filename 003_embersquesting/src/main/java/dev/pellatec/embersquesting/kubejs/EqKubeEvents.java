/*
 * Bridges quest callbacks from QuestEvents into the KubeJS server events of one event group, plus
 * one client event for script-built content. Every bridge first checks hasListeners for the target
 * id and only then builds and posts an event, so nothing is allocated for ids no script listens
 * to. The condition and item-filter checks are static and reach quest code through hooks the
 * plugin installs; they return the passed flag a script leaves on the event. Chapter completion,
 * custom rewards and content building return whether a script took part, and the caller acts on
 * that.
 */
package dev.pellatec.embersquesting.kubejs;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import dev.latvian.mods.kubejs.event.EventGroup;
import dev.latvian.mods.kubejs.event.EventTargetType;
import dev.latvian.mods.kubejs.event.KubeEvent;
import dev.latvian.mods.kubejs.event.TargetedEventHandler;
import dev.pellatec.embersquesting.client.content.ContentScripts;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.FailTrigger;
import dev.pellatec.embersquesting.quest.ItemFilter;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.content.ScriptContent;
import dev.pellatec.embersquesting.reward.CustomReward;
import dev.pellatec.embersquesting.server.QuestEvents;

import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

/** The {@code EmbersQuestingEvents} KubeJS events. */
public final class EqKubeEvents implements QuestEvents.Listener {

    /**
     * The group must be registered by the plugin's registerEvents before scripts can listen to any
     * of the handlers below.
     */
    static final EventGroup GROUP = EventGroup.of("EmbersQuestingEvents");

    /**
     * supportsTarget lets a script listen either to every quest or to one quest id; post passes
     * quest.id() as the target.
     */
    private static final TargetedEventHandler<String> COMPLETED =
            GROUP.server("completed", () -> QuestKubeEvent.class)
                    .supportsTarget(EventTargetType.STRING);

    /**
     * hasResult lets a listener end the event with a result, which chapterCompleted reads back.
     */
    private static final TargetedEventHandler<String> CHAPTER_COMPLETED =
            GROUP.server("chapterCompleted", () -> ChapterKubeEvent.class)
                    .supportsTarget(EventTargetType.STRING)
                    .hasResult();

    private static final TargetedEventHandler<String> UNLOCKED =
            GROUP.server("unlocked", () -> QuestKubeEvent.class)
                    .supportsTarget(EventTargetType.STRING);

    private static final TargetedEventHandler<String> ACCEPTED =
            GROUP.server("accepted", () -> QuestKubeEvent.class)
                    .supportsTarget(EventTargetType.STRING);

    private static final TargetedEventHandler<String> ABANDONED =
            GROUP.server("abandoned", () -> QuestKubeEvent.class)
                    .supportsTarget(EventTargetType.STRING);

    private static final TargetedEventHandler<String> FAILED =
            GROUP.server("failed", () -> FailedKubeEvent.class)
                    .supportsTarget(EventTargetType.STRING);

    /**
     * requiredTarget forces scripts to name the condition id they answer, so each custom condition
     * has its own listeners.
     */
    private static final TargetedEventHandler<String> CONDITION =
            GROUP.server("condition", () -> ConditionKubeEvent.class)
                    .requiredTarget(EventTargetType.STRING);

    private static final TargetedEventHandler<String> ITEM_FILTER =
            GROUP.server("itemFilter", () -> ItemFilterKubeEvent.class)
                    .requiredTarget(EventTargetType.STRING);

    private static final TargetedEventHandler<String> TASK_PROGRESS =
            GROUP.server("taskProgress", () -> TaskProgressKubeEvent.class)
                    .supportsTarget(EventTargetType.STRING);

    /**
     * Targets are Identifiers, so only rewards whose id string parses as one can reach a listener.
     */
    private static final TargetedEventHandler<Identifier> CUSTOM_REWARD =
            GROUP.server("customReward", () -> CustomRewardKubeEvent.class)
                    .requiredTarget(EventTargetType.ID);

    /**
     * Client-side handler, posted from the content callback set up in registerClient rather than
     * from a server callback.
     */
    private static final TargetedEventHandler<String> CONTENT =
            GROUP.client("content", () -> ContentKubeEvent.class)
                    .supportsTarget(EventTargetType.STRING);

    /** Only called on the client. */
    static void registerClient() {
        // The callback returns false when no script listens to this content id, and true once the
        // event has been posted, so the caller can tell whether a script built the element.
        ContentScripts.register((content, questId, root) -> {
            if (!CONTENT.hasListeners(content.id())) return false;
            CONTENT.post(new ContentKubeEvent(content, questId, root), content.id());
            return true;
        });
    }

    @Override
    public void completed(@Nullable ServerPlayer player, UUID team, Quest quest) {
        if (COMPLETED.hasListeners(quest.id()))
            COMPLETED.post(new QuestKubeEvent(player, quest), quest.id());
    }

    @Override
    public boolean chapterCompleted(@Nullable ServerPlayer player, UUID team, Chapter chapter) {
        // The && short-circuits, so with no listeners nothing is posted and the result is false;
        // otherwise it is true only when the posted event ended with a false interrupt result.
        return CHAPTER_COMPLETED.hasListeners(chapter.id())
                && CHAPTER_COMPLETED.post(new ChapterKubeEvent(player, chapter), chapter.id()).interruptFalse();
    }

    @Override
    public void unlocked(@Nullable ServerPlayer player, UUID team, Quest quest) {
        if (UNLOCKED.hasListeners(quest.id()))
            UNLOCKED.post(new QuestKubeEvent(player, quest), quest.id());
    }

    @Override
    public void accepted(@Nullable ServerPlayer player, UUID team, Quest quest) {
        if (ACCEPTED.hasListeners(quest.id()))
            ACCEPTED.post(new QuestKubeEvent(player, quest), quest.id());
    }

    @Override
    public void abandoned(@Nullable ServerPlayer player, UUID team, Quest quest) {
        if (ABANDONED.hasListeners(quest.id()))
            ABANDONED.post(new QuestKubeEvent(player, quest), quest.id());
    }

    @Override
    public void failed(@Nullable ServerPlayer player, UUID team, Quest quest, FailTrigger trigger) {
        if (FAILED.hasListeners(quest.id()))
            FAILED.post(new FailedKubeEvent(player, quest, trigger), quest.id());
    }

    // Bridged onto Hooks.kubeCondition / Hooks.kubeItemFilter at plugin init

    static boolean condition(ServerPlayer player, String id) {
        // No listener means the condition counts as failed, so a custom condition without a script
        // never passes.
        if (!CONDITION.hasListeners(id)) return false;
        var event = new ConditionKubeEvent(player, id);
        CONDITION.post(event, id);
        // passed starts false and the last pass() or fail() call wins; a listener that calls
        // neither leaves the check failed.
        return event.passed;
    }

    /** Only fires on the server thread. */
    static boolean itemFilter(ItemFilter.Custom filter, ItemStack stack) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With no running server, or when called off the server thread, the filter reports no
        // match without posting.
        if (server == null || !server.isSameThread() || !ITEM_FILTER.hasListeners(filter.id()))
            return false;
        var event = new ItemFilterKubeEvent(filter, stack);
        ITEM_FILTER.post(event, filter.id());
        // Same rule as condition(): the default is false, and the last pass() or fail() call
        // decides.
        return event.passed;
    }

    @Override
    public void taskProgress(@Nullable ServerPlayer player, UUID team, Quest quest,
                             int index, long from, long to) {
        if (TASK_PROGRESS.hasListeners(quest.id()))
            TASK_PROGRESS.post(new TaskProgressKubeEvent(player, quest, index, from, to), quest.id());
    }

    @Override
    public boolean handles(CustomReward reward) {
        // tryParse gives null for strings that are not valid identifiers, such as one containing a
        // space, and such rewards are reported as not handled.
        Identifier id = Identifier.tryParse(reward.id());
        return id != null && CUSTOM_REWARD.hasListeners(id);
    }

    @Override
    public boolean customReward(ServerPlayer player, CustomReward reward) {
        Identifier id = Identifier.tryParse(reward.id());
        // Parsed and checked again because handles and customReward are separate calls.
        if (id == null || !CUSTOM_REWARD.hasListeners(id)) return false;
        CUSTOM_REWARD.post(new CustomRewardKubeEvent(player, reward), id);
        // True means only that the event was posted, whatever the listeners did with it.
        return true;
    }

    /**
     * Shared by the completed, unlocked, accepted and abandoned events and extended by the
     * task-progress and failure events; the player may be null, so scripts must check getPlayer().
     */
    public static class QuestKubeEvent implements KubeEvent {
        @Nullable
        private final ServerPlayer player;
        private final Quest quest;

        QuestKubeEvent(@Nullable ServerPlayer player, Quest quest) {
            this.player = player;
            this.quest = quest;
        }

        @Nullable
        public ServerPlayer getPlayer() {
            return player;
        }

        public String getQuestId() {
            return quest.id();
        }

        public String getChapterId() {
            return quest.chapter();
        }
    }

    public static class ChapterKubeEvent implements KubeEvent {
        @Nullable
        private final ServerPlayer player;
        private final Chapter chapter;

        ChapterKubeEvent(@Nullable ServerPlayer player, Chapter chapter) {
            this.player = player;
            this.chapter = chapter;
        }

        @Nullable
        public ServerPlayer getPlayer() {
            return player;
        }

        public String getChapterId() {
            return chapter.id();
        }

        public String getBookId() {
            return chapter.book();
        }
    }

    /** Fires when a task of a listened quest advances. */
    public static class TaskProgressKubeEvent extends QuestKubeEvent {
        private final int index;
        private final long from;
        private final long to;
        private final String taskType;

        TaskProgressKubeEvent(@Nullable ServerPlayer player, Quest quest,
                              int index, long from, long to) {
            super(player, quest);
            this.index = index;
            this.from = from;
            this.to = to;
            // The task type is read once here from the quest's task list, so index must name an
            // existing task of this quest.
            this.taskType = quest.tasks().get(index).type().name();
        }

        public int getTaskIndex() {
            return index;
        }

        public long getFrom() {
            return from;
        }

        public long getTo() {
            return to;
        }

        public String getTaskType() {
            return taskType;
        }
    }

    public static class FailedKubeEvent extends QuestKubeEvent {
        private final FailTrigger trigger;

        FailedKubeEvent(@Nullable ServerPlayer player, Quest quest, FailTrigger trigger) {
            super(player, quest);
            this.trigger = trigger;
        }

        public String getTriggerType() {
            return trigger.type();
        }

        /** The KubeJS trigger's id; otherwise the trigger type. */
        public String getTriggerId() {
            // For a KubeJs trigger this returns its own id; any other trigger returns its type,
            // the same value as getTriggerType().
            return trigger instanceof FailTrigger.KubeJs kube ? kube.id() : trigger.type();
        }
    }

    /** A {@code custom} condition check. Call one of the pass/fail methods. */
    public static class ConditionKubeEvent implements KubeEvent {
        private final ServerPlayer player;
        private final String id;
        /**
         * Package-private so condition() can read it after post; defaults to false.
         */
        boolean passed;

        ConditionKubeEvent(ServerPlayer player, String id) {
            this.player = player;
            this.id = id;
        }

        public ServerPlayer getPlayer() {
            return player;
        }

        public String getConditionId() {
            return id;
        }

        public void pass() {
            passed = true;
        }

        public void fail() {
            passed = false;
        }
    }

    /** A {@code custom} item filter's match test. Call one of the pass/fail methods. */
    public static class ItemFilterKubeEvent implements KubeEvent {
        private final ItemFilter.Custom filter;
        private final ItemStack stack;
        /**
         * Package-private so itemFilter() can read it after post; defaults to false.
         */
        boolean passed;

        ItemFilterKubeEvent(ItemFilter.Custom filter, ItemStack stack) {
            this.filter = filter;
            this.stack = stack;
        }

        public ItemStack getStack() {
            return stack;
        }

        public String getFilterId() {
            return filter.id();
        }

        /**
         * The filter's data string, passed to scripts unchanged.
         */
        public String getData() {
            return filter.data();
        }

        public void pass() {
            passed = true;
        }

        public void fail() {
            passed = false;
        }
    }

    /** A {@code custom} reward being granted. */
    public static class CustomRewardKubeEvent implements KubeEvent {
        private final ServerPlayer player;
        private final CustomReward reward;

        CustomRewardKubeEvent(ServerPlayer player, CustomReward reward) {
            this.player = player;
            this.reward = reward;
        }

        public ServerPlayer getPlayer() {
            return player;
        }

        public String getRewardId() {
            return reward.id();
        }
    }

    /** Builds a {@code custom} content element into {@link #getRoot()}. */
    public static class ContentKubeEvent implements KubeEvent {
        private final ScriptContent content;
        @Nullable
        private final String questId;
        private final UIElement root;

        ContentKubeEvent(ScriptContent content, @Nullable String questId, UIElement root) {
            this.content = content;
            this.questId = questId;
            this.root = root;
        }

        public UIElement getRoot() {
            return root;
        }

        @Nullable
        public String getQuestId() {
            // Null when ContentScripts supplies no quest id.
            return questId;
        }

        public Map<String, String> getData() {
            return content.data();
        }

        public int getHeight() {
            return content.height();
        }

        public String getId() {
            return content.id();
        }
    }
}
