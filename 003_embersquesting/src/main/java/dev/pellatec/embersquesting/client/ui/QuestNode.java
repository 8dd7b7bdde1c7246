package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.lowdraglib2.client.font.LDFonts;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.UIElementRenderer;
import com.lowdragmc.lowdraglib2.gui.ui.UIElementRendererRegistry;
import com.lowdragmc.lowdraglib2.gui.ui.elements.GraphView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.GraphViewLod;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.event.HoverTooltips;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.IGUIContext;
import com.lowdragmc.lowdraglib2.gui.ui.utils.KeyState;
import com.lowdragmc.lowdraglib2.utils.TextUtilities;
import com.mojang.datafixers.util.Either;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.client.ClientPins;
import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ClientSettings;
import dev.pellatec.embersquesting.client.QuestToasts;
import dev.pellatec.embersquesting.client.content.Cycle;
import dev.pellatec.embersquesting.client.editor.ClientEditor;
import dev.pellatec.embersquesting.client.editor.HoverStacks;
import dev.pellatec.embersquesting.client.editor.ResizeDrag;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Dependencies;
import dev.pellatec.embersquesting.quest.IconCycle;
import dev.pellatec.embersquesting.quest.IconSpec;
import dev.pellatec.embersquesting.quest.IconState;
import dev.pellatec.embersquesting.quest.ItemMatch;
import dev.pellatec.embersquesting.quest.NodeLayout;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.content.Content;
import dev.pellatec.embersquesting.quest.text.ItemRef;
import dev.vfyjxf.taffy.style.TaffyPosition;

import it.unimi.dsi.fastutil.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.TagValueInput;

import org.jetbrains.annotations.Nullable;

/**
 * A quest node on the chapter graph: a card placed at the quest's grid cell, showing its icon or
 * a "?" glyph, a claimed badge and an unread dot. Clicking selects the quest; hovering shows a
 * tooltip with its title, status, description, tasks and rewards.
 */
public final class QuestNode extends UIElement {
    /** Size of one grid cell, in pixels. */
    public static final int GRID = 32;
    /** The visible card, centred in its {@link #GRID} cell. */
    public static final int SIZE = 26;
    /** Margin between the card and its cell. */
    public static final int INSET = (GRID - SIZE) / 2;

    /** Node title is wrapped to this width so long names flow over multiple lines. */
    private static final int NAME_WRAP = 82;

    /** Padding applied to each side of the wrapped title label. */
    private static final int NAME_PAD = 3;

    /** Tooltip caps: tasks, and rewards. */
    private static final int TIP_TASKS = 4;
    /**
     * INSET works out to 3 pixels, half of the 6-pixel gap between a 26-pixel card and its
     * 32-pixel cell.
     */
    private static final int TIP_REWARDS = 3;

    /** Clip width for task and reward lines in the tooltip. */
    private static final int TIP_WIDTH = 40;

    static {
        // Registering in the static initializer ties the renderer to the class as soon as it
        // loads, before any node is drawn.
        UIElementRendererRegistry.register(QuestNode.class, new Renderer());
    }

    private static final String[] STATES = {
            "eq_locked", "eq_available", "eq_in_progress",
            "eq_failed", "eq_completed", "eq_claimed", "eq_unknown"
    };

    /** Bumped on every state change. */
    static long changes;

    final Quest quest;
    /** The graph view, consulted for its level of detail. */
    private final GraphView graph;

    final UIElement icon;
    final UIElement badge;
    /** Unread marker. */
    private final UnreadDot dot = new UnreadDot();
    /** The single icon stack, or {@link ItemStack#EMPTY} when {@link #composite} draws the icon. */
    ItemStack stack = ItemStack.EMPTY;
    /** The stacks the icon cycles through, or empty when the icon is a texture. */
    private List<ItemStack> items = List.of();
    /** The icon texture, or null when {@link #stack} carries the icon. */
    @Nullable
    IGuiTexture composite;
    /** The "?" glyph shown while the quest is unknown. */
    private final Label mark;
    /** The landmark title label, or null for ordinary nodes. */
    @Nullable
    private final Label name;
    /** Whether the node was built from a template. */
    private final boolean templated;
    /** Whether the node currently shows as unknown. */
    private boolean unknown;
    private boolean selected;
    private boolean unread;
    @Nullable
    private QuestState state;

