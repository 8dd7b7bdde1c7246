package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.hud.ModularHudLayer;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUIClientAccess;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Transform2D;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.style.Stylesheet;
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;
import com.lowdragmc.lowdraglib2.utils.XmlUtils;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.client.ClientPins;
import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ClientSettings;
import dev.pellatec.embersquesting.client.LocateResults;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.Quest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.ChatVisiblity;

import org.jetbrains.annotations.Nullable;

/**
 * The heads-up display: a frame holding the quest tracker, plus the toast stack. The document
 * is loaded from {@code embersquesting:ui/hud.xml}; quest data is bound imperatively.
 *
 * <p>The frame anchors to a corner and the tracker is placed inside it from the player's
 * {@code x}/{@code y} offsets, computed here in {@link #place}.
 */
public final class QuestHud implements ModularHudLayer {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("embersquesting", "quest_hud");

    private static final Identifier XML = Identifier.fromNamespaceAndPath("embersquesting", "ui/hud.xml");

    /** Layout rules that belong to the mod. */
    private static final Identifier LAYOUT = Identifier.fromNamespaceAndPath("embersquesting", "lss/quest_log_layout.lss");

    /** The hotbar's pixel width, centred on the screen. */
    private static final int HOTBAR = 182;
    /** How far the offhand slot sticks out past the hotbar on its side. */
    private static final int OFFHAND = 29;
    /** How far a preset tracker is raised to clear the hotbar. */
    private static final int LIFT = 50;
    /** Gap kept between the tracker and the toasts. */
    private static final int GAP = 3;

    /** Bottom of the chat box from the screen's bottom edge. */
    private static final int CHAT_BOTTOM = 40;

    /** Set when the HUD document has to be rebuilt. */
    private static boolean stale;

    /** Diagnostics for the editor. */
    private static boolean drawing;
    private static int entries;
    private static float[] trackerBox = new float[4];
    private static float[] toastBox = new float[4];

    public static final QuestHud INSTANCE = new QuestHud();

    private ModularUI mui;
    private UIElement frame;
    private UIElement tracker;
    private boolean dirty = true;
    private Set<String> shown = Set.of();
    /** Locate lines, refreshed every 20 ticks. */
    private final Map<Label, LocateResults.Result> locates = new HashMap<>();
    private int located = -1, ticks;

    private QuestHud() {
        ClientQuests.addListener(() -> dirty = true);
    }

    /**
     * @return this layer's UI while the HUD is out, no screen other than chat is open, and
     *         either a pin is tracked or a toast is showing; {@code null} otherwise.
     */
    @Override
    @Nullable
    public ModularUI getModularUI() {
        var mc = Minecraft.getInstance();
        if (mc.gui.hud.isHidden() || mc.player == null) return null;
        var screen = mc.gui.screen();
        // Other screens get the toasts through overlay() instead.
        if (screen != null && !(screen instanceof ChatScreen)) return null;

        // The count the editor reads drops to zero while nothing is shown.
        if (!tracking() && !Toasts.active()) {
            entries = 0;
            return null;
        }
        return ui(true);
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        drawing = true;
        ModularHudLayer.super.render(graphics, delta);
        drawing = false;
    }

    /**
     * Draws the toasts over an open screen other than chat; the tracker frame stays hidden.
     */
    public void overlay(Screen screen, GuiGraphicsExtractor graphics, float partialTick) {
        var mc = Minecraft.getInstance();
        if (!mc.gui.hud.isHidden() && screen == mc.gui.screen() && !(screen instanceof ChatScreen)
                && mc.player != null && Toasts.active()) {
            var toasts = ui(false);
            validModularUI(toasts);
            drawing = true;
            ModularUIClientAccess.getWidget(toasts).extractRenderState(graphics, Integer.MAX_VALUE, Integer.MAX_VALUE, partialTick);
            drawing = false;
        }
    }

