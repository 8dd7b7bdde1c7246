/*
 * Renders the detail view for one selected quest: title, id and tag chips, a status block, a paged
 * description, task rows with progress bars and submit or preview buttons, reward rows with
 * tooltips and a pick-one list, and the pin, claim, accept, decline and abandon buttons. The
 * constructor takes elements the screen already built, inserts its own children among them and
 * wires the button handlers, which read the current quest only when clicked. Each call to show
 * rebuilds the dynamic children from ClientQuests data, unless a cache key built from the book and
 * the quest's progress matches the previous call. The choice and page fields survive rebuilds of
 * the same quest and are reset when another quest is shown, while the static helpers that phrase
 * conditions, fail triggers, bounds and rewards, and that build icons and description pages, read
 * no instance state.
 */
package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ProgressBar;
import com.mojang.datafixers.util.Either;

import dev.pellatec.embersquesting.client.ClientPins;
import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ClientSettings;
import dev.pellatec.embersquesting.client.QuestToasts;
import dev.pellatec.embersquesting.client.RecipeLookup;
import dev.pellatec.embersquesting.client.content.ContentViews;
import dev.pellatec.embersquesting.client.content.Cycle;
import dev.pellatec.embersquesting.client.editor.ClientEditor;
import dev.pellatec.embersquesting.client.editor.EditorMenus;
import dev.pellatec.embersquesting.client.editor.HoverStacks;
import dev.pellatec.embersquesting.client.editor.ValidItems;
import dev.pellatec.embersquesting.client.guide.BuildGuide;
import dev.pellatec.embersquesting.progress.QuestProgress;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Dependencies;
import dev.pellatec.embersquesting.quest.FailTrigger;
import dev.pellatec.embersquesting.quest.Gate;
import dev.pellatec.embersquesting.quest.IconSpec;
import dev.pellatec.embersquesting.quest.ProgressionMode;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.Repeat;
import dev.pellatec.embersquesting.quest.Retry;
import dev.pellatec.embersquesting.quest.Scope;
import dev.pellatec.embersquesting.quest.Task;
import dev.pellatec.embersquesting.quest.conditions.AdvancementCondition;
import dev.pellatec.embersquesting.quest.conditions.AllCondition;
import dev.pellatec.embersquesting.quest.conditions.AnyCondition;
import dev.pellatec.embersquesting.quest.conditions.AreaCondition;
import dev.pellatec.embersquesting.quest.conditions.AtCondition;
import dev.pellatec.embersquesting.quest.conditions.BiomeCondition;
import dev.pellatec.embersquesting.quest.conditions.Bounds;
import dev.pellatec.embersquesting.quest.conditions.Condition;
import dev.pellatec.embersquesting.quest.conditions.CuriosCondition;
import dev.pellatec.embersquesting.quest.conditions.DayCondition;
import dev.pellatec.embersquesting.quest.conditions.DifficultyCondition;
import dev.pellatec.embersquesting.quest.conditions.DimensionCondition;
import dev.pellatec.embersquesting.quest.conditions.EffectCondition;
import dev.pellatec.embersquesting.quest.conditions.EquippedCondition;
import dev.pellatec.embersquesting.quest.conditions.GameModeCondition;
import dev.pellatec.embersquesting.quest.conditions.HealthCondition;
import dev.pellatec.embersquesting.quest.conditions.HeightCondition;
import dev.pellatec.embersquesting.quest.conditions.HoldingCondition;
import dev.pellatec.embersquesting.quest.conditions.HungerCondition;
import dev.pellatec.embersquesting.quest.conditions.InventoryCondition;
import dev.pellatec.embersquesting.quest.conditions.KubeJsCondition;
import dev.pellatec.embersquesting.quest.conditions.LightCondition;
import dev.pellatec.embersquesting.quest.conditions.ModLoadedCondition;
import dev.pellatec.embersquesting.quest.conditions.MoonPhaseCondition;
import dev.pellatec.embersquesting.quest.conditions.NearEntityCondition;
import dev.pellatec.embersquesting.quest.conditions.NotCondition;
import dev.pellatec.embersquesting.quest.conditions.PlayerDataCondition;
import dev.pellatec.embersquesting.quest.conditions.PredicateCondition;
import dev.pellatec.embersquesting.quest.conditions.QuestCondition;
import dev.pellatec.embersquesting.quest.conditions.RidingCondition;
import dev.pellatec.embersquesting.quest.conditions.ScoreCondition;
import dev.pellatec.embersquesting.quest.conditions.SkyCondition;
import dev.pellatec.embersquesting.quest.conditions.StageCondition;
import dev.pellatec.embersquesting.quest.conditions.StandingOnCondition;
import dev.pellatec.embersquesting.quest.conditions.StatCondition;
import dev.pellatec.embersquesting.quest.conditions.StateCondition;
import dev.pellatec.embersquesting.quest.conditions.StructureCondition;
import dev.pellatec.embersquesting.quest.conditions.TagCondition;
import dev.pellatec.embersquesting.quest.conditions.TeamCondition;
import dev.pellatec.embersquesting.quest.conditions.TimeCondition;
import dev.pellatec.embersquesting.quest.conditions.WeatherCondition;
import dev.pellatec.embersquesting.quest.conditions.XpLevelCondition;
import dev.pellatec.embersquesting.quest.content.Align;
import dev.pellatec.embersquesting.quest.content.Content;
import dev.pellatec.embersquesting.quest.content.DividerContent;
import dev.pellatec.embersquesting.quest.tasks.Accepted;
import dev.pellatec.embersquesting.quest.tasks.BuildTask;
import dev.pellatec.embersquesting.quest.tasks.ConditionedTask;
import dev.pellatec.embersquesting.quest.tasks.ItemTask;
import dev.pellatec.embersquesting.quest.tasks.Names;
import dev.pellatec.embersquesting.quest.tasks.StatTask;
import dev.pellatec.embersquesting.quest.text.Span;
import dev.pellatec.embersquesting.quest.text.TextBlock;
import dev.pellatec.embersquesting.reward.ChapterReward;
import dev.pellatec.embersquesting.reward.ChoiceReward;
import dev.pellatec.embersquesting.reward.ItemReward;
import dev.pellatec.embersquesting.reward.RandomReward;
import dev.pellatec.embersquesting.reward.Reward;
import dev.pellatec.embersquesting.reward.RewardTable;
import dev.pellatec.embersquesting.reward.TableReward;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Detail panel for the selected quest. */
public final class QuestPanel {
    /**
     * Root of the panel. show toggles every direct child at once: only the placeholder is
     * displayed when no quest is selected, and every other child is displayed otherwise.
     */
    private final UIElement panel;
    private final Label title;
    private final UIElement desc;
    /**
     * Holds the optional note, unmet requirements, the failure block, the start and fail-trigger
     * lines and the claim state note. The constructor places it just before desc in desc's parent.
     * It also takes the tag chips when the header cannot hold them.
     */
    private final UIElement status = new UIElement().addClass("eq_status");
    private final UIElement tags = new UIElement().addClass("eq_tags");
    /**
     * True only when the title has a parent whose id is eq_panel_header. In that case the tag
     * chips stay in the header after the id label; otherwise status() appends them to the status
     * block on each rebuild.
     */
    private final boolean headerTags;
    private final Label placeholder = new Label();
    /**
     * Inserted right after the title in the header, and displayed only for known quests while the
     * ids setting is on.
     */
    private final Label id = QuestHud.label("eq_panel_id", Component.empty());
    private final Label tasksTitle;
    private final UIElement tasks;
    private final Label rewardsTitle;
    private final UIElement rewards;
    private final UIElement tasksRule = new UIElement().addClass("eq_section_rule");
    private final UIElement rewardsRule = new UIElement().addClass("eq_section_rule");
    private final Button pin;
    private final Button claim;
    private final Button accept;
    private final Button decline;
    private final Button abandon;
    /**
     * When true, the panel stays displayed with its placeholder even when no quest is selected. It
     * is also part of the cache key, so the same quest shown in the other mode still rebuilds.
     */
    private final boolean side;
    /**
     * Source of theme templates for task and reward rows. When make returns null, the panel builds
     * its own plain rows instead.
     */
    private final ScreenParts parts;
    /**
     * The quest shown now. The button handlers read this field when they are clicked rather than
     * capturing it when they are wired, so they act on the current selection.
     */
    private @Nullable Quest quest;
    /**
     * Index of the picked option in a choice reward, or -1 for none. Claim sends it only for
     * quests that have a choice, and claiming such a quest stays disabled until the index is 0 or
     * more.
     */
    private int choice = -1;
    /**
     * Zero-based description page. It can exceed the page count of a newly shown description, so
     * the paged describe clamps it to the last page when drawing.
     */
    private int page;
    /**
     * Book instance used by the last rebuild. It is compared by identity, so loading a new book
     * forces a rebuild even when the key lists are equal.
     */
    private @Nullable QuestBook shownBook;
    /**
     * Key of the last rebuild, as built by key(). show returns early when the new key is equal, so
     * anything that changes the rendered output has to be part of that key.
     */
    private @Nullable List<Object> shown;

