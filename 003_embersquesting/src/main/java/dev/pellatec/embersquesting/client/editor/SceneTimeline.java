/*
 * Edits the steps, keyframes and entities of one scene content object, with a step list, a field
 * form, a live preview and a key track. SceneSteps and SceneKeys wrap the JSON and are changed in
 * place by buttons, forms, gizmo drags and block painting. A "tick" listener compares serialized
 * JSON strings from tick to tick: when they change it revalidates and refreshes the list and gizmo
 * handles, and it rebuilds the preview only once the state has been unchanged for ten ticks. The
 * selection is either a step index or, when key is non-null, a keyframe reference. back() writes
 * steps, keys and changed entities into the content, and only when validation passes.
 */
package dev.pellatec.embersquesting.client.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Toggle;
import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import dev.pellatec.embersquesting.client.content.SceneCamera;
import dev.pellatec.embersquesting.client.content.SceneView;
import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.client.ui.Scrollers;
import dev.pellatec.embersquesting.quest.content.Contents;
import dev.pellatec.embersquesting.quest.content.SceneContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Full-screen timeline editor. Left column: step list. Centre: step fields. Right: a
 * live scene preview. Bottom: transport controls and the key timeline track.
 */
public final class SceneTimeline extends Layer {

    /**
     * Candidates for the playback mode selector; the empty string means the "mode" property is
     * removed, and any stored mode not in this list shows as the empty choice.
     */
    private static final List<String> MODES = List.of("", "loop", "once", "ping_pong");

    /**
     * The caller's object; back() writes steps, keys and entities into it, while rebuild() only
     * ever parses a deep copy.
     */
    private final JsonObject content;
    private final SceneSteps steps;
    private final SceneKeys keys;
    /**
     * Deep copy of the content's "entities" array, so gizmo moves stay local until back() compares
     * it with the content and writes it only if it differs.
     */
    private final JsonArray entities;

    private final SceneStage stage = new SceneStage();
    private final TimelineTrack track;
    private final UIElement list = new UIElement().addClass("eq_timeline_steps");
    private final UIElement fields = new UIElement().addClass("eq_timeline_fields");
    private final UIElement preview = new UIElement();
    private final UIElement brushBar = new UIElement().addClass("eq_timeline_brushes");
    private final Toggle paint = new Toggle();
    private final List<String> brushes = new ArrayList<>();
    private final Label paneTitle;
    private final Label time = new Label();
    private final Label error = new Label();
    private final Button play;
    private final Button follow;
    private final Button snap;
    private final Button done;

    @Nullable private SceneView view;
    @Nullable private SceneGizmos gizmos;
    @Nullable private SceneKeys.Ref key;
    @Nullable private String handle;
    /**
     * True while the preview camera follows the keyed camera; toggled by the follow button.
     */
    private boolean keyed = true;
    private int selected;
    /**
     * String snapshots for change detection: seen is the last step/entity state tick() observed,
     * shown is the state the preview was last built from, and seenKeys is the last keyframe JSON.
     */
    private String seen, shown, seenKeys;
    /**
     * Consecutive ticks with an unchanged state; reaching ten triggers a preview rebuild if the
     * state differs from shown.
     */
    private int idle;
    @Nullable private String brush;
    private boolean painting;
    /**
     * Snapshots taken at construction, compared by cancel and escape to decide whether there are
     * unsaved edits.
     */
    private final String initial, initialKeys;