    /** The cached tooltip of the current state. */
    @Nullable
    private HoverTooltips tips;
    /** Whether {@link #tips} were built for the advanced view. */
    private boolean tipsAdvanced;

    /** The name colour the label was last toned with. */
    private int toned;

    /** @param template serialized template the node is built from, or {@code null} for the plain card */
    QuestNode(Quest quest, GraphView graph, boolean landmark, @Nullable CompoundTag template, Consumer<String> onSelect) {
        this.quest = quest;
        this.graph = graph;
        this.templated = template != null;
        if (templated) {
            try (var collector = new ProblemReporter.ScopedCollector(Constants.LOGGER)) {
                deserialize(TagValueInput.create(collector, Platform.getFrozenRegistry(), template));
            }
            // Clear the id the template carried.
            setId("");
        }
        addClass("eq_node");
        if (!quest.shape().isEmpty()) addClass("eq_shape_" + quest.shape());
        if (landmark) addClass("eq_landmark");

        // Templated nodes take their parts from the template; plain nodes build them.
        if (templated) {
            icon = ScreenParts.hook(this, "eq_node_icon");
            // A hooked icon may come back detached from the tree; it is attached here so it is
            // laid out and found by the renderer.
            if (icon.getParent() == null) addChild(icon.addClass("eq_node_icon"));
            badge = ScreenParts.hook(this, "eq_node_badge");
            var mark = ScreenParts.optional(this, "eq_node_mark");
            // A template without a mark still gets a detached label so update() can toggle it
            // without null checks.
            this.mark = mark != null ? mark : new Label();
            var landmarkLabel = ScreenParts.optional(this, "eq_landmark_label");
            // A template may carry a landmark label; on an ordinary node it is hidden rather than
            // removed, and name stays null.
            if (landmarkLabel != null && !landmark) landmarkLabel.setDisplay(false);
            name = landmark ? landmarkLabel : null;
        } else {
            icon = new UIElement().addClass("eq_node_icon");
            badge = new UIElement().addClass("eq_node_badge");
            mark = new Label();
            if (landmark) {
                name = new Label();
                name.addClass("eq_landmark_label");
                name.setAllowHitTest(false);
                addChild(name);
            } else {
                name = null;
            }
        }

        var look = quest.layout();
        layout(l -> {
            l.positionType(TaffyPosition.ABSOLUTE);
            l.left(left(quest));
            l.top(top(quest));
            l.width(extent(quest));
            l.height(extent(quest));
        });
        // Per-quest icon scale and offset.
        if (look.iconScale() != 1f) {
            // The base icon side is 14 pixels on a landmark and 16 otherwise, before the per-quest
            // scale.
            var side = (landmark ? 14f : 16f) * look.iconScale();
            icon.layout(l -> l.width(side).height(side));
        }
        if (!look.iconOffset().equals(NodeLayout.Shift.ZERO)) {
            // The icon offset is multiplied by the node size so it keeps its place relative to a
            // scaled card.
            icon.layout(l -> l.left(look.iconOffset().x() * look.size())
                    .top(look.iconOffset().y() * look.size()));
        }
        if (!templated) {
            mark.setText("?");
            mark.addClass("eq_node_mark");
            addChildren(icon, mark, badge);
        }
        // The unread dot stays hidden until an update shows it.
        dot.setAllowHitTest(false);
        dot.setDisplay(false);
        addChild(dot);
        addEventListener("mouseDown", e -> {
            if (e.button == 0) {
                QuestToasts.click();
                onSelect.accept(quest.id());
            }
        });
        addEventListener("hoverTooltips", e -> {
            var adv = advanced();
            // The tooltip is rebuilt only when none is cached or the advanced view flipped since
            // it was built; while state is still null no tooltip is built and the old value,
            // possibly null, is handed on.
            if ((tips == null || tipsAdvanced != adv) && state != null) {
                tipsAdvanced = adv;
                tips = HoverTooltips.create(tooltip(quest, state, adv).toArray());
            }
            e.hoverTooltips = tips;
        });
        // Styles can change the label's colour after the title was set, so each tick compares with
        // the colour last used and re-tones on a difference.
        if (name != null) name.addEventListener("tick", e -> {
            // Re-tone the title when the label's text colour changes.
            if (toned != name.getTextStyle().textColor()) title(name);
        });
        HoverStacks.track(this, () -> unknown ? ItemStack.EMPTY : Cycle.current(items));

        // The state field starts null, so this first call never hits the early return and always
        // applies the classes and icon for LOCKED, leaving state non-null from here on.
        update(QuestState.LOCKED, false, false);
    }