    /**
     * @param claim anchor the accept, decline and abandon buttons are inserted in front of when they have no parent
     */
    QuestPanel(
            UIElement panel,
            boolean side,
            ScreenParts parts,
            Label title,
            UIElement desc,
            Label tasksTitle,
            UIElement tasks,
            Label rewardsTitle,
            UIElement rewards,
            Button pin,
            Button claim,
            Button accept,
            Button decline,
            Button abandon,
            Runnable close) {
        this.panel = panel;
        this.side = side;
        this.parts = parts;
        this.title = title;
        this.desc = desc;
        this.tasksTitle = tasksTitle;
        this.tasks = tasks;
        this.rewardsTitle = rewardsTitle;
        this.rewards = rewards;
        tasksTitle.setText(Component.translatable("embersquesting.ui.tasks"));
        rewardsTitle.setText(Component.translatable("embersquesting.ui.rewards"));
        // Order matters here: the id label goes right after the title, and the tag chips then go
        // right after the id, giving title, id, tags in the header. When the title has no parent,
        // neither is inserted and the tags fall back to the status block.
        var head = title.getParent();
        if (head != null) {
            head.addChildAt(id, head.getChildren().indexOf(title) + 1);
        }
        headerTags = head != null && "eq_panel_header".equals(head.getId());
        if (headerTags) {
            head.addChildAt(tags, head.getChildren().indexOf(id) + 1);
        }
        // The section rules sit inside the section titles. show hides them when nothing above a
        // section needs separating.
        tasksTitle.addChild(tasksRule);
        rewardsTitle.addChild(rewardsRule);
        title.textStyle(s -> s.textWrap(TextWrap.HIDE));
        Scrollers.containAncestor(desc);
        var scroll = desc.getParent();
        if (scroll != null) {
            // Inserted at desc's own index, which pushes desc one place later, so the status block
            // renders directly above the description inside the same scroll container.
            scroll.addChildAt(status, scroll.getChildren().indexOf(desc));
        }
        placeholder.setText(Component.translatable("embersquesting.ui.select_quest"));
        placeholder.addClass("eq_placeholder");
        placeholder.textStyle(s -> s.textWrap(TextWrap.WRAP).adaptiveHeight(true));
        // Added as a direct child of the panel, so the display loop in show treats it as the one
        // child shown opposite to all the others.
        panel.addChild(placeholder);
        this.pin = pin;
        this.claim = claim;
        // Each of these three buttons is placed in front of claim in claim's bar only when it has
        // no parent yet. All three get their text either way, and the fields keep the same button
        // instances that were passed in.
        this.accept = action(accept, "eq_accept", "embersquesting.ui.accept", claim);
        this.decline = action(decline, "eq_decline", "embersquesting.ui.decline", claim);
        this.abandon = action(abandon, "eq_abandon", "embersquesting.ui.abandon", claim);
        // Visibility and pinnability are checked again with fresh state at click time. The show
        // call that follows rebuilds because pin membership is part of the cache key, which flips
        // the pin and unpin text.
        pin.setOnClick(e -> {
            var state = quest == null ? null : ClientQuests.state(quest.id());
            if (quest != null && !QuestNode.unknown(quest, state) && ClientPins.pinnable(quest, state, ClientPins.contains(quest.id()))) {
                ClientPins.toggle(quest.id());
                show(quest);
            }
        });
        // claimable requires a picked option when the quest has a choice, so for choice quests the
        // index sent here is never -1. For other quests -1 is sent whatever the field holds.
        claim.setOnClick(e -> {
            if (quest != null && claimable(quest)) {
                ClientQuests.claim(quest.id(), InboxDialog.hasChoice(quest) ? choice : -1);
            }
        });
        // Acceptability is checked again with fresh state and progress, so a click on a button
        // left over from an older rebuild sends nothing once the quest is no longer available or
        // is already accepted.
        accept.setOnClick(e -> {
            if (quest != null && acceptable(quest, ClientQuests.state(quest.id()), ClientQuests.progress().get(quest.id()))) {
                ClientQuests.accept(quest.id());
            }
        });
        // Declining only runs the close callback passed to the constructor; nothing is sent to
        // ClientQuests.
        decline.setOnClick(e -> close.run());
        abandon.setOnClick(e -> {
            // The quest is copied into a local so the confirm callback abandons the quest that was
            // shown at click time, even if the selection changes while the dialog is open. The
            // confirm text uses a separate key for quests that have fail settings.
            var target = quest;
            if (target != null) {
                QuestScreen.showDialog(Confirm.dialog(
                        Component.translatable("embersquesting.ui.abandon.title"),
                        Component.translatable(target.fail().isPresent()
                                        ? "embersquesting.ui.abandon.confirm_fail"
                                        : "embersquesting.ui.abandon.confirm",
                                Description.title(target)),
                        "embersquesting.ui.abandon",
                        () -> ClientQuests.abandon(target.id())));
            }
        });
        // Starts in the empty state, which also records [side] as the cache key, so a later
        // show(null) with the same side and book returns early.
        show(null);
    }

    /**
     * The anchor's parent is read before anything is inserted. A button that already has a parent
     * keeps its position and id, but its text is set in both cases. Example: a bar holding [pin,
     * claim] becomes [pin, accept, claim] for accept, then [pin, accept, decline, claim] for
     * decline, because each insert lands at claim's current index.
     */
    private static Button action(Button button, String id, String key, Button anchor) {
        var bar = anchor.getParent();
        if (button.getParent() == null && bar != null) {
            button.setId(id);
            bar.addChildAt(button, bar.getChildren().indexOf(anchor));
        }
        button.setText(Component.translatable(key));
        return button;
    }

    /** Index of the start condition that blocks accepting the quest, or -1. */
    private static int startBlocked(Quest quest) {
        // Any index at or past the end of the start list becomes -1, so the caller can index
        // start() with the result without another bounds check; -1 itself passes through
        // unchanged. Example: with two start conditions, 1 stays 1 and 2 becomes -1.
        var index = ClientQuests.startBlocked(quest.id());
        return index < quest.start().size() ? index : -1;
    }

    /**
     * Null progress counts as not yet accepted, so a quest that needs accepting and has no
     * progress record is acceptable once it is AVAILABLE.
     */
    static boolean acceptable(Quest quest, @Nullable QuestState state, @Nullable QuestProgress progress) {
        return quest.accept() && state == QuestState.AVAILABLE && (progress == null || !progress.accepted);
    }

    /**
     * A chapter id that is missing from the book counts as not server-scoped.
     */
    private static boolean serverScope(Quest quest) {
        var chapter = ClientQuests.book().chapters().get(quest.chapter());
        return chapter != null && chapter.scope() == Scope.SERVER;
    }

    /**
     * Requires a progress record marked accepted, so null progress is never abandonable. FAILED,
     * COMPLETED, CLAIMED and LOCKED states never qualify.
     */
    static boolean abandonable(Quest quest, @Nullable QuestState state, @Nullable QuestProgress progress) {
        return quest.accept()
                && quest.abandon()
                && progress != null
                && progress.accepted
                && (state == QuestState.IN_PROGRESS || state == QuestState.AVAILABLE);
    }

    /** Whether a quest's tasks take progress in this state. */
    public static boolean tasksOpen(Quest quest, @Nullable QuestState state) {
        // Operator precedence groups this as IN_PROGRESS, or else AVAILABLE or a LOCKED flexible
        // quest, but only for quests without accept. Example: an AVAILABLE quest with accept set
        // is closed in that state, while a LOCKED flexible quest without accept already takes
        // progress.
        return state == QuestState.IN_PROGRESS
                || (state == QuestState.AVAILABLE || state == QuestState.LOCKED && quest.mode() == ProgressionMode.FLEXIBLE) && !quest.accept();
    }

    private boolean claimable(Quest quest) {
        // Only COMPLETED quests can be claimed. CLAIMED quests, and choice quests with no option
        // picked, are refused.
        return ClientQuests.state(quest.id()) == QuestState.COMPLETED
                && (!InboxDialog.hasChoice(quest) || choice >= 0);
    }

    /** States in which showing a quest marks it as seen. */
    static boolean seeable(@Nullable QuestState state) {
        // LOCKED, FAILED and null states leave the quest unseen.
        return state == QuestState.AVAILABLE
                || state == QuestState.IN_PROGRESS
                || state == QuestState.COMPLETED
                || state == QuestState.CLAIMED;
    }