    public SceneTimeline(JsonObject content) {
        super("eq_layer_full", Component.translatable("embersquesting.editor.timeline"));
        this.addClass("eq_layer_split");
        this.addClass("eq_timeline");
        this.content = content;
        this.steps = new SceneSteps(content);
        this.keys = new SceneKeys(content);
        var entitiesJson = content.get("entities");
        // A missing or non-array "entities" value starts as an empty array.
        this.entities = entitiesJson instanceof JsonArray array ? array.deepCopy() : new JsonArray();

        var stepView = Scrollers.contain(new ScrollerView());
        stepView.addClass("eq_timeline_step_view");
        stepView.addScrollViewChild(list);
        var bar = new UIElement().addClass("eq_timeline_bar");
        bar.addChildren(
                tool("+", "eq_timeline_add", "embersquesting.editor.timeline.add_step",
                        () -> select(steps.add(selected))),
                tool("-", "eq_timeline_remove", "embersquesting.editor.timeline.remove_step",
                        this::removeStep),
                arrow("eq_ic_up", "eq_timeline_up", "embersquesting.editor.move_up", () -> move(-1)),
                arrow("eq_ic_down", "eq_timeline_down", "embersquesting.editor.move_down", () -> move(1)));
        var left = new UIElement().addClass("eq_timeline_left");
        left.addChildren(stepView, bar);
        left.layout(l -> l.heightPercent(100));

        var form = Scrollers.contain(new ScrollerView());
        form.addClass("eq_desc_view");
        form.addClass("eq_timeline_form");
        form.layout(l -> l.flexGrow(1).flexShrink(1).minWidth(0).heightPercent(100));
        form.addScrollViewChild(fields);

        preview.addClass("eq_desc_view");
        preview.addClass("eq_timeline_preview");
        preview.layout(l -> l.flexGrow(1).flexShrink(1).minWidth(0).minHeight(0).widthPercent(100));
        // Brushes are the distinct primitive values of the "key" palette object, in entry order;
        // the first becomes the active brush, and with none the brush is null so left-click
        // painting does nothing.
        if (content.get("key") instanceof JsonObject palette) {
            palette.entrySet().forEach(e -> {
                if (e.getValue().isJsonPrimitive()
                        && !brushes.contains(e.getValue().getAsString()))
                    brushes.add(e.getValue().getAsString());
            });
        }
        brush = brushes.isEmpty() ? null : brushes.get(0);
        paint.setId("eq_timeline_paint");
        paint.layout(l -> l.width(52).flexShrink(0));
        paint.setText(Component.translatable("embersquesting.editor.timeline.paint"));
        paint.style(st -> st.tooltips(Component.translatable("embersquesting.editor.timeline.paint.tip")));
        paint.setOnToggleChanged(this::painting);
        var paintBar = new UIElement().addClass("eq_timeline_paint_bar");
        paintBar.addChildren(paint, brushBar);
        var right = new UIElement().addClass("eq_timeline_right");
        right.addChildren(paintBar, preview);
        var titles = new UIElement().addClass("eq_pane_titles");
        paneTitle = paneTitle("embersquesting.editor.timeline.pane.step", "");
        titles.addChildren(
                paneTitle("embersquesting.editor.timeline.pane.steps", "eq_timeline_left_title"),
                paneTitle,
                paneTitle("embersquesting.editor.pane.preview", ""));
        var split = new UIElement().addClass("eq_desc_split");
        split.addChildren(left, form, right);

        // The track reads the view through a supplier, so it keeps seeing the current view after
        // rebuild() replaces it.
        this.track = new TimelineTrack(keys, steps, () -> view);
        track.onSelect(this::picked);
        track.onAdd(this::addKey);

        play = tool(">", "eq_timeline_play", "embersquesting.editor.timeline.play",
                () -> withView(v -> v.playing(!v.playing())));
        follow = JsonForm.button("embersquesting.editor.timeline.camera_keyed", this::toggleFollow);
        follow.setId("eq_timeline_follow");
        snap = JsonForm.button("embersquesting.editor.timeline.snap_on", this::toggleSnap);
        snap.setId("eq_timeline_snap");
        var record = JsonForm.button("embersquesting.editor.timeline.record", this::record);
        record.setId("eq_timeline_record");
        var caption = JsonForm.button("embersquesting.editor.timeline.add_caption",
                () -> addKey("caption", now()));
        caption.setId("eq_timeline_add_caption");
        var puppet = JsonForm.button("embersquesting.editor.timeline.add_puppet",
                () -> addKey("puppet", now()));
        puppet.setId("eq_timeline_add_puppet");
        time.addClass("eq_timeline_time");
        var transport = new UIElement().addClass("eq_timeline_transport");
        transport.addChildren(
                tool("|<", "eq_timeline_restart", "embersquesting.editor.timeline.restart",
                        () -> withView(v -> v.seekTime(0))),
                tool("<", "eq_timeline_prev", "embersquesting.editor.timeline.prev_key",
                        () -> jumpKey(-1)),
                play,
                tool(">|", "eq_timeline_next", "embersquesting.editor.timeline.next_key",
                        () -> jumpKey(1)),
                time,
                mode(),
                duration(),
                record,
                follow,
                snap,
                caption,
                puppet);
        var dock = new UIElement().addClass("eq_timeline_dock");
        dock.addChildren(transport, track);

        body.addChildren(titles, split, dock);
        error.addClass("eq_form_error");
        error.layout(l -> l.flexGrow(1).flexBasis(0));
        error.textStyle(st -> st.textWrap(TextWrap.HIDE));
        // Snapshots are taken before any edit; validate() below needs done to exist because it
        // sets done's active state.
        this.initial = state();
        this.initialKeys = keys.json().toString();
        done = primary("embersquesting.editor.done", this::back);
        done.setId("eq_timeline_done");
        // Cancel is given a predicate that reports unsaved changes when the step/entity state or
        // the key JSON differs from its snapshot.
        var cancel = cancel(() -> !state().equals(initial)
                || !keys.json().toString().equals(initialKeys));
        cancel.setId("eq_timeline_cancel");
        footer.addChildren(error, cancel, done);
        // Stage clicks only edit blocks while paint mode is on.
        stage.onClick(b -> { if (painting) paint(b); });
        // Starting all snapshots equal means the first tick does not rebuild; the initial preview
        // is built explicitly by rebuild() below.
        seen = shown = initial;
        seenKeys = initialKeys;
        validate();
        refreshList();
        refreshFields();
        rebuild();
        this.addEventListener("tick", e -> tick());
    }