    /**
     * Fills the tracker with one entry per shown quest, up to the configured maximum, and a
     * "more" line for the rest.
     *
     * @return the number of entries added.
     */
    static int fill(UIElement tracker, ClientSettings.Tracker settings, Set<String> ids) {
        return fill(tracker, settings, ids, new HashMap<>());
    }

    private static int fill(UIElement tracker, ClientSettings.Tracker settings, Set<String> ids, Map<Label, LocateResults.Result> locates) {
        tracker.clearAllChildren();
        int entries = 0, overflow = 0;
        for (var id : ids) {
            var quest = ClientQuests.book().quest(id);
            var state = quest == null ? null : ClientQuests.state(id);
            // Missing, finished and unknown quests are skipped.
            if (quest == null || ClientPins.finished(quest, state) || QuestNode.unknown(quest, state)) continue;
            // Counts every visible quest, so entries can exceed the maximum; the overflow counter
            // holds only those past it, and the return below caps the count at the maximum.
            if (entries++ >= settings.max()) {
                overflow++;
                continue;
            }
            tracker.addChild(entry(quest, state, settings, locates));
        }
        if (overflow > 0) {
            tracker.addChild(label("eq_hud_more", Component.translatable("embersquesting.hud.more", overflow)));
        }
        // With a maximum of 3 and 5 visible quests, 3 entries and a "more" line for 2 are added
        // and 3 is returned.
        return Math.min(entries, settings.max());
    }

    /**
     * The placement preview's quest: one entry built like a real tracker entry.
     */
    static UIElement sample(ClientSettings.Tracker settings) {
        var entry = new UIElement().addClass("eq_hud_entry");
        if (settings.background()) entry.addClass("eq_hud_bg");
        entry.addChildren(
                label("eq_hud_quest", Component.translatable("embersquesting.ui.placement.sample")),
                label("eq_hud_task", Component.translatable("embersquesting.hud.task",
                        Component.translatable("embersquesting.ui.placement.sample_task"), 3, 8)));
        if (settings.bars()) {
            var fill = new UIElement().addClass("eq_hud_bar_fill");
            fill.layout(l -> l.widthPercent(37.5f));
            entry.addChild(new UIElement().addClass("eq_hud_bar").addChild(fill));
        }
        return entry;
    }

    private static UIElement entry(Quest quest, QuestState state, ClientSettings.Tracker settings, Map<Label, LocateResults.Result> locates) {
        var entry = new UIElement().addClass("eq_hud_entry");
        if (settings.background()) entry.addClass("eq_hud_bg");
        entry.addChild(label("eq_hud_quest", Description.title(quest)));

        // A claimable quest shows a single claim line instead of its tasks.
        if (state == QuestState.COMPLETED) {
            return entry.addChild(label("eq_hud_task",
                    Component.translatable("embersquesting.node.claimable")).addClass("eq_task_done"));
        }

        var progress = ClientQuests.progress().get(quest.id());
        for (int i = 0; i < quest.tasks().size(); i++) {
            var task = quest.tasks().get(i);
            // Progress may be missing or hold fewer tasks than the quest; such tasks count as 0,
            // and stored progress above the target is capped at it.
            long current = progress != null && i < progress.tasks.length
                    ? Math.min(progress.tasks[i], task.target()) : 0;
            var line = label("eq_hud_task", Component.translatable("embersquesting.hud.task",
                    task.describe(Minecraft.getInstance().level.registryAccess()), task.count(current), task.count(task.target())));
            boolean done = current >= task.target();
            if (done) line.addClass("eq_task_done");
            if (quest.taskLocked(i, progress == null ? null : progress.tasks)) line.addClass("eq_dim");
            entry.addChild(line);

            // Tasks with a target of 1 get the line and no bar.
            if (settings.bars() && task.target() > 1) {
                var fill = new UIElement().addClass("eq_hud_bar_fill");
                // With 3 of 8 done the fill is 37.5 percent, the same width the placement sample
                // uses.
                fill.layout(l -> l.widthPercent(Math.min(100f, 100f * current / task.target())));
                var bar = new UIElement().addClass("eq_hud_bar").addChild(fill);
                if (done) bar.addClass("eq_task_done");
                entry.addChild(bar);
            }
        }
        // Locate results for this quest, refreshed by the tick listener in build().
        for (var result : LocateResults.found(quest.id())) {
            var line = label("eq_hud_locate", LocateResults.hud(result, Minecraft.getInstance().player));
            locates.put(line, result);
            entry.addChild(line);
        }
        return entry;
    }