    public static float extent(Quest quest) {
        // A layout size of 1.5 gives a card of 39 pixels, wider than the 32-pixel cell, so it
        // spills evenly over the neighbours.
        return SIZE * quest.layout().size();
    }

    public static float left(Quest quest) {
        // Centres the scaled card in its cell, then adds the layout offset; for x = 2, size 1 and
        // no offset, extent is 26 and left is 64 + 3 = 67.
        return (float) (quest.x() * GRID) + (GRID - extent(quest)) / 2f + quest.layout().offset().x();
    }

    public static float top(Quest quest) {
        return (float) (quest.y() * GRID) + (GRID - extent(quest)) / 2f + quest.layout().offset().y();
    }

    static ItemStack stack(String id) {
        if (id.isEmpty()) return ItemStack.EMPTY;
        // A tag shows the current stack of its cycle.
        if (id.startsWith("#")) return Cycle.current(Cycle.stacks(id, 1));
        // This reads the client level's registries, so it needs a loaded level.
        return ItemRef.parse(id, 1).stack(Minecraft.getInstance().level.registryAccess());
    }

    // --- icons -----------------------------------------------------------------------------

    public static boolean isTexture(String id) {
        return IconSpec.isTexture(id);
    }

    public static IGuiTexture texture(String id) {
        var spec = IconSpec.of(id);
        if (spec.plainItem().isEmpty()) return IconTextures.of(spec);
        // A cycling item id gets its cycle texture.
        var cycle = CycleTexture.of(spec.plainItem().get());
        if (cycle != null) return cycle;
        var stack = stack(id);
        return stack.isEmpty() ? IGuiTexture.EMPTY : new ItemStackTexture(stack);
    }

    /**
     * A chapter's icon: its own icon when the map sets one, else the icons of its quests
     * cycling together.
     */
    public static IGuiTexture texture(QuestBook book, Chapter chapter) {
        if (!chapter.icon().isEmpty()) return texture(chapter.icon());
        var icons = new ArrayList<IGuiTexture>();
        for (var quest : ChapterList.quests(book, chapter.id())) {
            var frames = frames(quest);
            var icon = !quest.icon().isEmpty() && frames.size() <= 1
                    ? texture(quest.icon())
                    : (frames.isEmpty() ? IGuiTexture.EMPTY : cycle(frames));
            if (icon != IGuiTexture.EMPTY) icons.add(icon);
        }
        return CycleTexture.of(icons);
    }

    /** A quest's icon in its current state. */
    public static IGuiTexture texture(Quest quest) {
        return texture(quest, iconState(quest, ClientQuests.state(quest.id())));
    }

    /** A quest's icon texture for an icon state; {@link #update} keeps the live node in sync with this. */
    public static IGuiTexture texture(Quest quest, IconState state) {
        var spec = spec(quest, state);
        var cycle = spec.plainItem().map(CycleTexture::of).orElse(null);
        if (cycle != null) return cycle;
        if (!spec.layers().isEmpty() && spec.plainItem().isEmpty()) return IconTextures.of(spec);
        var frames = frames(quest, state);
        // frames() never returns an empty list here, because the quest fallback always ends in a
        // book, so get(0) has an element.
        return frames.size() > 1 ? cycle(frames) : new ItemStackTexture(frames.get(0));
    }

    /** The icon state a node draws for a quest state. */
    public static IconState iconState(Quest quest, @Nullable QuestState state) {
        return IconState.of(state, unknown(quest, state), state == QuestState.COMPLETED && !ClientPins.finished(quest, state));
    }

    /** The icon spec for an icon state, falling back to the quest's own icon. */
    static IconSpec spec(Quest quest, IconState state) {
        var override = quest.icons().get(state);
        return override != null ? override : IconSpec.of(quest.icon());
    }

    /** The current frame of the icon for an icon state. */
    public static ItemStack icon(Quest quest, IconState state) {
        return Cycle.current(frames(quest, state));
    }

    /** The current frame of the quest's icon. */
    public static ItemStack icon(Quest quest) {
        return Cycle.current(frames(quest));
    }