    public SceneSteps steps() { return steps; }

    public SceneKeys keys() { return keys; }

    public int selected() { return selected; }

    public void select(int index) {
        // Clamps into the valid range, e.g. with 3 steps index 5 becomes 2 and -1 becomes 0; with
        // no steps it is 0. Selecting a step drops any key selection and gizmo handle, and while
        // painting the playhead is pulled into the step's time range.
        selected = Math.clamp(index, 0, Math.max(0, steps.size() - 1));
        key = null;
        selectHandle(null);
        track.selected(steps.size() == 0 ? null : new SceneKeys.Ref("step", selected));
        refreshList();
        refreshFields();
        follow();
        if (painting) jump(now());
    }

    @Override
    public void escape() {
        // While painting, Escape only turns paint mode off, through the toggle's change callback,
        // instead of closing the layer.
        if (painting) { paint.setOn(false); return; }
        escape(() -> !state().equals(initial) || !keys.json().toString().equals(initialKeys));
    }

    @Override
    public void back() {
        // Revalidates first; if either steps or keys fail to parse, the error is flashed and the
        // layer stays open.
        validate();
        if (!done.isActive()) { flash(error); return; }
        steps.write(content);
        keys.write(content);
        // Entities are written only when they differ, so an absent "entities" key and an empty
        // copy compare equal and the key stays absent.
        var current = content.get("entities") instanceof JsonArray array ? array : new JsonArray();
        if (!entities.equals(current)) content.add("entities", entities);
        pop();
    }

    private static Button tool(String glyph, String id, String tip, Runnable action) {
        var button = JsonForm.glyph(glyph, tip, action);
        button.setId(id);
        return button;
    }

    private static Button arrow(String icon, String id, String tip, Runnable action) {
        var button = JsonForm.icon(icon, tip, action);
        button.setId(id);
        return button;
    }

    private static Label paneTitle(String key, String cls) {
        var label = new Label();
        label.setText(Component.translatable(key));
        label.addClass("eq_pane_title");
        if (!cls.isEmpty()) label.addClass(cls);
        return label;
    }

    private Selector<String> mode() {
        var selector = new Selector<String>();
        selector.setId("eq_timeline_mode");
        selector.setCandidates(MODES);
        selector.setCandidateUIProvider(UIElementProvider.text(v -> Component.translatable(
                "embersquesting.editor.timeline.mode." + (v == null || v.isEmpty() ? "default" : v))));
        // A missing or non-primitive "mode" reads as the empty choice.
        var current = keys.root().get("mode") instanceof JsonElement e && e.isJsonPrimitive()
                ? e.getAsString() : "";
        selector.setSelected(MODES.contains(current) ? current : "");
        selector.setOnValueChanged(v -> {
            if (v == null || v.isEmpty()) keys.root().remove("mode");
            else keys.root().addProperty("mode", v);
        });
        return selector;
    }