    static Label label(String cls, net.minecraft.network.chat.Component text) {
        var label = new Label();
        label.setText(text);
        label.addClass(cls);
        return label;
    }

    private ModularUI ui(boolean hud) {
        if (mui == null || stale) {
            stale = false;
            build();
        }
        // A pin change since the last refresh rebuilds the entries even when no quest listener
        // fired; shown is a copy, so later changes to the pin set still compare unequal.
        if (dirty || !shown.equals(pins())) {
            refresh();
        }
        // The frame only shows on the HUD; the screen overlay draws the toasts alone.
        if (frame.isDisplayed() != hud) frame.setDisplay(hud);
        return mui;
    }

    /** Rebuilds the HUD document the next time it is used. */
    public static void reload() {
        stale = true;
    }

    /**
     * Finds the element with the given id, creating it under {@code parent} if the document
     * has none.
     */
    static UIElement find(UI ui, UIElement parent, String id) {
        return ui.selectId(id).findFirst().orElseGet(() -> {
            var element = new UIElement();
            element.setId(id);
            parent.addChild(element);
            return element;
        });
    }

    private void build() {
        var ui = load();
        frame = find(ui, ui.rootElement, "eq_hud_frame");
        tracker = find(ui, frame, "eq_hud_tracker");
        var toasts = find(ui, ui.rootElement, "eq_hud_toasts");
        // Toasts tick before dodge on the same tick, so dodge measures the stack after this tick's
        // changes.
        ui.rootElement.addEventListener("tick", e -> Toasts.tick(toasts));
        ui.rootElement.addEventListener("tick", e -> dodge(toasts, frame, tracker, ClientSettings.get().tracker()));

        tracker.addEventListener("layoutChanged", e -> place(frame, tracker, ClientSettings.get().tracker()));

        ui.rootElement.addEventListener("tick", e -> {
            // New locate results rebuild the entries; otherwise the locate lines are refreshed
            // every 20 ticks.
            if (located != LocateResults.version()) {
                dirty = true;
            } else if (++ticks % 20 == 0) {
                // Only labels from the last fill are in this map, since refresh clears it before
                // each fill.
                locates.forEach((line, r) -> line.setText(LocateResults.hud(r, Minecraft.getInstance().player)));
            }
        });

        mui = new ModularUI(ui);
        mui.getTaffyTree().enableRounding();
        dirty = true;
    }

    static UI load() {
        var doc = XmlUtils.loadXml(XML);
        if (doc == null) Constants.LOGGER.error("Could not load {}, using an empty HUD", XML);
        var parsed = doc == null ? UI.of(new UIElement()) : UI.of(doc);

        // The vanilla sheet, the mod's layout and the theme come before the document's own sheets.
        var sheets = new ArrayList<Stylesheet>();
        sheets.add(StylesheetManager.INSTANCE.getStylesheetSafe(StylesheetManager.MC));
        sheets.add(StylesheetManager.INSTANCE.getStylesheetSafe(LAYOUT));
        sheets.add(StylesheetManager.INSTANCE.getStylesheetSafe(ClientSettings.themeSheet()));
        sheets.addAll(parsed.stylesheets);
        return UI.of(parsed.rootElement, sheets);
    }

    private void refresh() {
        dirty = false;
        located = LocateResults.version();
        // Takes a snapshot of the pins so a later change in the pin set is noticed by the
        // comparison in ui.
        shown = Set.copyOf(pins());
        var settings = ClientSettings.get().tracker();
        locates.clear();
        entries = fill(tracker, settings, pins(), locates);
        anchor(frame, settings.corner());
        place(frame, tracker, settings);
    }