    /** The icon frames for an icon state, falling back to the quest's default frames. */
    public static List<ItemStack> frames(Quest quest, IconState state) {
        var override = quest.icons().get(state);
        var own = override == null ? List.<ItemStack>of() : override.plainItem().map(QuestNode::frames).orElse(List.of());
        return own.isEmpty() ? frames(quest) : own;
    }

    /**
     * The quest's icon frames: those of its own icon, else of the first task with an icon, else
     * the first reward icon, else a book.
     */
    public static List<ItemStack> frames(Quest quest) {
        var own = frames(quest.icon());
        if (!own.isEmpty()) return own;
        var registries = Minecraft.getInstance().level.registryAccess();
        for (var task : quest.tasks()) {
            var icon = task.icon(registries);
            if (icon.isEmpty()) continue;
            var cycle = task.iconFrames();
            return cycle.isEmpty() ? List.of(icon) : cycle;
        }
        // Fall back to the first reward icon, then a book.
        return Stream.concat(quest.rewards().stream().map(reward -> reward.icon(registries)),
                        Stream.of(new ItemStack(Items.BOOK)))
                .filter(s -> !s.isEmpty())
                .findFirst()
                .map(List::of)
                .orElseThrow();
    }

    /** The frames for an icon id: a tag shows its current stack alone, an item its match cycle. */
    private static List<ItemStack> frames(String id) {
        // An empty id yields no frames, which lets the caller fall through to task and reward
        // icons.
        var stack = id.isEmpty() ? ItemStack.EMPTY : stack(id);
        if (stack.isEmpty()) return List.of();
        // A tag already cycles through its own stacks, so only a plain item is widened to its
        // match cycle.
        var cycle = id.startsWith("#") ? List.<ItemStack>of() : IconCycle.frames(stack, ItemMatch.catalog.apply(stack.getItem()));
        return cycle.isEmpty() ? List.of(stack) : cycle;
    }

    /** A frame chain as one cycling icon. */
    static IGuiTexture cycle(List<ItemStack> frames) {
        return CycleTexture.of(frames.stream().map(f -> (IGuiTexture) new ItemStackTexture(f)).toList());
    }

    // --- state -----------------------------------------------------------------------------

    /** Whether the quest shows as unknown in this state. */
    static boolean unknown(Quest quest, QuestState state) {
        return Description.unknown(quest, state);
    }

    static boolean sealed(Quest quest, QuestState state) {
        return Description.sealed(quest, state);
    }

    boolean selected() {
        return selected;
    }

    /** The state the node reflects, or null while it reflects none. */
    @Nullable
    QuestState state() {
        return state;
    }

    /** Applies a new state, selection and unread flag. */
    void update(QuestState state, boolean selected, boolean unread) {
        // The cached tooltip is dropped before the no-change check, so even an update that changes
        // nothing makes the next hover rebuild the tooltip from fresh progress.
        tips = null;
        var hide = unknown(quest, state);
        // Nothing else is touched when state, selection, unread flag and unknown-ness are all
        // unchanged; the changes counter only moves on a real change.
        if (state == this.state && selected == this.selected && unread == this.unread && hide == unknown)
            return;
        changes += 1;
        this.state = state;
        this.selected = selected;
        this.unread = unread;
        // The unread dot is hidden on the selected node even when the quest is unread.
        dot.setDisplay(unread && !selected);
        unknown = hide;
        // Every state class is removed first so exactly one state class is left on the node after
        // each change.
        removeClasses(STATES);
        // STATES is indexed by QuestState ordinal, so its first six entries must stay in the
        // enum's declaration order (LOCKED, AVAILABLE, IN_PROGRESS, FAILED, COMPLETED, CLAIMED);
        // "eq_unknown" sits last and is only added by name when the quest shows as unknown.
        addClass(unknown ? "eq_unknown" : STATES[state.ordinal()]);
        if (selected) addClass("eq_selected");
        else removeClass("eq_selected");
        if (ClientSettings.get().map().dimClaimed() && state == QuestState.CLAIMED) addClass("eq_dim");
        else removeClass("eq_dim");
        // Pick the icon: a cycle texture, a frame cycle, a single stack, or a layered texture.
        var shown = iconState(quest, state);
        var spec = spec(quest, shown);
        var cycle = spec.plainItem().map(CycleTexture::of).orElse(null);
        // The && binds tighter than ||, so frames are skipped when there is a cycle texture, or
        // when the spec has layers and no plain item; in both cases the icon is a texture.
        var frames = cycle != null || !spec.layers().isEmpty() && spec.plainItem().isEmpty()
                ? List.<ItemStack>of() : frames(quest, shown);
        // Exactly one of stack and composite carries the icon after each branch: a single frame
        // sets stack and clears composite, every other branch empties stack.
        if (cycle != null) {
            stack = ItemStack.EMPTY;
            composite = cycle;
            // A cycle texture reads its stacks at a count of 1, matching how stack() looks up a
            // tag id.
            items = Cycle.stacks(spec.plainItem().get(), 1);
        } else if (frames.size() > 1) {
            stack = ItemStack.EMPTY;
            composite = cycle(frames);
            items = frames;
        } else if (!frames.isEmpty()) {
            stack = frames.get(0);
            composite = null;
            items = frames;
        } else {
            stack = ItemStack.EMPTY;
            composite = IconTextures.of(spec);
            items = List.of();
        }
        // A custom unknown icon replaces the "?" glyph.
        var drawsIcon = unknown && quest.icons().containsKey(IconState.UNKNOWN);
        icon.setDisplay(!unknown || drawsIcon);
        mark.setDisplay(unknown && !drawsIcon);
        if (name != null) title(name);
        badge.setDisplay(state == QuestState.CLAIMED);
        if (quest.optional() && !unknown) addClass("eq_optional");
        else removeClass("eq_optional");
    }