    private TextField duration() {
        var current = keys.root().get("duration") instanceof JsonElement e && e.isJsonPrimitive()
                ? e.getAsString() : "";
        // The pattern limits input to at most five digits, so parseInt cannot overflow; empty text
        // removes "duration", and values above 72000 are stored as 72000 (e.g. "99999" stores
        // 72000) while the field text stays as typed.
        var input = JsonForm.text(current, "\\d{0,5}");
        input.setId("eq_timeline_duration");
        input.addClass("eq_num");
        input.textFieldStyle(st -> st.placeholder(Component.translatable("embersquesting.editor.timeline.auto")));
        input.setTextResponder(s -> {
            if (s.isEmpty()) keys.root().remove("duration");
            else keys.root().addProperty("duration", Math.min(Integer.parseInt(s), 72000));
        });
        return input;
    }

    private void withView(Consumer<SceneView> action) {
        if (view != null) action.accept(view);
    }

    private int now() {
        // Without a built preview the current time reads as tick 0.
        return view == null ? 0 : view.time();
    }

    private void removeStep() {
        // Reselecting the same index reclamps it, e.g. removing the last of 3 steps at index 2
        // leaves selection on index 1.
        if (steps.size() > 0) { steps.remove(selected); select(selected); }
    }

    private void move(int by) {
        // steps.move returns the step's new index, which becomes the selection.
        if (steps.size() > 0) select(steps.move(selected, by));
    }

    private void toggleFollow() {
        keyed = !keyed;
        follow.setText(Component.translatable(
                keyed ? "embersquesting.editor.timeline.camera_keyed"
                        : "embersquesting.editor.timeline.camera_free"));
        follow();
    }

    private void toggleSnap() {
        track.snap(!track.snap());
        snap.setText(Component.translatable(track.snap()
                ? "embersquesting.editor.timeline.snap_on"
                : "embersquesting.editor.timeline.snap_off"));
    }

    private void follow() {
        // Following is suspended while a camera handle is being dragged, so the keyed camera does
        // not override the drag; tick() calls this every tick to resume afterwards.
        boolean moving = handle != null && handle.startsWith("camera:")
                && stage.getTransformGizmo().isDragging();
        withView(v -> v.followCamera(keyed && !moving));
    }

    private void record() {
        // Records a camera key at the playhead from the preview's authored pose and selects it by
        // the index keys.record returns.
        if (view != null) selectKey(new SceneKeys.Ref("camera",
                keys.record(view.time(), view.authoredPose())));
    }

    /**
     * Does nothing without a preview, since every default payload samples it. Camera keys go
     * through record; other lanes get a default body, and any unmatched lane such as "caption"
     * gets empty text.
     */
    private void addKey(String lane, int t) {
        if (view == null) return;
        if (lane.equals("camera")) {
            selectKey(new SceneKeys.Ref(lane, keys.record(t, view.authoredPose())));
            return;
        }
        var obj = new JsonObject();
        switch (lane) {
            // Puppet keys start at the puppet's sampled position at t, or at the camera centre if
            // none is sampled.
            case "puppet" -> obj.add("pos",
                    SceneKeys.vec(view.sampledPuppet(t).orElse(view.authoredPose().center())));
            case "action" -> obj.addProperty("action", "swing");
            case "layer" -> obj.addProperty("y", 0);
            // Block keys start at the block containing the camera centre, taken as its lower
            // corner.
            case "block" -> obj.add("pos", SceneKeys.vec(Vec3.atLowerCornerOf(BlockPos.containing(view.authoredPose().center()))));
            default -> obj.addProperty("text", "");
        }
        selectKey(new SceneKeys.Ref(lane, keys.add(lane, t, obj)));
    }

    /**
     * Gathers every key tick of every lane plus the start of each step index 0..size, so the end
     * of the last step is included, then seeks to the nearest tick strictly before or after the
     * playhead. Example: at 30 with ticks {0, 20, 40}, dir -1 seeks 20 and dir 1 seeks 40; with no
     * candidate nothing moves.
     */
    private void jumpKey(int dir) {
        if (view == null) return;
        int at = view.time();
        var ticks = IntStream.concat(SceneKeys.LANES.stream()
                .flatMap(lane -> keys.keys(lane).stream()).mapToInt(SceneKeys::t),
                IntStream.rangeClosed(0, steps.size()).map(steps::stepStart));
        (dir < 0 ? ticks.filter(t -> t < at).max() : ticks.filter(t -> t > at).min())
                .ifPresent(view::seekTime);
    }

    /**
     * Handles track picks: null clears the key selection, "step" refs select that step, and
     * anything else selects a keyframe.
     */
    private void picked(@Nullable SceneKeys.Ref ref) {
        if (ref == null) {
            key = null;
            selectHandle(null);
            refreshFields();
            follow();
        } else if (ref.lane().equals("step"))
            select(ref.index());
        else selectKey(ref);
    }