    /**
     * Which corner the frame hugs: a class, never a position.
     */
    static void anchor(UIElement frame, String corner) {
        if (frame.hasClass("eq_corner_" + corner)) return;
        // Clears every other corner class first so the frame never carries two corners at once.
        frame.removeClasses(ClientSettings.CORNERS.stream().map(c -> "eq_corner_" + c).toArray(String[]::new));
        frame.addClass("eq_corner_" + corner);
    }

    /**
     * The tracker's position within the frame, corrected for the shift that scaling around
     * the anchor point causes.
     */
    static float[] origin(UIElement frame, UIElement tracker, ClientSettings.Tracker settings) {
        // Scaling about the pivot moves the top-left corner by anchor times size times (1 -
        // scale); at scale 50, anchor 1 and width 200 the origin shifts by 100.
        float deficit = 1 - settings.scale() / 100f;
        return new float[] {
            tracker.getPositionX() - frame.getPositionX() + settings.anchorX() * tracker.getSizeWidth() * deficit,
            tracker.getPositionY() - frame.getPositionY() + settings.anchorY() * tracker.getSizeHeight() * deficit,
        };
    }

    /**
     * Translates and scales the tracker from the player's offsets, kept inside the frame and,
     * at the preset position, clear of the hotbar and chat.
     *
     * @return the translation the tracker is drawn with.
     */
    static float[] place(UIElement frame, UIElement tracker, ClientSettings.Tracker settings) {
        float scale = settings.scale() / 100f;
        float[] origin = origin(frame, tracker, settings);
        float drawnWidth = tracker.getSizeWidth() * scale;
        // The room is the frame width less the drawn, scaled width, so the whole scaled tracker
        // stays inside the frame.
        float dx = clamp(settings.x(), origin[0], frame.getSizeWidth() - drawnWidth);

        // Hidden chat reserves no room.
        var options = Minecraft.getInstance().options;
        boolean offhandLeft = options.mainHand().get() == HumanoidArm.RIGHT;
        // The chat's right edge in pixels, including 12 scaled pixels past the chat's own width.
        float chatRight = (float) (ChatComponent.getWidth(options.chatWidth().get())
                + 12 * options.chatScale().get());
        float chatTop = options.chatVisibility().get() == ChatVisiblity.HIDDEN ? 0
                : (float) (CHAT_BOTTOM + ChatComponent.getHeight(options.chatHeightUnfocused().get()) * options.chatScale().get());

        // The lift is subtracted before clamping, so the clamp can still hold a raised tracker
        // inside the frame.
        float dy = clamp(settings.y() - lift(settings,
                origin[0], drawnWidth, frame.getSizeWidth(), offhandLeft, chatRight, chatTop),
                origin[1], frame.getSizeHeight() - tracker.getSizeHeight() * scale);
        Transform2D transform = new Transform2D()
                .translate(dx, dy)
                .scale(scale)
                .pivot(settings.anchorX(), settings.anchorY());
        // Only restyle when the transform actually changes.
        if (!transform.equals(tracker.getStyle().transform2D())) {
            tracker.style(s -> s.transform2D(transform));
        }
        return new float[] {dx, dy};
    }

    /**
     * Keeps an offset between the frame's edges, given the tracker's origin and the room left.
     */
    private static float clamp(float offset, float origin, float room) {
        // If the tracker is wider than the room, the upper bound falls to the lower one and the
        // offset is pinned at -origin, keeping Math.clamp's bounds in order.
        return Math.clamp(offset, -origin, Math.max(-origin, room - origin));
    }