    /** Show {@code next}; null shows the placeholder instead. */
    void show(@Nullable Quest next) {
        // Choice, page and the description scroll reset only when the quest id changes or the
        // panel goes empty. Showing the same id again, even as a new Quest instance, keeps the
        // reader's pick and page.
        if (next == null || quest == null || !next.id().equals(quest.id())) {
            choice = -1;
            page = 0;
            Scrollers.top(desc);
        }
        quest = next;
        // Marking happens before the cache check, so every show of a seeable quest marks it, even
        // when nothing is rebuilt.
        if (next != null && seeable(ClientQuests.state(next.id()))) {
            ClientSettings.markSeen(next.id());
        }
        var key = key(next, side);
        // Equal keys mean the same quest, mode, choice, page, state, pin, progress and dependency
        // states, so the widgets already on screen still match and the rebuild is skipped.
        if (shownBook == ClientQuests.book() && key.equals(shown)) {
            return;
        }
        shownBook = ClientQuests.book();
        shown = key;
        // The collapsed class hides the panel whatever is selected. Without a quest, only side
        // mode keeps the panel displayed, showing the placeholder.
        panel.setDisplay((next != null || side) && !panel.hasClass("eq_collapsed"));
        for (var child : panel.getChildren()) {
            // With no quest, every direct child, including the header, sections and button bar, is
            // hidden and only the placeholder remains. With a quest, the placeholder is the only
            // child hidden.
            child.setDisplay(next == null ? child == placeholder : child != placeholder);
        }
        if (next == null) {
            panel.addClass("eq_panel_empty");
        } else {
            panel.removeClass("eq_panel_empty");
        }
        // Everything dynamic is cleared before any branch runs, so the unknown and empty paths
        // leave no stale rows. The tags start hidden and only status() shows them again.
        desc.clearAllChildren();
        status.clearAllChildren();
        tags.clearAllChildren();
        tags.setDisplay(false);
        tasks.clearAllChildren();
        rewards.clearAllChildren();
        if (next == null) {
            return;
        }
        var state = ClientQuests.state(next.id());
        // An unknown quest hides its id, pin, accept, decline, abandon, status and section titles.
        // Below the title it shows at most the sealed description.
        var unknown = QuestNode.unknown(next, state);
        id.setDisplay(!unknown && ClientSettings.get().ids());
        id.setText(Component.literal(next.id()));
        Description.fit(title, unknown ? Description.unknownTitle(next) : Description.title(next), title);
        pin.setDisplay(!unknown && ClientPins.pinnable(next, state, ClientPins.contains(next.id())));
        pin.setText(Component.translatable(
                ClientPins.contains(next.id()) ? "embersquesting.ui.unpin" : "embersquesting.ui.pin"));
        var progress = ClientQuests.progress().get(next.id());
        // Accept and decline share this flag, so they always appear together.
        var canAccept = !unknown && acceptable(next, state, progress);
        accept.setDisplay(canAccept);
        // Only an acceptable quest is asked which start condition blocks it. When one does, the
        // accept button stays visible but inactive, and its tooltip names that condition through
        // condition().
        var blocked = canAccept ? startBlocked(next) : -1;
        accept.setActive(blocked < 0);
        accept.style(s -> s.tooltips(blocked < 0
                ? new Component[0]
                : new Component[]{Component.translatable(
                        "embersquesting.ui.start_blocked",
                        condition(next.start().get(blocked)))}));
        accept.addClass("__confirm-button__");
        decline.setDisplay(canAccept);
        // Abandoning a quest in a server-scoped chapter also needs gamemaster permission on the
        // local player.
        abandon.setDisplay(!unknown
                && abandonable(next, state, progress)
                && (!serverScope(next)
                        || Minecraft.getInstance().player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)));
        // A quest without rewards is plain: its claim button reads finish or finished and appears
        // only once the quest is COMPLETED or CLAIMED. Example: a plain IN_PROGRESS quest hides
        // the button, while a quest with rewards shows it inactive from the start. Neither shows
        // it while accept is offered.
        var plain = next.rewards().isEmpty();
        claim.setDisplay(!canAccept && (!plain || state == QuestState.COMPLETED || state == QuestState.CLAIMED));
        var bar = claim.getParent();
        // The bar holding claim hides itself when none of its children are displayed, for example
        // a plain quest in progress with nothing to pin or abandon.
        if (bar != null) {
            bar.setDisplay(bar.getChildren().stream().anyMatch(UIElement::isDisplayed));
        }
        var canClaim = claimable(next);
        claim.setActive(canClaim);
        claim.setText(Component.translatable(state == QuestState.CLAIMED
                ? (plain ? "embersquesting.ui.finished" : "embersquesting.ui.claimed")
                : (plain ? "embersquesting.ui.finish" : "embersquesting.ui.claim")));
        // The confirm style marks claim only while a claim would be accepted.
        if (canClaim) {
            claim.addClass("__confirm-button__");
        } else {
            claim.removeClass("__confirm-button__");
        }
        status.setDisplay(!unknown);
        tasksTitle.setDisplay(!unknown && !next.tasks().isEmpty());
        // When every task is required, the title is plain. Otherwise it shows tasks done over
        // tasks required, capped at required. Example: two of four tasks required with three done
        // reads 2 of 2.
        tasksTitle.setText(next.complete().all()
                ? Component.translatable("embersquesting.ui.tasks")
                : Component.translatable("embersquesting.ui.tasks.need",
                        Math.min(next.tasksDone(progress == null ? null : progress.tasks), next.required()),
                        next.required()));
        tasks.setDisplay(!unknown);
        rewardsTitle.setDisplay(!unknown && !next.rewards().isEmpty());
        rewards.setDisplay(!unknown);
        // Hidden here and shown again below only if describe added children, so an empty or hidden
        // description leaves no gap.
        desc.setDisplay(false);
        if (unknown) {
            tasksRule.setDisplay(false);
            rewardsRule.setDisplay(false);
            // A sealed unknown quest shows its placeholder description, with the same paging as a
            // known quest. Other unknown quests show nothing below the title.
            if (QuestNode.sealed(next, state)) {
                describe(desc, next.unknown().get().description(), next, page, this::turn);
                desc.setDisplay(true);
            }
            return;
        }
        status(next, state);
        status.setDisplay(!status.getChildren().isEmpty());
        // A past completion of a repeatable quest also counts as done, so its full description
        // stays visible after the quest resets.
        var done = progress != null && (progress.completed || progress.completions > 0);
        // Quests that hide their text show no description until they are done. The flag passed to
        // description is true after a completion or while the editor is active.
        if (!next.reveal().hideText() || done) {
            describe(
                    desc,
                    next.description(done || ClientEditor.active()),
                    next,
                    page,
                    this::turn);
        }
        desc.setDisplay(!desc.getChildren().isEmpty());
        // The tasks rule separates tasks from anything above them. The rewards rule also appears
        // when task rows sit above it.
        var above = !status.getChildren().isEmpty() || !desc.getChildren().isEmpty();
        tasksRule.setDisplay(above);
        rewardsRule.setDisplay(above || !next.tasks().isEmpty());
        // tasksOpen is computed once for the whole quest; per-task locking is applied on top of it
        // in the loop.
        var open = tasksOpen(next, state);
        for (var i = 0; i < next.tasks().size(); i++) {
            var task = next.tasks().get(i);
            // Progress is capped at the task's target. A missing progress record, or a progress
            // array shorter than the task list, shows zero for the tasks it lacks.
            var current = progress != null && i < progress.tasks.length
                    ? Math.min(progress.tasks[i], task.target())
                    : 0L;
            // Once a quest is COMPLETED or CLAIMED, tasks it did not need are marked skipped and
            // keep their real count, and the rest are drawn as full. Example: a quest needing any
            // two of three tasks, finished with one task at 4 of 10, shows that task skipped at 4
            // of 10. With every task required, or with no progress record, all tasks show full.
            var finished = state == QuestState.COMPLETED || state == QuestState.CLAIMED;
            var skipped = finished && !next.complete().all()
                    && progress != null
                    && current < task.target();
            if (finished && !skipped) {
                current = task.target();
            }
            // Locking is only checked for unfinished quests. A locked task gets the locked note
            // and no submit button, even when the quest itself is open.
            var locked = !finished && next.taskLocked(i, progress == null ? null : progress.tasks);
            var note = locked ? "embersquesting.ui.task_locked"
                    : skipped ? "embersquesting.ui.task_skipped"
                    : null;
            tasks.addChild(task(next.id(), i, task, current, open && !locked, note));
        }
        for (var reward : next.rewards()) {
            // A choice-mode table is shown as the first reward it resolves to. If that reward is a
            // ChoiceReward, it becomes the selectable list; if resolving yields nothing, the table
            // reward itself is drawn as an ordinary row.
            var shown = reward.base() instanceof TableReward table
                            && table.mode() == TableReward.Mode.CHOICE
                    ? table.resolve(ClientQuests.book().tables()).stream()
                            .findFirst()
                            .orElse(reward)
                    : reward;
            if (shown instanceof ChoiceReward options) {
                // Options stay selectable until the quest is claimed. After that, the rows are
                // marked closed and get no click handler.
                choices(next, options.options(), state != QuestState.CLAIMED);
            } else {
                rewards.addChild(reward(shown));
            }
        }
    }

    /**
     * page is part of the cache key, so the show call that follows always rebuilds with the new
     * page.
     */
    private void turn(int to) {
        page = to;
        Scrollers.top(desc);
        show(quest);
    }

    /**
     * Everything that changes the rendered panel goes into this list so that show can skip equal
     * keys. Arrays.asList is used because the state and progress entries can be null, which
     * List.of rejects. The task array is turned into a string because arrays compare by identity
     * inside List.equals. Dependency states and done flags make the requirement lines refresh when
     * a prerequisite finishes.
     */
    private List<Object> key(@Nullable Quest next, boolean side) {
        if (next == null) {
            return List.of(side);
        }
        var progress = ClientQuests.progress().get(next.id());
        return Arrays.asList(
                next,
                side,
                choice,
                page,
                ClientQuests.state(next.id()),
                ClientPins.contains(next.id()),
                progress == null ? null : Arrays.toString(progress.tasks),
                progress == null ? 0L : progress.completedAt,
                progress != null && progress.accepted,
                progress == null ? -1L : progress.failedAt,
                ClientQuests.startBlocked(next.id()),
                next.deps().refs().map(r -> ClientQuests.state(r) + ":" + done(r)).toList());
    }

    /**
     * Builds the status block in a fixed order: tag chips when they are not in the header, the
     * optional note, unmet requirements, the failure block or the accept note, start conditions,
     * fail triggers, then the claim state note.
     */
    private void status(Quest quest, QuestState state) {
        if (quest.optional()) {
            tags.addChild(tag(Component.translatable("embersquesting.ui.optional")).addClass("eq_tag_optional"));
        }
        quest.repeat().ifPresent(repeat -> tags.addChild(repeat(quest, state, repeat)));
        tags.setDisplay(!tags.getChildren().isEmpty());
        // Re-added on every rebuild, because the clearAllChildren call in show detached the chips
        // from status.
        if (!headerTags && !tags.getChildren().isEmpty()) status.addChild(tags);
        if (quest.optional()) {
            status.addChild(wrapped(Component.translatable("embersquesting.ui.optional.note"))
                    .addClass("eq_optional_note"));
        }
        // Requirement lines appear only while the quest is LOCKED and does not hide its lock.
        if (state == QuestState.LOCKED && !quest.reveal().hideLock()) {
            requires(quest.deps());
        }
        if (state == QuestState.FAILED) {
            failed(quest);
        } else if (acceptable(quest, state, ClientQuests.progress().get(quest.id()))) {
            status.addChild(wrapped(Component.translatable("embersquesting.ui.status.accept"))
                    .addClass("eq_status_note"));
        }
        // Start conditions of an AVAILABLE quest are joined into one line, whether or not any of
        // them is currently blocking.
        if (state == QuestState.AVAILABLE && !quest.start().isEmpty()) {
            status.addChild(wrapped(Component.translatable(
                            "embersquesting.ui.start_while",
                            ComponentUtils.formatList(quest.start(), QuestPanel::condition)))
                    .addClass("eq_status_note"));
        }
        if (state == QuestState.AVAILABLE || state == QuestState.IN_PROGRESS) {
            // Fail triggers are listed only while the quest can still fail. A fail setup with an
            // empty trigger list adds nothing.
            quest.fail().filter(fail -> !fail.on().isEmpty()).ifPresent(fail -> status.addChild(wrapped(
                            Component.translatable(
                                    "embersquesting.ui.fails_if",
                                    ComponentUtils.formatList(fail.on(), QuestPanel::trigger)))
                    .addClass("eq_fails_if")));
        }
        // Only COMPLETED and CLAIMED add a note. A COMPLETED choice quest with nothing picked asks
        // for a pick first, and quests without rewards read complete in both states.
        var note = switch (state) {
            case CLAIMED -> quest.rewards().isEmpty() ? "embersquesting.ui.status.complete" : "embersquesting.ui.status.claimed";
            case COMPLETED -> quest.rewards().isEmpty()
                    ? "embersquesting.ui.status.complete"
                    : InboxDialog.hasChoice(quest) && choice < 0
                            ? "embersquesting.ui.status.choose"
                            : "embersquesting.ui.status.ready";
            default -> null;
        };
        if (note != null) {
            var line = wrapped(Component.translatable(note));
            line.addClass("eq_status_note");
            status.addChild(line);
        }
    }

    /**
     * The retry line always appears for a quest with fail settings. A cooldown retry also rewrites
     * its text on every tick, so the countdown keeps running while the panel is open.
     */
    private void failed(Quest quest) {
        status.addChild(wrapped(Component.translatable("embersquesting.ui.status.failed"))
                .addClass("eq_status_failed"));
        quest.fail().ifPresent(fail -> {
            var retry = wrapped(retryText(quest, fail.retry()));
            retry.addClass("eq_retry_note");
            if (fail.retry().mode() == Retry.Mode.COOLDOWN) {
                retry.addEventListener("tick", e -> retry.setText(retryText(quest, fail.retry())));
            }
            status.addChild(retry);
            // Consequences get a heading and rows only when the fail settings list some. Each one
            // is drawn with the same reward row used for rewards.
            if (!fail.consequences().isEmpty()) {
                var head = wrapped(Component.translatable("embersquesting.ui.consequences"));
                head.addChild(new UIElement().addClass("eq_section_rule"));
                status.addChild(head.addClass("eq_consequences_head"));
                fail.consequences().forEach(reward -> status.addChild(reward(reward).addClass("eq_consequence")));
            }
        });
    }

    private static Component retryText(Quest quest, Retry retry) {
        if (retry.mode() != Retry.Mode.COOLDOWN) {
            return Component.translatable("embersquesting.ui.retry.never");
        }
        // failedAt is compared with the level's game time, so it is counted in ticks, and seconds
        // convert at 20 ticks each; adding 19 before dividing rounds up to whole seconds. Example:
        // failedAt 1000 with a 30-second retry is ready at 1600, so at 1590 this gives (1600 -
        // 1590 + 19) / 20 = 1 second and at 1600 it gives 0. A missing level counts as time 0, a
        // missing record as no wait, and negative results clamp to 0.
        var progress = ClientQuests.progress().get(quest.id());
        var now = Minecraft.getInstance().level == null ? 0L : Minecraft.getInstance().level.getGameTime();
        var left = progress == null ? 0L : (progress.failedAt + retry.seconds() * 20L - now + 19L) / 20L;
        return Component.translatable("embersquesting.ui.retry.in", duration(Math.max(0L, left)));
    }

    /** Describes a fail trigger, so the panel can say what fails a quest. */
    public static Component trigger(FailTrigger trigger) {
        // Each known trigger gets its own phrase. Any and All recurse to phrase their nested
        // triggers as one list, and types without a case fall back to their humanized type name. A
        // whole-number damage threshold drops its decimal part, so 3.0 prints as 3 while 2.5 stays
        // 2.5; a threshold of zero or less uses the plain damage phrase.
        return switch (trigger) {
            case FailTrigger.Death ignored -> Component.translatable("embersquesting.fail.death");
            case FailTrigger.Timer timer -> Component.translatable(
                    "embersquesting.fail.timer", duration(timer.seconds()));
            case FailTrigger.LeaveDimension leave -> Component.translatable(
                    "embersquesting.fail.leave_dimension", dimension(leave.dimension()));
            case FailTrigger.LeaveArea area -> Component.translatable(
                    "embersquesting.fail.leave_area", pos(area.from()), pos(area.to()));
            case FailTrigger.Leave leave -> Component.translatable(
                    "embersquesting.fail.leave", condition(leave.condition()));
            case FailTrigger.Damage damage -> damage.min() > 0F
                    ? Component.translatable(
                            "embersquesting.fail.damage.min",
                            damage.min() == (int) damage.min()
                                    ? String.valueOf((int) damage.min())
                                    : String.valueOf(damage.min()))
                    : Component.translatable("embersquesting.fail.damage");
            case FailTrigger.KubeJs script -> Component.translatable("embersquesting.fail.kubejs", script.id());
            case FailTrigger.Any any -> Component.translatable(
                    "embersquesting.fail.any", ComponentUtils.formatList(any.on(), QuestPanel::trigger));
            case FailTrigger.All all -> Component.translatable(
                    "embersquesting.fail.all", ComponentUtils.formatList(all.on(), QuestPanel::trigger));
            default -> Component.literal(Names.humanize(trigger.type()));
        };
    }

    /** Describes a condition as a readable requirement. */
    public static Component condition(Condition condition) {
        // Each condition type maps to its own phrase, and At, Not, Any and All recurse into the
        // conditions they wrap. Types without a case fall back to a key built from the condition
        // type's name.
        return switch (condition) {
            case AtCondition at -> Component.translatable(
                    "embersquesting.while.at_target", condition(at.inner()));
            case HoldingCondition holding -> Component.translatable(
                    "embersquesting.while.holding",
                    Names.item(holding.match(), Minecraft.getInstance().level.registryAccess()));
            case InventoryCondition inventory -> Component.translatable(
                    "embersquesting.while.inventory",
                    inventory.count(),
                    Names.item(inventory.match(), Minecraft.getInstance().level.registryAccess()));
            case EquippedCondition equipped -> Component.translatable(
                    "embersquesting.while.equipped",
                    Names.item(equipped.match(), Minecraft.getInstance().level.registryAccess()));
            case CuriosCondition curios -> Component.translatable(
                    "embersquesting.while.curios",
                    Names.item(curios.match(), Minecraft.getInstance().level.registryAccess()));
            case BiomeCondition biome -> Component.translatable(
                    "embersquesting.while.biome", Names.named("biome", biome.biome()));
            case DimensionCondition dimension -> Component.translatable(
                    "embersquesting.while.dimension", dimension(dimension.dimension()));
            case TimeCondition time -> Component.translatable(
                    "embersquesting.while.time", clock(time.min()), clock(time.max()));
            // The stat name uses the game's stat translation key, with slashes in the path turned
            // into dots, and falls back to the humanized id when no translation exists. Tick-based
            // thresholds print the raw number; other units format it.
            case StatCondition stat -> Component.translatable(
                    "embersquesting.while.stat",
                    Component.translatableWithFallback(
                            "stat." + stat.stat().getNamespace() + "." + stat.stat().getPath().replace('/', '.'),
                            Names.humanize(stat.stat().toString())),
                    stat.unit() == StatTask.Unit.TICKS
                            ? Long.toString(stat.ticks())
                            : stat.unit().format(stat.ticks()));
            case PlayerDataCondition data -> data.value()
                    .map(value -> Component.translatable(
                            "embersquesting.while.player_data.value", data.path(), value))
                    .orElseGet(() -> Component.translatable("embersquesting.while.player_data", data.path()));
            // The amplifier is zero-based, while the level keys start at 1, so amplifier 0 uses
            // enchantment.level.1.
            case EffectCondition effect -> effect.amplifier()
                    .map(level -> Component.translatable(
                            "embersquesting.while.effect.level",
                            effect(effect.effect()),
                            Component.translatable("enchantment.level." + (level + 1))))
                    .orElseGet(() -> Component.translatable(
                            "embersquesting.while.effect", effect(effect.effect())));
            case StageCondition stage -> Component.translatable(
                    "embersquesting.while.stage", stage.stage());
            case KubeJsCondition script -> Component.translatable(
                    "embersquesting.while.kubejs", script.id());
            case GameModeCondition mode -> Component.translatable(
                    "embersquesting.while.gamemode", or(mode.gamemode(), GameType::getShortDisplayName));
            // A negated Any or All group uses a separate key from a negated single condition.
            case NotCondition inner -> Component.translatable(
                    inner.condition() instanceof AnyCondition || inner.condition() instanceof AllCondition
                            ? "embersquesting.while.not.group"
                            : "embersquesting.while.not",
                    condition(inner.condition()));
            case AnyCondition any -> or(any.conditions(), QuestPanel::condition);
            case AllCondition all -> ComponentUtils.formatList(
                    all.conditions(), Component.translatable("embersquesting.while.and"), QuestPanel::condition);
            case WeatherCondition weather -> Component.translatable(
                    "embersquesting.while.weather." + weather.weather().getSerializedName());
            case MoonPhaseCondition moon -> Component.translatable(
                    "embersquesting.while.moon_phase",
                    or(moon.phase(), phase -> Component.translatable("embersquesting.while.moon." + phase)));
            // An area with a centre reads as a radius around that point. Otherwise it reads as a
            // box between its from and to corners, so both of those must then be present.
            case AreaCondition area -> area.area()
                    .pos()
                    .map(centre -> Component.translatable(
                            "embersquesting.while.area", area.area().radius(), pos(centre)))
                    .orElseGet(() -> Component.translatable(
                            "embersquesting.while.area.box",
                            pos(area.area().from().get()),
                            pos(area.area().to().get())));
            case HeightCondition height -> Component.translatable(
                    "embersquesting.while.height", range(height.y()));
            case StructureCondition structure -> Component.translatable(
                    "embersquesting.while.structure", Names.named("structure", structure.structure()));
            case SkyCondition sky -> Component.translatable(
                    sky.sky() ? "embersquesting.while.sky" : "embersquesting.while.sky.hidden");
            case LightCondition light -> Component.translatable(
                    "embersquesting.while.light." + light.source().getSerializedName(),
                    range(light.light()));
            case StateCondition state -> Component.translatable(
                    "embersquesting.while.state." + state.state().getSerializedName());
            case RidingCondition riding -> riding.entity()
                    .map(entity -> Component.translatable(
                            "embersquesting.while.riding", Names.named("entity", entity)))
                    .orElseGet(() -> Component.translatable("embersquesting.while.riding.any"));
            case HealthCondition health -> Component.translatable(
                    "embersquesting.while.health", range(health.health()));
            case HungerCondition hunger -> Component.translatable(
                    "embersquesting.while.hunger", range(hunger.hunger()));
            case XpLevelCondition xp -> Component.translatable(
                    "embersquesting.while.xp_level", range(xp.level()));
            case AdvancementCondition advancement -> advancement.criterion()
                    .map(criterion -> Component.translatable(
                            "embersquesting.while.advancement.criterion",
                            Names.humanize(criterion),
                            Names.advancement(advancement.advancement())))
                    .orElseGet(() -> Component.translatable(
                            "embersquesting.while.advancement",
                            Names.advancement(advancement.advancement())));
            case QuestCondition quest -> Component.translatable(
                    "embersquesting.while.quest." + quest.status().getSerializedName(),
                    questName(quest.quest()));
            // A score condition with neither bound reads as simply having the objective, which
            // also keeps range() from receiving a bound with no sides.
            case ScoreCondition score -> score.score().min().isEmpty()
                            && score.score().max().isEmpty()
                    ? Component.translatable("embersquesting.while.score.any", score.objective())
                    : Component.translatable(
                            "embersquesting.while.score", score.objective(), range(score.score()));
            case TagCondition tag -> Component.translatable("embersquesting.while.tag", tag.tag());
            case TeamCondition team -> Component.translatable("embersquesting.while.team", team.team());
            case DifficultyCondition difficulty -> Component.translatable(
                    "embersquesting.while.difficulty",
                    or(difficulty.difficulty(), Difficulty::getDisplayName));
            case DayCondition day -> Component.translatable("embersquesting.while.day", range(day.day()));
            case PredicateCondition predicate -> Component.translatable(
                    "embersquesting.while.predicate", predicate.predicate().identifier().toString());
            // Counts above 1 use the counted phrase; 1 or less uses the singular one.
            case NearEntityCondition near -> near.count() > 1
                    ? Component.translatable(
                            "embersquesting.while.near_entity.count", near.count(), Names.named("entity", near.entity()))
                    : Component.translatable(
                            "embersquesting.while.near_entity", Names.named("entity", near.entity()));
            case StandingOnCondition standingOn -> Component.translatable(
                    "embersquesting.while.standing_on", Names.named("block", standingOn.block()));
            case ModLoadedCondition modLoaded -> Component.translatable(
                    "embersquesting.while.mod_loaded", modLoaded.mod());
            default -> Component.translatable("embersquesting.condition." + condition.type().name());
        };
    }

    /**
     * Joins the values with the translated or separator instead of the default comma list.
     */
    private static <T> Component or(List<T> values, Function<T, Component> name) {
        return ComponentUtils.formatList(values, Component.translatable("embersquesting.while.or"), name);
    }

    /** A bound as one value, two sides, or "at least/at most" when it only has one. */
    static Component range(Bounds bounds) {
        // Example: min 5 and max 5 prints 5, min 2 and max 8 uses the range key, only min 2 uses
        // the min key, and only max 8 uses the max key. A bound with neither side would reach
        // max().get() and throw, so callers must pass at least one side.
        if (bounds.min().isPresent() && bounds.max().isPresent()) {
            return bounds.min().equals(bounds.max())
                    ? Component.literal(String.valueOf(bounds.min().get()))
                    : Component.translatable(
                            "embersquesting.while.range",
                            bounds.min().get(),
                            bounds.max().get());
        }
        return bounds.min()
                .map(min -> Component.translatable("embersquesting.while.range.min", min))
                .orElseGet(() -> Component.translatable("embersquesting.while.range.max", bounds.max().get()));
    }

    /**
     * A reference that is not in the book prints as its raw string; a known quest uses its title
     * for its current state.
     */
    private static Component questName(String ref) {
        var quest = ClientQuests.book().quest(ref);
        return quest == null
                ? Component.literal(ref)
                : Description.title(quest, ClientQuests.state(quest.id()));
    }

    /**
     * Dimensions print as their humanized id, not as a translated name.
     */
    private static Component dimension(ResourceKey<Level> key) {
        return Component.literal(Names.humanize(key.identifier().toString()));
    }

    /**
     * An effect that is not registered prints its raw id.
     */
    private static Component effect(Identifier id) {
        return BuiltInRegistries.MOB_EFFECT
                .getOptional(id)
                .map(MobEffect::getDisplayName)
                .orElse(Component.literal(id.toString()));
    }

    private static String pos(BlockPos pos) {
        return pos.getX() + " " + pos.getY() + " " + pos.getZ();
    }

    /** Minecraft's 24-hour game clock, where 0 is 06:00. */
    static String clock(int ticks) {
        // A day is 24000 ticks and tick 0 is 06:00, so hours shift by 6 and wrap at 24, and each
        // 1000-tick hour scales to 60 minutes. Example: 13500 gives (13 + 6) % 24 = 19 and 500 *
        // 60 / 1000 = 30, so 19:30; 18000 gives 00:00.
        return String.format(Locale.ROOT, "%02d:%02d", ((ticks / 1000) + 6) % 24, (ticks % 1000) * 60 / 1000);
    }

    /** A task's standing conditions as one "while ..." line, or null when there are none. */
    private static @Nullable Label conditions(Task task) {
        // Only a conditioned task with at least one condition produces the line, and all of its
        // conditions join into one list.
        if (task instanceof ConditionedTask conditioned && !conditioned.conditions().isEmpty()) {
            var line = wrapped(Component.translatable(
                    "embersquesting.ui.while",
                    ComponentUtils.formatList(conditioned.conditions(), QuestPanel::condition)));
            line.addClass("eq_task_while");
            return line;
        }
        return null;
    }

    /** The task inside a conditioned task, or the task itself. */
    private static Task unwrap(Task task) {
        // Used to test the wrapped task's type, so a conditioned build task or item task is still
        // treated as one.
        return task instanceof ConditionedTask conditioned ? conditioned.inner() : task;
    }

    /**
     * A plain chip styled by eq_tag; callers add their own variant class.
     */
    private static Label tag(Component text) {
        var label = new Label();
        label.setText(text);
        label.addClass("eq_tag");
        return label;
    }

    /**
     * Only completed and claimed quests can be waiting on a cooldown, so only their chip reads the
     * state and progress again on each tick. Every other chip keeps its first text until the next
     * rebuild.
     */
    private static Label repeat(Quest quest, QuestState state, Repeat repeat) {
        var label = tag(repeatText(quest, state, repeat));
        // cooldowns count down while the player watches, so the tick stays live here
        if (state == QuestState.CLAIMED || state == QuestState.COMPLETED) {
            label.addEventListener(
                    "tick", e -> label.setText(repeatText(quest, ClientQuests.state(quest.id()), repeat)));
        }
        return label;
    }

    /**
     * The repeat tag's text: the time left while waiting on a cooldown, otherwise when it resets or how often it
     * repeats.
     */
    private static Component repeatText(Quest quest, @Nullable QuestState state, Repeat repeat) {
        var progress = ClientQuests.progress().get(quest.id());
        var waiting = ClientPins.finished(quest, state);
        // completedAt is compared with the wall clock in milliseconds, and adding 999 before
        // dividing rounds up to whole seconds. Example: a ready time 1500 ms away prints 2
        // seconds, and once the ready time has passed the value clamps to 0. A completedAt of zero
        // never shows a countdown.
        if (waiting && progress != null && progress.completedAt > 0) {
            var left = (repeat.readyAt(progress.completedAt) - System.currentTimeMillis() + 999L) / 1000L;
            return Component.translatable("embersquesting.ui.repeat.in", duration(Math.max(0L, left)));
        }
        if (repeat.reset().isPresent()) {
            // The reset moment comes from Repeat and is shown in the system time zone as a 24-hour
            // HH:mm time. Weekly resets also name the weekday of the next reset.
            var next = Instant.ofEpochMilli(repeat.nextReset(System.currentTimeMillis()))
                    .atZone(ZoneId.systemDefault());
            var time = next.toLocalTime()
                    .format(DateTimeFormatter.ofPattern("HH:mm"));
            return repeat.reset().get() == Repeat.Reset.WEEKLY
                    ? Component.translatable(
                            "embersquesting.ui.repeat.weekly",
                            Component.translatable("embersquesting.ui.day."
                                    + next.getDayOfWeek().name().toLowerCase(Locale.ROOT)),
                            time)
                    : Component.translatable("embersquesting.ui.repeat.daily", time);
        }
        // Without a reset schedule or a positive cooldown, the chip falls back to the generic
        // repeat key.
        if (repeat.cooldownSeconds() > 0) {
            return Component.translatable(
                    "embersquesting.ui.repeat.every", duration(repeat.cooldownSeconds()));
        }
        return Component.translatable("embersquesting.ui.repeat");
    }

    static String duration(long seconds) {
        // Uses the same duration format as Gate.
        return Gate.duration(seconds);
    }

    /** Lists the dependencies that still keep a locked quest locked. */
    private void requires(Dependencies deps) {
        // Four kinds of dependency produce lines. All lists each unmet reference. Any appears only
        // when none of its references is met, and lists them all. Min reports how many more are
        // needed and lists the unmet ones. Exclusive lists the met ones, because those block.
        // Example: a min list of four quests with minCount 3 and one done reports 2 more and lists
        // the other three.
        var all = deps.all().stream().filter(ref -> !done(ref)).toList();
        if (!all.isEmpty()) {
            status.addChild(requirement(Component.translatable("embersquesting.ui.requires"), all));
        }
        if (!deps.any().isEmpty() && deps.any().stream().noneMatch(QuestPanel::done)) {
            status.addChild(requirement(Component.translatable("embersquesting.ui.requires.any"), deps.any()));
        }
        var met = deps.min().stream().filter(QuestPanel::done).count();
        if (met < deps.minCount()) {
            status.addChild(requirement(
                    Component.translatable("embersquesting.ui.requires.min", deps.minCount() - met),
                    deps.min().stream().filter(ref -> !done(ref)).toList()));
        }
        var blocking = deps.exclusive().stream().filter(QuestPanel::done).toList();
        if (!blocking.isEmpty()) {
            status.addChild(requirement(Component.translatable("embersquesting.ui.requires.blocked"), blocking));
        }
    }

    /** Whether a dependency is met: a chapter by being complete, a quest by having been completed. */
    private static boolean done(String ref) {
        // Chapter references are checked through ClientQuests.complete. A quest reference missing
        // from the book is never done, and a repeatable quest counts as done after any completion.
        var chapter = Dependencies.chapter(ref);
        if (chapter != null) {
            return ClientQuests.complete(chapter);
        }
        var quest = ClientQuests.book().quest(ref);
        var progress = quest == null ? null : ClientQuests.progress().get(quest.id());
        return progress != null && (progress.completed || progress.completions > 0);
    }

    /**
     * Each reference becomes one label. Chapter references to hidden or missing chapters read as
     * an unknown chapter and are not linked as chapters. Quest references are links only when
     * Description.openable allows it, and links are underlined. Every label except the last gets a
     * trailing comma.
     */
    private static UIElement requirement(Component heading, List<String> refs) {
        var row = new UIElement().addClass("eq_requires");
        var head = new Label();
        head.setText(heading);
        head.addClass("eq_requires_head");
        row.addChild(head);
        for (var i = 0; i < refs.size(); i++) {
            var chapterId = Dependencies.chapter(refs.get(i));
            var chapter = chapterId == null || ClientQuests.chapterHidden(chapterId)
                            ? null
                            : ClientQuests.book().chapters().get(chapterId);
            var dep = ClientQuests.book().quest(refs.get(i));
            var linked = chapter != null
                    || dep != null && Description.openable(dep, ClientQuests.state(dep.id()));
            var title = chapterId != null
                    ? Component.translatable(
                            "embersquesting.ui.requires.chapter",
                            chapter == null
                                    ? Component.translatable("embersquesting.ui.unknown")
                                    : ChapterList.title(chapter))
                    : dep == null
                            ? Component.translatable("embersquesting.ui.unknown")
                            : Description.title(dep, ClientQuests.state(dep.id()));
            var name = linked
                    ? Component.empty().append(title).withStyle(ChatFormatting.UNDERLINE)
                    : title;
            var link = new Label();
            link.setText(i < refs.size() - 1 ? Component.empty().append(name).append(",") : name);
            link.addClass(linked ? "eq_dep_link" : "eq_dep");
            if (linked) {
                // Only the left button acts; stopping propagation keeps the press from reaching
                // the row or panel underneath. Chapter links switch chapter, and quest links
                // select the quest.
                link.addEventListener("mouseDown", e -> {
                    if (e.button == 0) {
                        e.stopPropagation();
                        QuestToasts.click();
                        if (chapter != null) {
                            QuestScreen.selectChapter(chapter.id());
                        } else {
                            QuestScreen.select(dep.id());
                        }
                    }
                });
            }
            row.addChild(link);
        }
        return row;
    }

    private UIElement task(
            String id, int index, Task task, long current, boolean open, @Nullable String note) {
        // A task is done when its capped progress reaches the target, and the submit button is
        // withheld for done tasks in both layouts.
        var done = current >= task.target();
        var made = parts.make(TemplatePart.TASK);
        // A theme part, when one is supplied, replaces the plain row built below. Both carry the
        // same dimming, done class, icon, text, condition line, bar, submit, preview and note.
        if (made != null) {
            // locked and skipped tasks are shown dimmed
            if (note != null) made.addClass("eq_dim");
            return templatedTask(made, id, index, task, current, open && !done && task.submittable(), note);
        }
        var row = new UIElement().addClass("eq_task");
        if (done) row.addClass("eq_task_done");
        if (note != null) row.addClass("eq_dim");
        var icon = taskIcon(new UIElement().addClass("eq_task_icon"), task);
        row.addChild(lookup(icon, task));
        var body = new UIElement().addClass("eq_task_body");
        var text = wrapped(task.describe(Minecraft.getInstance().level.registryAccess()));
        text.addClass("eq_task_text");
        var bar = new ProgressBar();
        // A target of zero or less still gets a range of at least 1 so the bar always has a
        // positive range, and task.count formats both numbers of the label the same way.
        bar.setRange(0, Math.max(1L, task.target()));
        bar.setProgress(current);
        bar.addClass("eq_task_bar");
        bar.label(l -> l.setText(task.count(current) + "/" + task.count(task.target())));
        body.addChild(text);
        var line = conditions(task);
        if (line != null) body.addChild(line);
        body.addChild(bar);
        row.addChild(body);
        // Submit appears only for open, unfinished tasks that take submissions. It sends the quest
        // id together with the task's index in the quest's task list.
        if (open && !done && task.submittable()) {
            var submit = new Button();
            submit.setText(Component.translatable("embersquesting.ui.submit"));
            submit.addClass("eq_submit");
            submit.setOnClick(e -> ClientQuests.submit(id, index));
            row.addChild(submit);
        }
        preview(row, id, task);
        if (note != null) {
            var lock = new Label();
            lock.setText(Component.translatable(note));
            row.addChild(lock.addClass("eq_task_lock"));
        }
        return row;
    }

    /**
     * Fills a theme-supplied {@link TemplatePart#TASK} through the {@code .eq_*} hooks it has, wiring the icon
     * lookup, the bar, the count, the submit button and the lock note.
     */
    private UIElement templatedTask(
            UIElement row,
            String id,
            int index,
            Task task,
            long current,
            boolean submit,
            @Nullable String note) {
        // The icon and text are fetched through hook and label, while the bar and count are
        // optional. A condition line is inserted right after the text inside the text's own
        // parent. The count shows raw numbers, unlike the bar, which formats them through
        // task.count.
        if (current >= task.target()) row.addClass("eq_task_done");
        var icon = taskIcon(ScreenParts.hook(row, "eq_task_icon"), task);
        lookup(icon, task);
        var text = ScreenParts.label(row, "eq_task_text");
        text.setText(task.describe(Minecraft.getInstance().level.registryAccess()));
        var line = conditions(task);
        var parent = text.getParent();
        if (line != null && parent != null) parent.addChildAt(line, parent.getChildren().indexOf(text) + 1);
        row.select(".eq_task_bar", ProgressBar.class).findFirst().ifPresent(bar -> {
            bar.setRange(0, Math.max(1L, task.target()));
            bar.setProgress(current);
            bar.label(l -> l.setText(task.count(current) + "/" + task.count(task.target())));
        });
        var count = ScreenParts.optional(row, "eq_task_count");
        if (count != null) count.setText(Component.literal(current + "/" + task.target()));
        // a theme may omit the submit button, in which case the part grows one
        var button = row.select(".eq_submit", Button.class).findFirst().orElse(null);
        // An existing button is hidden rather than removed when submission is not allowed, and its
        // click handler is set in both cases.
        if (button == null && submit) {
            button = new Button();
            button.setText(Component.translatable("embersquesting.ui.submit"));
            row.addChild(button.addClass("eq_submit"));
        }
        if (button != null) {
            button.setDisplay(submit);
            button.setOnClick(e -> ClientQuests.submit(id, index));
        }
        preview(row, id, task);
        // With a note, the lock label is fetched through label; otherwise through optional. When a
        // lock label is present, it gets text and is displayed only when there is a note.
        var lock = note != null ? ScreenParts.label(row, "eq_task_lock") : ScreenParts.optional(row, "eq_task_lock");
        if (lock != null) {
            lock.setText(Component.translatable(note != null ? note : "embersquesting.ui.task_locked"));
            lock.setDisplay(note != null);
        }
        return row;
    }

    /** Adds a button that places a build task's guide in the world and closes the screen. */
    private static void preview(UIElement row, String id, Task task) {
        // Only build tasks with a non-empty scene get the button, including ones wrapped in
        // conditions. Clicking places the guide under the quest id, clears the current screen and
        // shuts the quest window.
        if (unwrap(task) instanceof BuildTask build && !BuildGuide.empty(build.scene())) {
            var button = new Button();
            button.setText(Component.translatable("embersquesting.ui.preview"));
            button.setOnClick(e -> {
                BuildGuide.place(build.scene(), id);
                Minecraft.getInstance().gui.setScreen(null);
                QuestWindow.shut();
            });
            row.addChild(button.addClass("eq_submit").addClass("eq_task_preview"));
        }
    }

    private UIElement reward(Reward reward) {
        // Template rows get their icon and text through hooks. In both layouts, the recipe lookup
        // on the icon is added only for item rewards, and a tooltip is added only when tips
        // returns lines.
        var made = parts.make(TemplatePart.REWARD);
        if (made != null) {
            var icon = ScreenParts.hook(made, "eq_reward_icon");
            fill(icon, rewardIcon(reward));
            if (reward.base() instanceof ItemReward) {
                lookup(icon, reward.icon(Minecraft.getInstance().level.registryAccess()));
            }
            ScreenParts.label(made, "eq_reward_text").setText(rewardText(reward));
            var tips = tips(reward);
            if (tips.length > 0) made.style(s -> s.tooltips(tips));
            return made;
        }
        var row = new UIElement().addClass("eq_reward");
        var text = wrapped(rewardText(reward));
        text.addClass("eq_reward_text");
        var icon = icon("eq_reward_icon", rewardIcon(reward));
        row.addChildren(
                reward.base() instanceof ItemReward
                        ? lookup(icon, reward.icon(Minecraft.getInstance().level.registryAccess()))
                        : icon,
                text);
        var tips = tips(reward);
        if (tips.length > 0) {
            row.style(s -> s.tooltips(tips));
        }
        return row;
    }

    /** A drop table shows the name its author gave it rather than echoing the table id under it. */
    public static Component rewardText(Reward reward) {
        // A table id that is missing from the book falls through to the chapter check and then to
        // the reward's own description. A table with an empty title uses the table reward's
        // description instead.
        if (reward.base() instanceof TableReward table
                && ClientQuests.book().tables().get(table.table()) instanceof RewardTable found) {
            var title = found.title().isEmpty() ? table.describe() : Description.legacy(found.title());
            // a random table that rolls more than once names its roll count
            return table.mode() == TableReward.Mode.RANDOM && found.random().rolls() > 1
                    ? Component.translatable(
                            "embersquesting.reward.table.rolls", title, found.random().rolls())
                    : title;
        }
        // A chapter reward whose chapter exists is phrased with that chapter's title; one naming a
        // missing chapter uses reward.describe.
        if (reward.base() instanceof ChapterReward chapter
                && ClientQuests.book().chapters().get(chapter.chapter()) instanceof Chapter found) {
            return chapter.describe(ChapterList.title(found));
        }
        if (reward.base() instanceof ChapterReward chapter
                && ClientQuests.book().chapters().get(chapter.chapter()) instanceof Chapter found) {
            return chapter.describe(ChapterList.title(found));
        }
        return reward.describe(Minecraft.getInstance().level.registryAccess());
    }

    /** Tracks an item reward's stack as the hovered stack of its icon. */
    static UIElement hover(UIElement icon, Reward reward) {
        // Only item rewards have a stack to track; any other reward's icon is returned unchanged.
        if (reward.base() instanceof ItemReward) {
            HoverStacks.track(icon, () -> reward.icon(Minecraft.getInstance().level.registryAccess()));
        }
        return icon;
    }

    /**
     * The stack shown for a reward: a chapter reward borrows its chapter's item icon (texture icons are skipped),
     * a table reward shows its table's stack, anything else its own icon.
     */
    static ItemStack rewardIcon(Reward reward) {
        // A chapter reward uses its chapter's item icon only when that icon is set and is not a
        // texture; otherwise it falls through. A table reward uses its table's stack when the
        // table exists, and everything else, including a missing table, uses the reward's own
        // icon.
        if (reward.base() instanceof ChapterReward chapter
                && ClientQuests.book().chapters().get(chapter.chapter()) instanceof Chapter found
                && !found.icon().isEmpty() && !IconSpec.isTexture(found.icon())) {
            return QuestNode.stack(found.icon());
        }
        if (reward.base() instanceof ChapterReward chapter
                && ClientQuests.book().chapters().get(chapter.chapter()) instanceof Chapter found
                && !found.icon().isEmpty() && !IconSpec.isTexture(found.icon())) {
            return QuestNode.stack(found.icon());
        }
        return reward.base() instanceof TableReward table
                        && ClientQuests.book().tables().get(table.table()) instanceof RewardTable found
                ? found.stack(Minecraft.getInstance().level.registryAccess())
                : reward.icon(Minecraft.getInstance().level.registryAccess());
    }

    /** What a reward can grant, detailed for one that offers a draw or a spread rather than a certainty. */
    private static Component[] tips(Reward reward) {
        // Random rewards list their odds. Tables list every entry in ALL mode and the odds of
        // their random part otherwise. Other rewards, and tables missing from the book, get no
        // tooltip.
        if (reward.base() instanceof RandomReward random) return odds(random);
        if (reward.base() instanceof TableReward table
                && ClientQuests.book().tables().get(table.table()) instanceof RewardTable found) {
            // a table with hidden contents gets no tooltip
            if (found.hideContents()) return new Component[0];
            return table.mode() == TableReward.Mode.ALL
                    ? found.entries().stream()
                            .map(r -> r.describe(Minecraft.getInstance().level.registryAccess()))
                            .toArray(Component[]::new)
                    : odds(found.random());
        }
        return new Component[0];
    }

    private static Component[] odds(RandomReward random) {
        // One line per option, with its share of random.total() worked out by
        // RandomReward.percent, plus a final nothing line when the reward's empty weight is above
        // zero.
        var total = random.total();
        var lines = new ArrayList<Component>();
        for (var option : random.options()) {
            lines.add(Component.translatable(
                    "embersquesting.reward.random.chance",
                    option.reward().describe(Minecraft.getInstance().level.registryAccess()),
                    RandomReward.percent(option.weight(), total)));
        }
        if (random.empty() > 0) {
            lines.add(Component.translatable(
                    "embersquesting.reward.random.chance",
                    Component.translatable("embersquesting.reward.random.nothing"),
                    RandomReward.percent(random.empty(), total)));
        }
        return lines.toArray(Component[]::new);
    }

    /**
     * The heading and rows go straight into the rewards section, and a row gets a mark element
     * only when its template lacks one. Clicking a row records its index and calls show, which
     * rebuilds because choice is in the cache key; eq_selected then moves to the picked row.
     */
    private void choices(Quest quest, List<Reward> options, boolean selectable) {
        var heading = new Label();
        heading.setText(Component.translatable("embersquesting.ui.choose_one"));
        heading.addClass("eq_choose");
        rewards.addChild(heading);
        for (var i = 0; i < options.size(); i++) {
            final var index = i;
            var row = reward(options.get(i)).addClass("eq_choice");
            if (row.select(".eq_choice_mark").findFirst().isEmpty()) {
                row.addChild(new UIElement().addClass("eq_choice_mark"));
            }
            if (index == choice) row.addClass("eq_selected");
            if (selectable) {
                row.addEventListener("mouseDown", e -> {
                    if (e.button == 0) {
                        QuestToasts.click();
                        choice = index;
                        show(quest);
                    }
                });
            } else {
                row.addClass("eq_choice_closed");
            }
            rewards.addChild(row);
        }
    }

    /**
     * Builds a fresh icon element with the given class and fills it from one stack.
     */
    private static UIElement icon(String cls, ItemStack stack) {
        return fill(new UIElement().addClass(cls), stack);
    }

    /**
     * An empty stack becomes an empty list, so the icon keeps no background instead of showing an
     * empty item.
     */
    private static UIElement fill(UIElement icon, ItemStack stack) {
        return fill(icon, stack.isEmpty() ? List.of() : List.of(stack));
    }

    /** Sets the icon's background to the stacks, cycling through several; no stacks leave the icon empty. */
    private static UIElement fill(UIElement icon, List<ItemStack> stacks) {
        // A single stack is wrapped in CycleTexture the same way as several.
        if (!stacks.isEmpty()) {
            icon.style(s -> s.backgroundTexture(CycleTexture.of(stacks.stream()
                    .map(stack -> (IGuiTexture) new ItemStackTexture(stack))
                    .toList())));
        }
        return icon;
    }

    /**
     * Returns at the first source that applies. An icon spec that resolves to IGuiTexture.EMPTY
     * falls through to the later checks, and tasks with no accepted view, or with an item-kind
     * view, use icons(task).
     */
    private static UIElement taskIcon(UIElement icon, Task task) {
        // an explicit icon on the task wins when it resolves to a texture
        if (task instanceof ConditionedTask conditioned && !conditioned.iconSpec().isEmpty()) {
            var texture = QuestNode.texture(conditioned.iconSpec());
            if (texture != IGuiTexture.EMPTY) {
                icon.style(s -> s.backgroundTexture(texture));
                return icon;
            }
        }
        // mob goals cycle through the accepted entities
        var accepted = Accepted.of(task, Minecraft.getInstance().level.registryAccess())
                .orElse(null);
        if (accepted != null && accepted.kind() == Accepted.Kind.MOBS) {
            var cycle = CycleTexture.of(
                    accepted.mobs().stream().map(IconTextures::entity).toList());
            icon.style(s -> s.backgroundTexture(cycle));
            return icon;
        }
        // block goals cycle through the items they accept
        return fill(
                icon,
                accepted != null && accepted.kind() == Accepted.Kind.BLOCKS ? accepted.items() : icons(task));
    }

    /** The stacks a task's icon cycles through. */
    private static List<ItemStack> icons(Task task) {
        // Item tasks supply their own list of stacks. Any other task gives its single icon, or an
        // empty list when that icon is empty.
        if (unwrap(task) instanceof ItemTask item) {
            return item.icons(Minecraft.getInstance().level.registryAccess());
        }
        var stack = task.icon(Minecraft.getInstance().level.registryAccess());
        return stack.isEmpty() ? List.of() : List.of(stack);
    }

    /** Attaches the accepted-goal view or the recipe lookup to a task's icon. */
    private static UIElement lookup(UIElement icon, Task task) {
        // Tasks with an accepted-goal view get that view instead of the recipe lookup. Other item
        // tasks look up their icon stack, and while the icon is hovered the tracked stack follows
        // whichever stack the icon is cycling through. Tasks of any other kind get no lookup.
        var accepted = Accepted.of(task, Minecraft.getInstance().level.registryAccess());
        if (accepted.isPresent()) {
            return valid(icon, task, accepted.get());
        }
        if (unwrap(task) instanceof ItemTask item) {
            var shown = icons(task);
            // a match that names any item looks up its bare stack
            return Names.anyItem(item.match())
                    .map(title -> lookup(
                            icon,
                            item.match().bare(),
                            title,
                            () -> item.match().bare()))
                    .orElseGet(() -> {
                        var stack = task.icon(Minecraft.getInstance().level.registryAccess());
                        return lookup(icon, stack, stack.getHoverName(), () -> shown.isEmpty() ? stack : Cycle.current(shown));
                    });
        }
        return icon;
    }

    private static UIElement valid(UIElement icon, Task task, Accepted accepted) {
        // Item goals use the task's icon stacks, and other kinds use the accepted items. A left
        // click opens the accepted list. A right click opens the editor stack menu while editing,
        // and otherwise the recipe uses when a lookup is present. Any other press returns before
        // stopPropagation, so it reaches the parents.
        var shown = accepted.kind() == Accepted.Kind.ITEMS ? icons(task) : accepted.items();
        var kind = accepted.kind().name().toLowerCase(Locale.ROOT);
        // mobs have no stack to track
        if (accepted.kind() != Accepted.Kind.MOBS) {
            HoverStacks.track(icon, () -> Cycle.current(shown));
        }
        icon.addClass("eq_lookup");
        icon.style(s -> s.tooltips(new Component[] {
            accepted.name(),
            Component.translatable("embersquesting.ui.valid_hint." + kind).withStyle(ChatFormatting.DARK_GRAY)
        }));
        icon.addEventListener("mouseDown", e -> {
            if (e.button == 0) {
                ValidItems.open(icon, accepted);
            } else if (e.button == 1 && !shown.isEmpty() && ClientEditor.active()) {
                EditorMenus.stack(icon, e, Cycle.current(shown));
            } else if (e.button == 1 && !shown.isEmpty() && RecipeLookup.present()) {
                RecipeLookup.uses(Cycle.current(shown));
            } else {
                return;
            }
            e.stopPropagation();
        });
        return icon;
    }

    /** The recipe lookup for a stack the screen names itself, such as a reward. */
    public static UIElement lookup(UIElement icon, ItemStack stack) {
        // Hover tracking always reports this one stack.
        return lookup(icon, stack, stack.getHoverName(), () -> stack);
    }

    private static UIElement lookup(
            UIElement icon, ItemStack stack, Component title, Supplier<ItemStack> shown) {
        // An empty stack gets no tracking, tooltip or click handling. The tooltip and the lookup
        // class are added only when a recipe lookup is present, but the editor right click still
        // works without one.
        if (stack.isEmpty()) return icon;
        HoverStacks.track(icon, shown);
        if (RecipeLookup.present()) {
            icon.addClass("eq_lookup");
            icon.style(s -> s.tooltips(new Component[] {
                title,
                Component.translatable("embersquesting.ui.lookup_hint").withStyle(ChatFormatting.DARK_GRAY)
            }));
        }
        icon.addEventListener("mouseDown", e -> {
            // the editor menu takes the right click while the editor is active
            if (e.button == 1 && ClientEditor.active()) {
                EditorMenus.stack(icon, e, shown.get());
            } else if (e.button == 0 && RecipeLookup.present()) {
                RecipeLookup.recipes(stack);
            } else if (e.button == 1 && RecipeLookup.present()) {
                RecipeLookup.uses(stack);
            } else {
                return;
            }
            e.stopPropagation();
        });
        return icon;
    }

    public static void describe(
            UIElement into, List<Either<String, Content>> lines, @Nullable Quest quest) {
        // Without a quest, the rich text gets empty quest and chapter ids.
        var id = quest == null ? "" : quest.id();
        var chapter = quest == null ? "" : quest.chapter();
        UIElement list = null;
        for (var block : Description.rich(lines, Minecraft.getInstance().level.registryAccess())) {
            // Content blocks and non-item text end the current list, so consecutive items share
            // one eq_list, while items separated by anything else start a new one. Each item is
            // indented 8 per nesting level, and its marker is sized to the glyph's width plus 1.
            if (block.right().isPresent()) {
                list = null;
                into.addChild(ContentViews.build(block.right().get(), quest));
                continue;
            }
            var text = block.left().orElseThrow();
            if (text.block().kind() != TextBlock.Kind.ITEM) {
                list = null;
                into.addChild(text(text, id, chapter, quest));
                continue;
            }
            if (list == null) {
                list = new UIElement().addClass("eq_list");
                into.addChild(list);
            }
            var item = new UIElement().addClass("eq_list_item");
            item.layout(l -> l.paddingLeft(text.block().level() * 8));
            var glyph = Description.marker(text.block());
            var marker = new RichText(List.of(Span.plain(glyph)), id, chapter);
            marker.addClass("eq_list_marker").addClass("eq_content_label");
            marker.layout(l -> l.width(Minecraft.getInstance().font.width(glyph) + 1));
            var body = new RichText(text.spans(), id, chapter).align(text.block().align());
            body.addClass("eq_list_text").addClass("eq_content_label");
            item.addChildren(marker, body);
            list.addChild(item);
        }
    }

    private static UIElement text(Description.Text text, String questId, String chapter, @Nullable Quest quest) {
        // Rules become line dividers, headings gain a per-level class, code blocks are wrapped
        // RichText built with its extra false argument, quotes get a bar beside the text, and
        // every other kind becomes a plain paragraph.
        var block = text.block();
        return switch (block.kind()) {
            case RULE -> ContentViews.build(new DividerContent(DividerContent.Style.LINE, Optional.empty()), quest);
            case HEADING -> paragraph(text.spans(), questId, chapter, block.align())
                    .addClass("eq_heading")
                    .addClass("eq_heading_" + block.level());
            case CODE -> {
                var code = new UIElement().addClass("eq_paragraph").addClass("eq_code");
                code.addChild(new RichText(text.spans(), questId, chapter, false));
                yield code;
            }
            case QUOTE -> {
                var body = new RichText(text.spans(), questId, chapter).align(block.align());
                body.addClass("eq_quote_text").addClass("eq_content_label");
                yield new UIElement()
                        .addClass("eq_quote")
                        .addChildren(new UIElement().addClass("eq_quote_bar"), body);
            }
            default -> paragraph(text.spans(), questId, chapter, block.align());
        };
    }

    /**
     * Shows page {@code page} of {@code lines}, split at each {@link DividerContent.Style#PAGE page divider}, with a
     * pager below when there is more than one page.
     */
    static void describe(
            UIElement into, List<Either<String, Content>> lines, Quest quest, int page, IntConsumer turn) {
        // pages never returns an empty list, so the clamp always lands on a real page. Example:
        // page 5 of a two-page description shows the second page, and the pager reports 2 of 2.
        var pages = pages(lines);
        var at = Math.min(page, pages.size() - 1);
        describe(into, pages.get(at), quest);
        if (pages.size() > 1) {
            into.addChild(pager(at, pages.size(), turn));
        }
    }

    /** Splits lines into pages at each page divider; there is always at least one page. */
    static List<List<Either<String, Content>>> pages(List<Either<String, Content>> lines) {
        // Page dividers are dropped, and the last page is always added, even when it is empty.
        // Example: [a, PAGE, b, PAGE] gives [[a], [b], []], and an empty input gives [[]].
        var pages = new ArrayList<List<Either<String, Content>>>();
        var current = new ArrayList<Either<String, Content>>();
        for (var line : lines) {
            if (line.right().filter(c -> c instanceof DividerContent d
                            && d.style() == DividerContent.Style.PAGE)
                    .isPresent()) {
                pages.add(current);
                current = new ArrayList<>();
            } else {
                current.add(line);
            }
        }
        pages.add(current);
        return pages;
    }

    /**
     * The arrows are inactive on the first and last page, and the turn callback receives the index
     * of the page to show.
     */
    private static UIElement pager(int page, int pages, IntConsumer turn) {
        var row = new UIElement().addClass("eq_pager");
        var previous = new Button();
        previous.setText(Component.literal("<"));
        previous.style(st -> st.tooltips(new Component[] {Component.translatable("embersquesting.ui.page.previous")}));
        previous.addClass("eq_pager_previous");
        previous.setActive(page > 0);
        previous.setOnClick(e -> turn.accept(page - 1));
        var at = new Label();
        at.setText(Component.translatable("embersquesting.ui.page", page + 1, pages));
        at.addClass("eq_pager_page");
        var next = new Button();
        next.setText(Component.literal(">"));
        next.style(st -> st.tooltips(new Component[] {Component.translatable("embersquesting.ui.page.next")}));
        next.addClass("eq_pager_next");
        next.setActive(page < pages - 1);
        next.setOnClick(e -> turn.accept(page + 1));
        row.addChildren(previous, at, next);
        return row;
    }

    /** A left-aligned paragraph of the given lines, one after another. */
    public static UIElement paragraph(List<Component> lines) {
        // Lines are joined with newline spans, with no separator before the first line; the result
        // has empty quest and chapter ids and left alignment.
        var spans = new ArrayList<Span>();
        for (var line : lines) {
            if (!spans.isEmpty()) spans.add(Span.plain("\n"));
            spans.addAll(Description.spans(line));
        }
        return paragraph(spans, "", "", Align.LEFT);
    }

    /**
     * Wraps the rich text in an eq_paragraph block, so it carries the same class as the other text
     * blocks.
     */
    private static UIElement paragraph(List<Span> spans, String questId, String chapter, Align align) {
        var block = new UIElement().addClass("eq_paragraph");
        block.addChild(new RichText(spans, questId, chapter).align(align));
        return block;
    }

    /** Multi-line text that wraps to the available width instead of overflowing its ancestors. */
    private static Label wrapped(Component text) {
        var label = new Label();
        label.setText(text);
        label.textStyle(s -> s.textWrap(TextWrap.WRAP).adaptiveHeight(true));
        return label;
    }
}