    private void selectKey(SceneKeys.Ref ref) {
        key = ref;
        track.selected(ref);
        // A gizmo handle is selected only if the key's id resolves back to a ref, that is, when
        // the key has a handle in the scene.
        selectHandle(SceneKeys.ref(SceneKeys.id(ref)) != null ? SceneKeys.id(ref) : null);
        refreshFields();
        follow();
    }

    private void selectHandle(@Nullable String id) {
        handle = id;
        if (gizmos != null) gizmos.select(id);
    }

    /**
     * A gizmo id maps either to a keyframe or to a step; select() clears the handle, so for steps
     * it is set again afterwards.
     */
    private void gizmoPicked(String id) {
        handle = id;
        var ref = SceneKeys.ref(id);
        if (ref != null) selectKey(ref);
        else if (SceneKeys.step(id) >= 0) {
            select(SceneKeys.step(id));
            selectHandle(id);
        }
    }

    /**
     * Re-running select clears any key selection, which paint() requires, and moves the playhead
     * into the step; gizmos are paused so clicks reach the stage.
     */
    private void painting(boolean on) {
        painting = on;
        if (on) select(selected);
        if (gizmos != null) gizmos.paused(on);
        refreshBrushes();
    }

    /**
     * Needs a hovered face, no key selected and at least one step. Button 1 erases the hovered
     * block; any other button places the active brush in the cell across the hovered face.
     */
    private void paint(int button) {
        var face = stage.scene.getLastHoverPosFace();
        if (face == null || key != null || steps.size() == 0) return;
        if (button == 1) steps.erase(selected, face.pos());
        else if (brush != null) steps.place(selected, face.pos().relative(face.facing()), brush);
        else return;
        // The time is kept before rebuilding; shown is updated first so tick() does not rebuild
        // the same state again.
        int at = now();
        shown = state();
        rebuild();
        refreshFields();
        jump(at);
    }

    /**
     * The step's range starts at its start tick but never before tick 1 and ends before the next
     * step's start. Example: start 0, next 40, at 50 seeks to 1; at 10 stays.
     */
    private void jump(int at) {
        int start = Math.max(1, steps.stepStart(selected));
        if (at < start || at >= steps.stepStart(selected + 1))
            withView(v -> v.seekTime(start));
    }

    /**
     * The whole bar is rebuilt on every change and left empty unless painting; each chip sets the
     * active brush, and "+" opens a block picker whose choice is added once and made active.
     */
    private void refreshBrushes() {
        brushBar.clearAllChildren();
        if (!painting) return;
        for (int i = 0; i < brushes.size(); i++) {
            var spec = brushes.get(i);
            var chip = new UIElement().addClass("eq_picker_row");
            chip.setId("eq_timeline_brush_" + i);
            chip.layout(l -> l.width(22).flexShrink(0));
            if (spec.equals(brush)) chip.addClass("eq_selected");
            var icon = new UIElement().addClass("eq_ref_icon");
            icon.style(st -> st.overlay(Refs.texture(RefField.Kind.BLOCK, spec)));
            chip.style(st -> st.tooltips(Refs.name(RefField.Kind.BLOCK, spec),
                    Component.literal(spec).withStyle(ChatFormatting.GRAY)));
            chip.addChild(icon);
            chip.addEventListener("mouseClick", e -> {
                brush = spec;
                refreshBrushes();
            });
            brushBar.addChild(chip);
        }
        brushBar.addChild(tool("+", "eq_timeline_paint_add", "embersquesting.editor.timeline.paint_add",
                () -> QuestScreen.layers().push(new BlockPicker(true, true, "", chosen -> {
                    if (!brushes.contains(chosen)) brushes.add(chosen);
                    brush = chosen;
                    refreshBrushes();
                }))));
    }

    /**
     * Step JSON and entities concatenated into one string, used only for change detection against
     * seen, shown and initial.
     */
    private String state() {
        return steps.json().toString() + entities;
    }