    /**
     * How far a tracker at its preset bottom position is raised to clear the hotbar, the
     * offhand slot and the chat. Any other position is left where the player put it.
     */
    static float lift(ClientSettings.Tracker settings, float dx, float width,
            float screenWidth, boolean offhandLeft, float chatRight, float chatTop) {
        // Only the untouched offsets at a bottom corner count as the preset; any player offset
        // disables the lift.
        boolean preset = settings.x() == 0 && settings.y() == 0
                && settings.corner().startsWith("bottom_");
        if (!preset) return 0;
        // The hotbar is centred; the offhand slot sits on the side opposite the main hand.
        float hotbarLeft = (screenWidth - HOTBAR) / 2 - (offhandLeft ? OFFHAND : 0);
        float hotbarRight = (screenWidth + HOTBAR) / 2 + (offhandLeft ? 0 : OFFHAND);
        float hotbar = dx < hotbarRight && dx + width > hotbarLeft ? LIFT : 0;
        // The larger of the two lifts wins; chat only matters when the tracker starts left of the
        // chat's right edge.
        return Math.max(hotbar, dx < chatRight ? chatTop : 0);
    }

    /**
     * The distance to move {@code toasts} down so it clears the tracker.
     *
     * <p>Only while the two boxes overlap, and capped so the toasts stay on screen.
     */
    static float below(float[] t, float[] tr, float screenHeight) {
        // Boxes are left, top, right, bottom. An empty tracker box, with top not above bottom,
        // never overlaps.
        boolean overlap = tr[1] < tr[3] && t[0] < tr[2] && t[2] > tr[0] && t[1] < tr[3] && t[3] > tr[1];
        // Moves the toasts to the tracker's bottom plus the gap, but never past a LIFT-sized
        // margin above the screen bottom, and never upward.
        return overlap ? Math.max(0, Math.min(tr[3] + GAP - t[1], screenHeight - LIFT - t[3])) : 0;
    }

    /**
     * Moves the toast stack below the tracker where the two would overlap, and records both
     * boxes for {@link #boxes}.
     */
    private static void dodge(UIElement toasts, UIElement frame, UIElement tracker, ClientSettings.Tracker settings) {
        // Placement is redone every tick so the tracker follows frame and setting changes before
        // the boxes are measured.
        var at = place(frame, tracker, settings);
        // The tracker's drawn box, in frame coordinates.
        float[] origin = origin(frame, tracker, settings);
        float scale = settings.scale() / 100f;
        float tx = origin[0] + at[0], ty = origin[1] + at[1];
        trackerBox = new float[] {tx, ty, tx + tracker.getSizeWidth() * scale, ty + tracker.getSizeHeight() * scale};

        // The toast stack's box: the slot's height, the children's horizontal extent.
        float top = toasts.getPositionY() - frame.getPositionY();
        // Starts with an inverted horizontal extent so any child widens it; with no children left
        // stays above right and the overlap test fails.
        float[] t = new float[] {Float.MAX_VALUE, top, -Float.MAX_VALUE, top + toasts.getSizeHeight()};
        for (var child : toasts.getChildren()) {
            t[0] = Math.min(t[0], child.getPositionX() - frame.getPositionX());
            t[2] = Math.max(t[2], child.getPositionX() - frame.getPositionX() + child.getSizeWidth());
        }
        float offset = below(t, trackerBox, frame.getSizeHeight());
        toastBox = new float[] {t[0], t[1] + offset, t[2], t[3] + offset};
        var transform = new Transform2D().translate(0, offset);
        if (!transform.equals(toasts.getStyle().transform2D())) {
            toasts.style(s -> s.transform2D(transform));
        }
    }

    /** The number of entries the tracker showed on its last fill. */
    public static int entries() {
        return entries;
    }

    /** Whether the HUD UI is being drawn right now. */
    public static boolean drawing() {
        return drawing;
    }

    /** The tracker's and the toasts' boxes as of the last dodge. */
    public static float[][] boxes() {
        return new float[][] {trackerBox.clone(), toastBox.clone()};
    }

    private static boolean tracking() {
        return ClientSettings.get().tracker().enabled() && !ClientPins.all().isEmpty();
    }

    private static Set<String> pins() {
        // Pins stay stored while the tracker is off.
        return ClientSettings.get().tracker().enabled() ? ClientPins.all() : Set.of();
    }

}