    /**
     * Sets the landmark title, toned with the label's text colour, and sizes the label to the
     * widest wrapped line.
     */
    private void title(Label name) {
        toned = name.getTextStyle().textColor();
        var title = Description.tone(unknown ? Description.unknownTitle(quest) : Description.title(quest), toned);
        name.setText(title);
        var width = TextUtilities.computeFormattedLines(LDFonts.font(), TextUtilities.withFont(title, name.getTextStyle().font()), name.getTextStyle().fontSize(), NAME_WRAP)
                .stream().mapToDouble(Pair::right).max().orElse(0);
        // The label width is the widest wrapped line, rounded up, plus padding on both sides; a
        // 50.2-pixel line gives 51 + 6 = 57.
        name.layout(l -> l.width((float) Math.ceil(width) + NAME_PAD * 2).paddingHorizontal((float) NAME_PAD));
    }

    // --- tooltip ---------------------------------------------------------------------------

    /** The tooltip in the current view, collapsed or advanced. */
    public static List<Component> tooltip(Quest quest, QuestState state) {
        return tooltip(quest, state, advanced());
    }

    /** Whether the tooltip shows its advanced view: the map setting, inverted while shift is held. */
    static boolean advanced() {
        // The != acts as exclusive or: holding shift shows whichever view the setting does not
        // pick.
        return ClientSettings.get().map().advanced() != KeyState.isShiftDown();
    }