    /**
     * Keys are handled first: when their JSON changed, the selected key is moved to its own time
     * and the selection follows the returned index, after which the JSON is re-read since the move
     * may have changed it.
     */
    private void tick() {
        var anim = keys.json().toString();
        if (!anim.equals(seenKeys)) {
            if (key != null && SceneKeys.LANES.contains(key.lane())
                    && key.index() < keys.keys(key.lane()).size()) {
                int index = keys.move(key.lane(), key.index(),
                        SceneKeys.t(keys.keys(key.lane()).get(key.index())));
                if (index != key.index()) { key = new SceneKeys.Ref(key.lane(), index); track.selected(key); }
                anim = keys.json().toString();
            }
            seenKeys = anim;
            validate();
            // The preview animation is cleared when the keys fail to parse or parse to an empty
            // animation.
            if (view != null) view.animation(keys.parse().result().filter(a -> !a.empty()).orElse(null), track.dragging());
            handles();
        }
        // The preview settles every tick except while a track drag is in progress.
        if (view != null && !track.dragging()) view.settle();
        var now = state();
        // A changed state resets the idle counter and refreshes cheap views only; the preview is
        // rebuilt once the state has held for ten ticks, so continuous typing never triggers a
        // rebuild.
        if (!now.equals(seen)) {
            seen = now; idle = 0; validate(); refreshList(); handles();
        } else if (!now.equals(shown) && ++idle >= 10) {
            shown = now;
            rebuild();
        }
        follow();
        if (view != null) {
            int end = track.end();
            time.setText(Component.translatable("embersquesting.content.timeline.time",
                    seconds(view.time()), seconds(end)));
            play.setText(view.playing() ? "||" : ">", false);
        }
    }

    /**
     * Ticks shown as seconds at 20 per second with one decimal in the root locale, e.g. 30 becomes
     * "1.5".
     */
    private static String seconds(int ticks) {
        return String.format(Locale.ROOT, "%.1f", ticks / 20f);
    }

    private void handles() {
        if (gizmos != null) gizmos.handles(keys.handles(steps.array(), entities));
    }

    /**
     * Done is enabled only when both steps and keys parse. The camera conflict, camera keys
     * together with a step that has its own camera, is only a message and does not disable done.
     * Messages rank step errors, then key errors, then the conflict.
     */
    private void validate() {
        var result = steps.parse();
        var anim = keys.parse();
        boolean ok = result.isSuccess() && anim.isSuccess();
        done.setActive(ok);
        boolean conflict = !keys.keys("camera").isEmpty()
                && steps.array().asList().stream().anyMatch(s -> s instanceof JsonObject o && o.has("camera"));
        var text = !result.isSuccess()
                ? Component.literal(result.error().map(DataResult.Error::message).orElse(""))
                : !anim.isSuccess()
                ? Component.literal(anim.error().map(DataResult.Error::message).orElse(""))
                : conflict
                ? Component.translatable("embersquesting.editor.timeline.camera_conflict")
                : Component.empty();
        Description.fit(error, text, error);
    }

    private void refreshList() {
        list.clearAllChildren();
        for (int i = 0; i < steps.size(); i++) {
            final int index = i;
            var step = steps.get(i);
            // Rows show 20 ticks when "ticks" is absent or not a number.
            int ticks = step.get("ticks") instanceof JsonElement e
                    && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()
                    ? e.getAsInt() : 20;
            var text = Component.translatable("embersquesting.editor.timeline.step",
                    i + 1, ticks, SceneSteps.excerpt(step, 14));
            // The step is highlighted only while no key is selected.
            boolean on = key == null && i == selected;
            var row = new Button();
            row.setText(on ? Component.literal("> ").append(text) : text);
            row.setId("eq_timeline_step_" + i);
            row.addClass("eq_timeline_step");
            if (on) row.addClass("eq_selected");
            // Clicking a row also seeks the preview to that step's start.
            row.setOnClick(click -> {
                select(index);
                withView(v -> v.seekTime(steps.stepStart(index)));
            });
            list.addChild(row);
        }

        if (steps.size() == 0) {
            var empty = new Label();
            empty.addClass("eq_hint");
            empty.textStyle(st -> st.textWrap(TextWrap.WRAP).adaptiveHeight(true));
            empty.setText(Component.translatable("embersquesting.editor.timeline.empty"));
            list.addChild(empty);
        }
    }

    private void refreshFields() {
        fields.clearAllChildren();
        // A key that no longer exists, for example after removal, is dropped and the step form is
        // shown instead.
        if (key != null && key.index() < keys.keys(key.lane()).size()) {
            paneTitle.setText(Component.translatable("embersquesting.editor.timeline.pane.key"));
            keyFields(key, keys.keys(key.lane()).get(key.index())); return;
        }
        key = null;
        paneTitle.setText(Component.translatable("embersquesting.editor.timeline.pane.step"));
        if (steps.size() == 0) return;
        var step = steps.get(selected);
        fields.addChild(form(step, EditorSchema.SCENE_STEP));
        var add = new UIElement().addClass("eq_timeline_actions_add");
        for (var kind : SceneSteps.ACTIONS) {
            var button = JsonForm.button("embersquesting.editor.timeline.action." + kind, () -> {
                steps.addAction(selected, kind);
                refreshFields();
            });
            button.setId("eq_timeline_add_" + kind);
            // The camera action can only be added when the step has no camera yet.
            button.setActive(!kind.equals("camera") || !step.has("camera"));
            add.addChild(button);
        }
        fields.addChildren(section(Component.translatable("embersquesting.editor.timeline.add_action")), add);
        for (var kind : SceneSteps.ACTIONS) {
            var rows = steps.actions(selected, kind);
            if (rows.isEmpty()) continue;
            fields.addChild(section(Component.translatable("embersquesting.editor.timeline.action." + kind)));
            for (int i = 0; i < rows.size(); i++) {
                int row = i;
                var entry = new UIElement().addClass("eq_form_entry");
                entry.addClass("eq_timeline_action");
                entry.addClass("eq_timeline_action_" + kind);
                // Object rows get a schema form, array rows a position editor, and any other value
                // a read-only JSON label.
                var editor = rows.get(i) instanceof JsonObject obj
                        ? form(obj, EditorSchema.SCENE_ACTIONS.get(kind))
                        : rows.get(i) instanceof JsonArray pos ? removal(pos) : raw(rows.get(i));
                // The captured row index stays valid because each removal rebuilds the form and
                // renumbers rows.
                var remove = JsonForm.glyph("x", "embersquesting.editor.remove_entry", () -> {
                    steps.removeAction(selected, kind, row);
                    refreshFields();
                });
                remove.setId("eq_timeline_remove_" + kind + "_" + i);
                entry.addChildren(editor, remove);
                fields.addChild(entry);
                if (kind.equals("camera") && rows.get(i) instanceof JsonObject camera) {
                    var capture = JsonForm.button("embersquesting.editor.timeline.capture", () -> capture(camera));
                    capture.setId("eq_timeline_capture");
                    fields.addChild(capture);
                }
            }
        }
    }

    private void keyFields(SceneKeys.Ref ref, JsonObject obj) {
        fields.addChild(section(Component.translatable("embersquesting.editor.timeline.lane."
                + switch (ref.lane()) {
                    case "action" -> "actions";
                    case "layer", "block" -> "reveal";
                    case "caption" -> "captions";
                    default -> ref.lane();
                })));
        fields.addChild(form(obj, EditorSchema.SCENE_KEYS.get(ref.lane())));
        if (ref.lane().equals("camera") || ref.lane().equals("puppet")) {
            fields.addChild(JsonForm.row(Component.translatable("embersquesting.editor.timeline.field.ease"),
                    new EaseField(obj, "ease")));
            var locate = JsonForm.button("embersquesting.editor.timeline.move_in_scene",
                    () -> selectHandle(SceneKeys.id(ref)));
            locate.setId("eq_timeline_move_in_scene");
            fields.addChild(locate);
        }
        if (ref.lane().equals("layer") || ref.lane().equals("block")) {
            var reveal = keys.reveal();
            fields.addChild(section(Component.translatable("embersquesting.editor.timeline.reveal")));
            fields.addChild(form(reveal, EditorSchema.SCENE_KEYS.get("reveal")));
            fields.addChild(JsonForm.row(Component.translatable("embersquesting.editor.timeline.field.ease"),
                    new EaseField(reveal, "ease")));
            // A stagger object is added to reveal when missing, so its form has an object to write
            // into.
            var stagger = reveal.get("stagger") instanceof JsonObject o ? o : new JsonObject();
            reveal.add("stagger", stagger);
            fields.addChild(section(Component.translatable("embersquesting.editor.timeline.stagger")));
            fields.addChild(form(stagger, EditorSchema.SCENE_KEYS.get("stagger")));
        }
        var remove = JsonForm.button("embersquesting.editor.timeline.remove_key", () -> {
            keys.remove(ref.lane(), ref.index());
            // Clearing the selection returns the form to the current step.
            picked(null);
        });
        remove.setId("eq_timeline_remove_key");
        fields.addChild(remove);
    }