    public static List<Component> tooltip(Quest quest, QuestState state, boolean advanced) {
        // An unknown quest shows only its masked title, the lock and, in the advanced view, its
        // unknown-text taster.
        if (unknown(quest, state)) {
            var lines = new ArrayList<Component>();
            lines.add(Description.unknownTitle(quest));
            lines.add(Component.translatable("embersquesting.node.locked").withStyle(ChatFormatting.RED));
            if (advanced) {
                quest.unknown().ifPresent(text -> paragraph(text.description(), lines));
                if (sealed(quest, state)) {
                    lines.add(Component.translatable("embersquesting.node.hint_read")
                            .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
                }
            }
            return lines;
        }

        var lines = new ArrayList<Component>();
        lines.add(Component.empty().withStyle(color(state)).append(Description.title(quest)));
        var status = status(quest, state);
        if (quest.optional()) status.append(Component.literal(" \u00b7 ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.translatable("embersquesting.ui.optional").withStyle(ChatFormatting.GRAY));
        lines.add(status);

        if (!advanced) {
            ids(quest, lines);
            lines.add(Component.translatable("embersquesting.node.shift_more").withStyle(ChatFormatting.DARK_GRAY));
            return lines;
        }

        paragraph(quest.description(Description.revealed(quest)), lines);

        // Tasks are left out once done, rewards once claimed.
        if (!done(state)) tasks(quest, lines);
        if (state != QuestState.CLAIMED) rewards(quest, lines);

        lines.add(Component.translatable(ClientEditor.active()
                        ? "embersquesting.node.hint_edit" : "embersquesting.node.hint")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        ids(quest, lines);
        lines.add(Component.translatable("embersquesting.node.shift_less").withStyle(ChatFormatting.DARK_GRAY));
        return lines;
    }

    /** Adds the first paragraph of a description, clipped. */
    private static void paragraph(List<Either<String, Content>> description, List<Component> lines) {
        Description.blocks(description, Minecraft.getInstance().level.registryAccess()).stream()
                .flatMap(b -> b.left().stream()).findFirst()
                .ifPresent(p -> lines.add(Component.empty().withStyle(ChatFormatting.DARK_GRAY)
                        .append(Description.clip(p.getFirst(), 48))));
    }

    /** Adds the quest id when ids are enabled in the settings. */
    private static void ids(Quest quest, List<Component> lines) {
        if (ClientSettings.get().ids()) {
            lines.add(Component.literal(quest.id()).withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    private static void tasks(Quest quest, List<Component> lines) {
        var tasks = quest.tasks();
        if (tasks.isEmpty()) return;
        var progress = ClientQuests.progress().get(quest.id());
        var counters = progress == null ? null : progress.tasks;
        lines.add(Component.translatable("embersquesting.node.tasks", tasksDone(quest), quest.required())
                .withStyle(ChatFormatting.GRAY));
        for (int i = 0; i < Math.min(tasks.size(), TIP_TASKS); i++) {
            var task = tasks.get(i);
            // Progress counters may be missing or shorter than the task list; missing entries
            // count as 0 and values are capped at the task target.
            var value = counters != null && i < counters.length ? Math.min(counters[i], task.target()) : 0L;
            var done = value >= task.target();
            // Done and locked tasks are greyed out.
            var box = Component.literal(done ? " \u2714 " : " \u2022 ").withStyle(done ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY);
            var text = Component.empty().withStyle(!done && !quest.taskLocked(i, counters) ? ChatFormatting.GRAY : ChatFormatting.DARK_GRAY)
                    .append(Description.clip(task.describe(Minecraft.getInstance().level.registryAccess()), TIP_WIDTH));
            box.append(text);
            // A count is shown only for unfinished tasks whose target is above 1, yellow once any
            // progress exists.
            if (!done && task.target() > 1) box.append(Component.literal(" " + task.count(value) + "/" + task.count(task.target()))
                    .withStyle(value > 0 ? ChatFormatting.YELLOW : ChatFormatting.DARK_GRAY));
            lines.add(box);
        }
        // With fewer tasks than the cap the hidden count is zero or negative, and more() adds
        // nothing.
        more(lines, tasks.size() - TIP_TASKS);
    }

    private static void rewards(Quest quest, List<Component> lines) {
        var rewards = quest.rewards();
        if (rewards.isEmpty()) return;
        lines.add(Component.translatable("embersquesting.node.rewards").withStyle(ChatFormatting.GRAY));
        for (int i = 0; i < Math.min(rewards.size(), TIP_REWARDS); i++) {
            lines.add(Component.literal(" + ").withStyle(ChatFormatting.GOLD)
                    .append(Component.empty().withStyle(ChatFormatting.GRAY)
                            .append(Description.clip(QuestPanel.rewardText(rewards.get(i)), TIP_WIDTH))));
        }
        more(lines, rewards.size() - TIP_REWARDS);
    }

    private static void more(List<Component> lines, int hidden) {
        if (hidden > 0) {
            lines.add(Component.translatable("embersquesting.node.more", hidden).withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    private static ChatFormatting color(QuestState state) {
        return switch (state) {
            case LOCKED -> ChatFormatting.GRAY;
            case AVAILABLE -> ChatFormatting.WHITE;
            case IN_PROGRESS -> ChatFormatting.YELLOW;
            case FAILED -> ChatFormatting.RED;
            case COMPLETED -> ChatFormatting.GOLD;
            case CLAIMED -> ChatFormatting.GREEN;
        };
    }

    private static MutableComponent status(Quest quest, QuestState state) {
        return switch (state) {
            case LOCKED -> {
                // A hidden lock names no dependencies.
                var missing = quest.reveal().hideLock() ? List.<String>of() : missing(quest);
                yield (missing.isEmpty()
                        ? Component.translatable("embersquesting.node.locked")
                        : Component.translatable("embersquesting.node.requires", String.join(", ", missing)))
                        .withStyle(ChatFormatting.RED);
            }
            case AVAILABLE -> Component.translatable("embersquesting.node.available").withStyle(color(state));
            case IN_PROGRESS -> Component.translatable("embersquesting.node.in_progress").withStyle(color(state));
            case FAILED -> Component.translatable("embersquesting.node.failed").withStyle(color(state));
            case COMPLETED -> Component.translatable("embersquesting.node.claimable").withStyle(color(state));
            case CLAIMED -> Component.translatable("embersquesting.node.claimed").withStyle(color(state));
        };
    }

    /** Names of the unfinished deps blocking a locked quest; done chapters drop out. */
    private static List<String> missing(Quest quest) {
        var deps = quest.deps();
        // The all, any and min lists may name the same dependency, so names are deduplicated after
        // mapping.
        return Stream.of(deps.all(), deps.any(), deps.min()).flatMap(List::stream).map(ref -> {
            var chapter = Dependencies.chapter(ref);
            if (chapter != null) {
                // A hidden chapter is named as unknown.
                var c = ClientQuests.chapterHidden(chapter) ? null : ClientQuests.book().chapters().get(chapter);
                // A completed chapter maps to null and is filtered out; an incomplete hidden
                // chapter is named with the unknown text.
                return ClientQuests.complete(chapter) ? null : Component.translatable(
                        "embersquesting.ui.requires.chapter",
                        c == null ? Component.translatable("embersquesting.ui.unknown") : ChapterList.title(c)).getString();
            }
            var q = ClientQuests.book().quest(ref);
            // Unresolved or finished quests map to null and are dropped from the list.
            return q != null && !done(ClientQuests.state(q.id())) ? Description.title(q, ClientQuests.state(q.id())).getString() : null;
        }).filter(Objects::nonNull).distinct().toList();
    }

    /** The number of finished tasks, capped at the required count. */
    static long tasksDone(Quest quest) {
        var progress = ClientQuests.progress().get(quest.id());
        // tasksDone is capped at the required count so the "done of required" line never shows
        // more done than required.
        return Math.min(quest.tasksDone(progress == null ? null : progress.tasks), quest.required());
    }

    /** Whether the state is completed or claimed. */
    static boolean done(QuestState state) {
        return state == QuestState.COMPLETED || state == QuestState.CLAIMED;
    }

    /**
     * Draws the node's children: a templated node draws every child but its icon and badge; a
     * plain node draws its mark, name, dot and any resize or lock glyphs.
     */
    private void drawChildren(IGUIContext graphics) {
        if (templated) {
            for (var child : getChildren()) {
                // Icon and badge are left out here; a templated node's other children, including
                // the mark and title, all draw in order.
                if (child != icon && child != badge) child.drawInBackground(graphics);
            }
            return;
        }
        mark.drawInBackground(graphics);
        if (name != null) name.drawInBackground(graphics);
        dot.drawInBackground(graphics);
        for (var child : getChildren()) {
            // Only resize handles and lock glyphs among the extra children are drawn; icon and
            // badge are skipped here too.
            if (!(child instanceof ResizeDrag || child instanceof LockGlyph)) continue;
            child.drawInBackground(graphics);
        }
    }

    private static final class Renderer implements UIElementRenderer<QuestNode> {
        @Override
        public void drawContents(QuestNode element, IGUIContext graphics) {
            // A culled node with a scissor clip returns before enabling the scissor, so no disable
            // runs without a matching enable.
            var clip = element.getStyle().clip().isScissor();
            if (clip) {
                if (element.isCulled()) return;
                graphics.enableScissor(element.getContentX(), element.getContentY(),
                        element.getContentWidth(), element.getContentHeight());
            }
            if (!element.isCulled()) drawBackgroundAdditional(element, graphics);
            if (element.shouldDrawChildren()) {
                // Children draw without the element tint, which is restored afterwards.
                int color = graphics.getElementColor();
                // A colour of -1 means no tint, so nothing is reset or restored in that case.
                if (color != -1) graphics.resetElementColor();
                element.drawChildren(graphics);
                if (color != -1) graphics.setElementColor(color);
            }
            if (clip) graphics.disableScissor();
        }
    }

    /** Children are skipped at the {@link GraphViewLod#BLOCK} level of detail. */
    protected boolean shouldDrawChildren() {
        // At the BLOCK level of detail only the node's own background is drawn.
        return graph.getLod() != GraphViewLod.BLOCK;
    }
}