    /**
     * Parses a copy of the content with the current steps, entities (only when non-empty) and
     * keys. If it does not decode as SceneContent, the old preview stays. Otherwise playhead,
     * layer and camera pose carry over from the old view.
     */
    private void rebuild() {
        var json = content.deepCopy();
        json.add("steps", steps.json());
        if (!entities.isEmpty()) json.add("entities", entities.deepCopy());
        keys.write(json);
        if (Contents.CODEC.parse(JsonOps.INSTANCE, json).result().orElse(null)
                instanceof SceneContent content) {
            var old = view == null ? null : view.scene();
            int at = view == null ? 0 : view.time();
            int layer = view == null ? 0 : view.layer();
            boolean layered = view != null && view.layered();
            var pose = old == null ? null : new SceneCamera.Pose(old.getRotationYaw(),
                    old.getRotationPitch(), old.getZoom(), new Vec3(old.getCenter()));
            preview.clearAllChildren();
            var next = SceneView.editing(content, stage);
            next.layout(l -> l.widthPercent(100).heightPercent(100));
            view = next;
            gizmos = new SceneGizmos(stage, next);
            gizmos.paused(painting);
            gizmos.onPick(this::gizmoPicked);
            // Drags update the JSON on every move; the drop also rebuilds the form so fields show
            // the final values.
            gizmos.onMove((id, to) -> keys.moveHandle(id, to, steps.array(), entities));
            gizmos.onDrop((id, to) -> {
                keys.moveHandle(id, to, steps.array(), entities);
                refreshFields();
            });
            preview.addChild(next);
            next.seekTime(at);
            // Layer 0 stays 0; other layers are capped at the new view's layer count.
            if (layered && next.layered())
                next.layer(layer == 0 ? 0 : Math.min(layer, next.layers()));
            follow();
            if (pose != null) {
                var scene = next.scene();
                scene.setZoom(pose.zoom());
                scene.setCenter(pose.center().toVector3f());
                scene.setCameraYawAndPitch(pose.yaw(), pose.pitch());
            }
            handles();
            if (handle != null) gizmos.select(handle);
        }
    }

    /**
     * Copies the preview's authored camera pose into the step's camera action.
     */
    private void capture(JsonObject camera) {
        if (view == null) return;
        var pose = view.authoredPose();
        camera.addProperty("yaw", pose.yaw());
        camera.addProperty("pitch", pose.pitch());
        camera.addProperty("zoom", pose.zoom());
        camera.add("center", SceneKeys.vec(pose.center()));
        refreshFields();

    }

    /**
     * One labelled input per schema field, the label key built from the field key.
     */
    private static UIElement form(JsonObject obj, List<EditorSchema.Field> fields) {
        var form = new UIElement().addClass("eq_form");
        for (var field : fields)
            form.addChild(JsonForm.row(Component.translatable("embersquesting.editor.timeline.field." + field.key()),
                    JsonForm.input(obj, field)));
        return form;
    }

    private static UIElement raw(JsonElement json) {
        var label = new Label();
        label.setText(Component.literal(json.toString()));
        return label;
    }

    /**
     * Shows x y z only when the array holds exactly three numbers. The pattern allows up to three
     * signed integers, and the array is rewritten in place only when the text parses as a
     * position, so partial input leaves it unchanged.
     */
    private static UIElement removal(JsonArray pos) {
        boolean numbers = pos.size() == 3 && pos.asList().stream().allMatch(e -> e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber());
        var value = numbers ? pos.get(0).getAsInt() + " " + pos.get(1).getAsInt() + " " + pos.get(2).getAsInt() : "";
        var input = JsonForm.text(value, "-?\\d{0,8}( -?\\d{0,8}){0,2}");
        input.setTextResponder(s -> {
            var xyz = JsonForm.pos(s);
            if (xyz != null) { pos.asList().clear(); pos.addAll(xyz); }
        });
        var form = new UIElement().addClass("eq_form");
        form.addChild(JsonForm.row(Component.translatable("embersquesting.editor.timeline.field.pos"), input));
        return form;
    }

    /**
     * Heading label placed between groups in the field form.
     */
    private static Label section(Component text) {
        var label = new Label();
        label.setText(text);
        label.addClass("eq_section_title");
        return label;
    }
}
