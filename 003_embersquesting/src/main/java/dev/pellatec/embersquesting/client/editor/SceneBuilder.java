/*
 * Edits a scene content JSON object as a voxel grid plus an entity list inside a two-pane layer.
 * The constructor unpacks the document's key, optional, layers and entities into mutable maps and
 * lists. Every edit then goes through rebuild, which records an undo snapshot and re-renders the
 * preview from a copy of the document with the edited data spliced in. Preview clicks reach paint
 * through the shared stage, and wand captures from the live world replace the grid wholesale. Only
 * back writes the edited state into the document and runs onDone; state, compared with the string
 * taken at construction, decides whether cancel and escape see unsaved changes.
 */
package dev.pellatec.embersquesting.client.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.lowdragmc.lowdraglib2.client.scene.WorldSceneRenderer;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Toggle;
import com.lowdragmc.lowdraglib2.gui.ui.event.HoverTooltips;
import com.lowdragmc.lowdraglib2.utils.data.BlockPosFace;
import com.mojang.serialization.JsonOps;

import dev.pellatec.embersquesting.client.SceneGrab;
import dev.pellatec.embersquesting.client.content.SceneCamera;
import dev.pellatec.embersquesting.client.content.SceneView;
import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.client.ui.Scrollers;
import dev.pellatec.embersquesting.quest.content.Contents;
import dev.pellatec.embersquesting.quest.content.EntityContent;
import dev.pellatec.embersquesting.quest.content.SceneContent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Grid editor for scene content. Left: palette, entity list and capture controls. Right: the
 * rendered preview, where clicks paint blocks or place entities.
 */
public final class SceneBuilder extends Layer {

    /**
     * Written into the preview document only while the isometric toggle is on, together with ortho
     * and a zoom of 0.
     */
    private static final float ISO_YAW = -135F, ISO_PITCH = 30F;

    /**
     * Cap on stored snapshots: record drops the oldest entry once the list exceeds 50, so at most
     * 49 undos are available from the newest state.
     */
    private static final int HISTORY = 50;

    private final JsonObject content;
    private final Runnable onDone;
    /**
     * Glyph to block reference. Insertion order sets the palette row order and picks the default
     * brush, which is always the first key.
     */
    private final Map<String, String> key = new LinkedHashMap<>();
    /**
     * Grid position to glyph. Cells painted in the preview stay within 0..31 on each axis; loaded
     * and captured cells come straight from SceneGrid.cells.
     */
    private final Map<BlockPos, String> cells = new LinkedHashMap<>();
    /**
     * The constructor admits only glyphs present in key, but removing a key in the palette can
     * leave stale marks here; optionalJson filters them out on output.
     */
    private final Set<String> optional = new LinkedHashSet<>();
    /**
     * Compared by identity (==) for arming, moving and removing, so two entities with equal JSON
     * remain separate entries.
     */
    private final List<JsonObject> entities = new ArrayList<>();
    /**
     * Shared by every SceneView built in rebuild; its scene supplies the hovered face that paint
     * and place act on.
     */
    private final SceneStage stage = new SceneStage();

    private final UIElement palette = new UIElement().addClass("eq_scene_palette");
    private final UIElement mobs = new UIElement().addClass("eq_scene_entities");
    private final UIElement preview = new UIElement();
    private final Label[] corners = {new Label(), new Label()};
    private final Label size = new Label();
    private final Label status = new Label();
    /**
     * The state() string at construction, the baseline for the unsaved-change test.
     */
    private final String initial;
    /**
     * Serialized snapshots from snapshot(); step indexes the one currently applied, and entries
     * after it are the redo branch.
     */
    private final List<String> history = new ArrayList<>();
    /**
     * Replaced on each successful rebuild; when parsing the preview document fails, the previous
     * view stays.
     */
    @Nullable private SceneView view;
    /**
     * Glyph painted by a left click; null only when key is empty.
     */
    @Nullable private String brush;
    /** Entity placed by the next click in the preview. */
    @Nullable private JsonObject placing;
    private boolean withEntities = true;
    private boolean captured; // the grid came from a live capture: saving drops the structure reference
    /**
     * Set by the optional-mode toggle; while on, a left click toggles a cell's optional mark
     * instead of painting.
     */
    private boolean marking;
    private boolean iso; // preview through the fixed isometric camera
    private int step; // snapshot currently applied to the document
    /**
     * Last value of the box's text plus its fits(32) result, so the size label is reset only when
     * either changes.
     */
    private String seen = "";

    public SceneBuilder(JsonObject content, Runnable onDone) {
        super("eq_layer_full", Component.translatable("embersquesting.editor.builder"));
        addClass("eq_layer_split");
        addClass("eq_scene_builder");
        this.content = content;
        this.onDone = onDone;

        // Only primitive values are kept; nested objects or arrays under key are dropped.
        if (content.get("key") instanceof JsonObject key) {
            key.entrySet().forEach(e -> {
                if (e.getValue().isJsonPrimitive()) this.key.put(e.getKey(), e.getValue().getAsString());
            });
        }
        // Key has to be filled first because each optional glyph is accepted only if key already
        // contains it.
        if (content.get("optional") instanceof JsonArray optional) {
            optional.forEach(e -> {
                if (e.isJsonPrimitive() && this.key.containsKey(e.getAsString()))
                    this.optional.add(e.getAsString());
            });
        }
        // Malformed layers degrade rather than fail: see the static layers helper below.
        cells.putAll(SceneGrid.cells(layers(content.get("layers"))));
        if (content.get("entities") instanceof JsonArray list)
            list.forEach(e -> {
                // Deep copies keep the document's own entity objects untouched until back writes
                // the whole array.
                if (e instanceof JsonObject mob) entities.add(mob.deepCopy());
            });
        brush = key.keySet().stream().findFirst().orElse(null);
        // Both the baseline and history[0] are taken before any UI exists, so step 0 is the loaded
        // state.
        initial = state();
        history.add(snapshot());

        // Left rail: a scrollable column so the counts and entity list can grow freely.
        var left = new UIElement().addClass("eq_timeline_left");
        left.layout(l -> l.heightPercent(100F).width(200));
        var scroll = Scrollers.contain(new ScrollerView());
        scroll.layout(l -> l.widthPercent(100F).flexGrow(1).flexShrink(1).minHeight(0));
        var column = new UIElement();
        column.layout(l -> l.widthPercent(100F).gapAll(4));
        scroll.addScrollViewChild(column);
        left.addChild(scroll);
        palette.layout(l -> l.widthPercent(100F).gapAll(2));
        var add = JsonForm.button("embersquesting.editor.builder.add",
                () -> QuestScreen.layers().push(new BlockPicker(true, true, "", this::added)));
        add.setId("eq_scene_add_block");
        add.layout(l -> l.widthPercent(100F).height(16));
        var mark = new Toggle();
        mark.setId("eq_scene_mark_optional");
        mark.setText(Component.translatable("embersquesting.editor.builder.optional_mode"));
        mark.style(s -> s.tooltips(Component.translatable("embersquesting.editor.builder.optional_mode.tip")));
        mark.setOnToggleChanged(on -> this.marking = on);
        Button reset = JsonForm.button("embersquesting.editor.builder.reset_camera", () -> {
            if (view != null) view.resetCamera();
        });
        reset.setId("eq_scene_reset_camera");
        reset.layout(l -> l.flexGrow(1).flexBasis(0).height(16));
        // Camera controls share one row.
        Toggle isometric = new Toggle();
        isometric.setId("eq_scene_isometric");
        isometric.layout(l -> l.flexGrow(1).flexBasis(0));
        isometric.setText(Component.translatable("embersquesting.editor.builder.isometric"));
        isometric.style(s -> s.tooltips(
                Component.translatable("embersquesting.editor.builder.isometric.tip")));
        // rebuild(false) resets the camera and does not reapply the visible layer, so the layer is
        // read first and restored afterwards when it was above 0.
        isometric.setOnToggleChanged(on -> {
            this.iso = on;
            int layer = view == null ? 0 : view.layer();
            rebuild(false, null);
            if (view != null && layer > 0) view.layer(layer);
        });
        var camera = new UIElement().addClass("eq_form_row");
        camera.addChildren(reset, isometric);
        mobs.layout(l -> l.widthPercent(100F).gapAll(2));
        // The entity picker fires two callbacks. The id callback builds a fresh entity and arms
        // it. The data callback writes non-empty nbt onto whatever is armed at that moment, so the
        // nbt lands on the new entity only if the id callback has already run.
        Button addEntity = JsonForm.button("embersquesting.editor.builder.add_entity", () -> QuestScreen.layers()
                .push(new RefPicker(RefField.Kind.ENTITY, "", id -> {
                    var placed = new JsonObject();
                    placed.addProperty("entity", id);
                    arm(placed);
                }).withData(nbt -> {
                    if (placing != null && !nbt.isEmpty()) placing.addProperty("nbt", nbt);
                })));
        addEntity.setId("eq_scene_add_entity");
        addEntity.layout(l -> l.widthPercent(100F).height(16));
        column.addChildren(section("embersquesting.editor.builder.palette"),
                palette, add, mark,
                hint(Component.translatable("embersquesting.editor.builder.paint_hint")),
                section("embersquesting.editor.builder.entities"),
                mobs, addEntity,
                hint(Component.translatable("embersquesting.editor.builder.entity_hint")),
                section("embersquesting.editor.builder.capture"));
        for (int i = 0; i < 2; i++) {
            // A per-iteration copy so each button's lambda captures its own corner index.
            int corner = i;
            var set = JsonForm.button("embersquesting.editor.builder.corner_" + (i + 1), () -> corner(corner));
            set.setId("eq_scene_corner_" + (i + 1));
            set.layout(l -> l.width(64).height(14).flexShrink(0));
            corners[i].addClass("eq_hint");
            corners[i].layout(l -> l.flexGrow(1).minWidth(0));
            var row = new UIElement().addClass("eq_form_row");
            row.addChildren(set, corners[i]);
            column.addChild(row);
        }
        size.textStyle(s -> s.textWrap(TextWrap.WRAP).adaptiveHeight(true));
        size.layout(l -> l.widthPercent(100F));
        size.setText(Component.empty());
        Button capture = JsonForm.button("embersquesting.editor.builder.capture_go", this::capture);
        capture.setId("eq_scene_capture");
        capture.layout(l -> l.widthPercent(100F).height(16));
        Toggle include = new Toggle();
        include.setId("eq_scene_include_entities");
        include.setText(Component.translatable("embersquesting.editor.builder.include_entities"));
        include.style(s -> s.tooltips(Component.translatable("embersquesting.editor.builder.include_entities.tip")));
        include.setOn(true, false);
        // Read by capture(box) to decide whether the entity list is replaced too.
        include.setOnToggleChanged(on -> withEntities = on);
        column.addChildren(size, capture, include,
                hint(Component.translatable("embersquesting.editor.builder.capture_hint", 32)),
                section("embersquesting.editor.builder.view"),
                camera);

        preview.addClass("eq_desc_view");
        preview.addClass("eq_timeline_preview");
        preview.layout(l -> l.flexGrow(1).flexShrink(1).minWidth(0).heightPercent(100F));

        var titles = new UIElement().addClass("eq_pane_titles");
        titles.addChildren(
                paneTitle("embersquesting.editor.builder.palette", "eq_timeline_left_title"),
                paneTitle("embersquesting.editor.pane.preview", ""));
        var split = new UIElement().addClass("eq_desc_split");
        split.addChildren(left, preview);
        body.addChildren(titles, split);

        // Clicks in the preview paint blocks or place the armed entity.
        stage.onClick(this::paint);

        status.addClass("eq_hint");
        status.layout(l -> l.flexGrow(1).flexBasis(0));
        status.textStyle(s -> s.textWrap(TextWrap.HIDE));
        Button done = primary("embersquesting.editor.done", this::back);
        done.setId("eq_scene_done");
        // Cancel is given a predicate rather than a flag, so it tests the current state at click
        // time.
        Button cancel = cancel(() -> !state().equals(initial));
        cancel.setId("eq_scene_cancel");
        Button doc_undo = JsonForm.button("embersquesting.ui.undo", this::undo);
        doc_undo.setId("eq_scene_undo");
        doc_undo.style(s -> s.tooltips(Component.translatable("embersquesting.editor.builder.undo")));
        Button doc_redo = JsonForm.button("embersquesting.ui.redo", this::redo);
        doc_redo.setId("eq_scene_redo");
        doc_redo.style(s -> s.tooltips(Component.translatable("embersquesting.editor.builder.redo")));
        footer.addChildren(doc_undo, doc_redo, status, cancel, done);

        refreshPalette();
        refreshEntities();
        // record inside rebuild finds the snapshot equal to history[0], so this first render adds
        // no history entry.
        rebuild(false, null);
        // Corner labels and the size hint follow the wand every tick.
        addEventListener("tick", e -> tick());
    }

    /** While the builder is open, wand captures are sent to it; {@link #close()} stops that. */
    @Override
    public Dialog show(ModularUI ui) {
        // Routes wand captures to capture(box) for as long as this layer is shown; close passes
        // null to stop it.
        SceneGrab.waiting(this::capture);
        return super.show(ui);
    }

    @Override
    public void close() {
        SceneGrab.waiting(null);
        super.close();
    }

    @Override
    public void escape() {
        escape(() -> !state().equals(initial));
    }

    @Override
    public void back() {
        // Layers and key are always written. Optional and entities are removed when empty instead
        // of being saved as empty arrays.
        content.add("layers", layersJson());
        content.add("key", keyJson());
        if (optional.isEmpty()) content.remove("optional");
        else content.add("optional", optionalJson());
        if (entities.isEmpty()) content.remove("entities");
        else content.add("entities", entitiesJson());
        if (captured) content.remove("structure"); // the voxel data supersedes the pulled origin
        // back does not validate anything, so whatever the grid holds is committed before the
        // layer pops and onDone runs.
        pop();
        onDone.run();
    }

    /** Replace the grid, and optionally the entities, with what lies inside the box. */
    private void capture(SceneGrab.Box box) {
        // An oversized box is reported with its description and leaves the grid, entities and the
        // wand corners as they were.
        if (!box.fits(32)) {
            say(SceneGrab.describe(box));
            return;
        }
        // SceneGrid.capture turns the read blocks into a key and layers, both used below to
        // replace the current ones.
        var layout = SceneGrid.capture(SceneGrab.read(Minecraft.getInstance().level, box));
        if (withEntities) {
            entities.clear();
            placing = null;
            // Entity positions are stored relative to the box's lower corner. For example, min
            // (10, 64, -5) and an entity at (12.3, 65, -3.7) give (2.3, 1, 1.3) before snapping.
            var origin = Vec3.atLowerCornerOf(box.min());
            for (var entity : SceneGrab.entities(Minecraft.getInstance().level, box)) {
                var relative = entity.position().subtract(origin);
                var mob = new JsonObject();
                mob.addProperty("entity",
                        BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString());
                mob.add("pos", SceneKeys.vec(new Vec3(
                        SceneGrid.snap(relative.x, true),
                        SceneGrid.snap(relative.y, true),
                        SceneGrid.snap(relative.z, true))));
                String nbt = SceneGrab.look(entity);
                if (!nbt.isEmpty()) mob.addProperty("nbt", nbt);
                // Yaw is stored rounded to whole degrees.
                mob.addProperty("yaw", Math.round(entity.getYRot()));
                // Every captured entity gets the idle pose, whatever it was doing in the world.
                mob.addProperty("pose", EntityContent.Pose.IDLE.getSerializedName());
                entities.add(mob);
            }
        }
        key.clear();
        // Optional marks refer to the old glyphs, so they are cleared along with key.
        optional.clear();
        key.putAll(layout.key());
        cells.clear();
        cells.putAll(SceneGrid.cells(layout.layers()));
        brush = key.keySet().stream().findFirst().orElse(null);
        // Kept in each snapshot, so undoing past a capture also restores whether back drops the
        // structure reference.
        captured = true;
        // The wand corners are cleared only after a successful capture.
        SceneGrab.clear();
        say(withEntities
                ? Component.translatable("embersquesting.editor.builder.captured_entities",
                        box.text(), key.size(), entities.size())
                : Component.translatable("embersquesting.editor.builder.captured",
                        box.text(), key.size()));
        refreshPalette();
        refreshEntities();
        // rebuild(false) resets the camera because the captured grid usually differs completely
        // from the old one.
        rebuild(false, null);
    }

    /** "Capture": pull whatever the two wand corners bound. */
    private void capture() {
        // Used by the capture button; wand captures instead call capture(box) directly through the
        // SceneGrab handler.
        SceneGrab.box().ifPresentOrElse(this::capture, () ->
                say(Component.translatable("embersquesting.editor.builder.no_corners")
                        .withStyle(ChatFormatting.RED)));
    }

    /** The wand corner buttons: take the block the player is looking at. */
    private void corner(int which) {
        // Each button sets only its own corner; the other corner and the box are untouched.
        SceneGrab.looked().ifPresentOrElse(position -> SceneGrab.corner(which, position),
                () -> say(Component.translatable("embersquesting.editor.builder.look")
                        .withStyle(ChatFormatting.RED)));
    }

    /** New block in the palette: reuse an identical state's key before claiming a new glyph. */
    private void added(String ref) {
        // Optional glyphs are skipped, so a newly added block is never painted as optional just
        // because an optional glyph shares its ref.
        String existing = key.entrySet().stream()
                .filter(e -> e.getValue().equals(ref) && !optional.contains(e.getKey()))
                .map(Map.Entry::getKey)
                .findFirst().orElse(null);
        if (existing == null) {
            // A new glyph comes from SceneGrid.assign, which is given the current glyphs to choose
            // against.
            existing = SceneGrid.assign(ref, key.keySet());
            key.put(existing, ref);
        }
        brush = existing;
        refreshPalette();
        rebuild(true, null);
    }

    private void arm(JsonObject entity) {
        // The next left click in the preview places it; refreshEntities highlights its row when it
        // is in the list.
        placing = entity;
        say(Component.translatable("embersquesting.editor.builder.place_entity", name(entity)));
        refreshEntities();
    }

    /** Put the armed entity on the hovered face, or at the origin when the grid is empty. */
    private void place(JsonObject entity) {
        // Placement needs a hovered face unless the grid is empty.
        BlockPosFace face = stage.scene.getLastHoverPosFace();
        Vec3 raw;
        if (face != null) {
            var hit = ((WorldSceneRenderer) stage.scene.getRenderer()).getLastTraceResult();
            // Without a trace hit on the hovered block, the face centre is used. For example, pos
            // (2, 0, 3) facing up gives centre (2.5, 0.5, 3.5), pushed 0.5 along the facing to
            // (2.5, 1.0, 3.5).
            Vec3 hit_pos = hit == null || !hit.getBlockPos().equals(face.pos())
                    ? Vec3.atCenterOf(face.pos()).relative(face.facing(), 0.5) : hit.getLocation();
            raw = SceneGrid.stand(face.pos(), face.facing(), hit_pos, Minecraft.getInstance().hasShiftDown());
        } else if (cells.isEmpty()) raw = new Vec3(0.5, 0, 0.5);
        else return;
        Vec3 at = raw;
        entity.add("pos", SceneKeys.vec(at));
        // An entity armed from the list is already in it and is just moved; one fresh from the
        // picker is appended.
        if (entities.stream().noneMatch(e -> e == entity)) entities.add(entity);
        // Placement is one-shot: the entity is disarmed after each placement.
        placing = null;
        say(Component.translatable("embersquesting.editor.builder.placed_entity", name(entity),
                SceneKeys.num(at.x) + " " + SceneKeys.num(at.y) + " " + SceneKeys.num(at.z)));
        refreshEntities();
        rebuild(true, null);
    }

    /** LMB places the armed entity, otherwise extends toward the face. RMB erases the hovered block or cancels placement. */
    private void paint(int button) {
        // An armed entity takes precedence over optional marking and painting. A right click
        // disarms it, any other button places it.
        if (placing != null) {
            if (button == 1) {
                placing = null;
                say(Component.empty());
                refreshEntities();
            } else place(placing);
            return;
        }
        BlockPosFace face = stage.scene.getLastHoverPosFace();
        if (marking && button == 0) {
            // LMB marks or unmarks the hovered cell; erase still deletes from the face you hit.
            String glyph = face == null ? null
                    : SceneGrid.toggleOptional(cells, key, optional, face.pos());
            if (glyph == null) return;
            Component id = Refs.name(RefField.Kind.BLOCK, key.get(glyph));
            say(Component.translatable(optional.contains(glyph)
                            ? "embersquesting.editor.builder.marked_optional"
                            : "embersquesting.editor.builder.marked_needed", id));
            // Also covers a null brush: containsKey(null) is false on this map, so the toggled
            // glyph becomes the brush.
            if (!key.containsKey(brush)) brush = glyph;
            refreshPalette();
            rebuild(true, null);
            return;
        }
        BlockPos changed;
        if (button == 1) {
            // Erasing an empty or unhovered spot returns without a rebuild. A successful erase
            // passes no changed position, so the visible layer is not raised.
            if (face == null || cells.remove(face.pos()) == null) return;
            changed = null;
        } else {
            if (brush == null) {
                say(Component.translatable("embersquesting.editor.builder.pick_first")
                        .withStyle(ChatFormatting.RED));
                return;
            }
            // The new block goes into the cell next to the hit face. An empty grid with nothing
            // hovered seeds the origin.
            changed = face != null ? face.pos().relative(face.facing())
                    : cells.isEmpty() ? BlockPos.ZERO : null;
            if (changed == null) return;
            int line = 32;
            // Each coordinate must lie in 0..31. For example, a face at (31, 0, 0) facing east
            // targets (32, 0, 0) and is rejected.
            if (Math.min(changed.getX(), Math.min(changed.getY(), changed.getZ())) < 0
                    || Math.max(changed.getX(), Math.max(changed.getY(), changed.getZ())) >= line) {
                say(Component.translatable("embersquesting.editor.builder.outside", line)
                        .withStyle(ChatFormatting.RED));
                return;
            }
            // Painting over an existing cell replaces its glyph.
            cells.put(changed, brush);
        }
        // Passing the painted position lets rebuild raise the visible layer to include it.
        rebuild(true, changed);
    }

    /** Polls the wand corners and the box size for the capture labels. */
    private void tick() {
        for (int i = 0; i < 2; i++) {
            BlockPos at = SceneGrab.corner(i);
            String text = at == null ? Component.translatable("embersquesting.editor.builder.corner_unset").getString()
                    : at.getX() + " " + at.getY() + " " + at.getZ();
            // Text is compared first so the label is set only when a corner actually moves.
            if (!corners[i].getText().getString().equals(text)) corners[i].setText(Component.literal(text));
        }
        // An empty string when no box exists, so clearing the corners also clears the size label
        // once.
        String now = SceneGrab.box().map(box -> box.text() + box.fits(32)).orElse("");
        if (!now.equals(seen)) {
            seen = now;
            size.setText(SceneGrab.box().map(SceneGrab::describe).orElse(Component.empty()));
        }
    }

    private void say(Component text) {
        Description.fit(status, text, status);
        flash(status);
    }

    /** Glyphs mirror the document's keys, in insertion order. */
    private void refreshPalette() {
        int n = 0;
        // Rows are rebuilt from scratch on every call; n gives each row a stable id by its
        // position in key.
        palette.clearAllChildren();
        for (var entry : key.entrySet()) {
            String glyph = entry.getKey(), ref = entry.getValue();
            var row = new UIElement().addClass("eq_picker_row");
            row.setId("eq_scene_key_" + n++);
            if (glyph.equals(brush)) row.addClass("eq_selected");
            var icon = new UIElement().addClass("eq_ref_icon");
            icon.style(s -> s.overlay(Refs.texture(RefField.Kind.BLOCK, ref)));
            var mark = new Label();
            mark.setText(Component.literal(glyph));
            mark.layout(l -> l.width(8).marginRight(4).flexShrink(0));
            var entity = new Label();
            entity.addClass("eq_picker_name");
            // An unknown ref is shown as its raw string in red instead of a resolved name.
            Component nameText = Refs.known(RefField.Kind.BLOCK, ref)
                    ? Refs.name(RefField.Kind.BLOCK, ref)
                    : Component.literal(ref).withStyle(ChatFormatting.RED);
            if (optional.contains(glyph)) nameText = Component.empty().append(nameText)
                    .append(" ").append(Component.translatable("embersquesting.editor.builder.optional_tag")
                            .withStyle(ChatFormatting.GRAY));
            Description.fit(entity, nameText, entity);
            entity.layout(l -> l.flexGrow(1).flexShrink(1).minWidth(0));
            Button swap = JsonForm.glyph("\u270e", "embersquesting.editor.builder.edit", () -> QuestScreen.layers()
                    .push(new BlockPicker(true, true, ref, picked -> {
                        // Swapping keeps the glyph, so every cell using it switches to the picked
                        // block at once.
                        key.put(glyph, picked);
                        refreshPalette();
                        rebuild(true, null);
                    })));
            // Removing a glyph also deletes all cells painted with it and its optional mark. The
            // brush then falls back to the first remaining glyph.
            Button remove = JsonForm.glyph("x", "embersquesting.editor.builder.remove", () -> {
                key.remove(glyph);
                optional.remove(glyph);
                cells.values().removeIf(glyph::equals);
                if (glyph.equals(brush)) brush = key.keySet().stream().findFirst().orElse(null);
                refreshPalette();
                rebuild(true, null);
            });
            row.addChildren(icon, mark, entity, swap, remove);
            // Counted when the row is built and shown as-is in the tooltip.
            long used = cells.values().stream().filter(glyph::equals).count();
            row.addEventListener("hoverTooltips", event -> event.hoverTooltips = new HoverTooltips(
                    List.of(Component.literal(ref),
                            Component.translatable("embersquesting.editor.builder.used", used)
                                    .withStyle(ChatFormatting.GRAY)),
                    null, null, null, null));
            row.addEventListener("mouseClick", event -> {
                // Clicks on the edit and remove buttons bubble to the row, so they are filtered
                // out here to keep them from also changing the brush.
                if (swap.isAncestorOf(event.target) || remove.isAncestorOf(event.target)) return;
                brush = glyph;
                placing = null; // block painting and mob placement are one-shot and exclusive
                refreshPalette();
                refreshEntities();
            });
            palette.addChild(row);
        }
        // A hint row replaces the empty palette so the column does not collapse.
        if (key.isEmpty()) palette.addChild(hint(Component.translatable("embersquesting.editor.builder.empty")));
    }

    /** Lists the scene entities with turn, edit and remove buttons; clicking a row arms it for placement. */
    private void refreshEntities() {
        mobs.clearAllChildren();
        for (int n = 0; n < entities.size(); n++) {
            JsonObject entity = entities.get(n);
            // A missing or non-primitive id becomes an empty string, which then renders as an
            // unknown entity in red.
            String id = entity.get("entity") instanceof JsonPrimitive value ? value.getAsString() : "";
            var row = new UIElement().addClass("eq_picker_row");
            row.setId("eq_scene_entity_" + n);
            if (entity == placing) row.addClass("eq_selected");
            var icon = new UIElement().addClass("eq_ref_icon");
            icon.style(s -> s.overlay(Refs.texture(RefField.Kind.ENTITY, id)));
            var label = new Label();
            label.addClass("eq_picker_name");
            Description.fit(label, Refs.known(RefField.Kind.ENTITY, id) ? name(entity)
                    : Component.literal(id).withStyle(ChatFormatting.RED), label);
            label.layout(l -> l.flexGrow(1).flexShrink(1).minWidth(0));
            Button turn = JsonForm.glyph("R", "embersquesting.editor.builder.turn_entity", () -> {
                // A missing yaw counts as 0, and each press adds 45. For example, 330 becomes 375
                // % 360 = 15. Java's % keeps the sign, so -90 becomes -45.
                float yaw = entity.get("yaw") instanceof JsonPrimitive value ? value.getAsFloat() : 0F;
                entity.add("yaw", SceneKeys.num((yaw + 45F) % 360F));
                rebuild(true, null);
            });
            turn.setId("eq_scene_entity_turn_" + n);
            Button edit = JsonForm.glyph("\u270e", "embersquesting.editor.builder.edit_entity",
                    () -> QuestScreen.layers().push(new EntityForm(entity, () -> {
                        refreshEntities();
                        rebuild(true, null);
                    })));
            edit.setId("eq_scene_entity_edit_" + n);
            Button remove = JsonForm.glyph("x", "embersquesting.editor.builder.remove_entity", () -> {
                // Identity removal deletes only this row even when another entity has identical
                // JSON.
                entities.removeIf(other -> other == entity);
                if (entity == placing) placing = null;
                refreshEntities();
                rebuild(true, null);
            });
            remove.setId("eq_scene_entity_remove_" + n);
            row.addChildren(icon, label, turn, edit, remove);
            row.addEventListener("hoverTooltips", event -> {
                // Read on hover, so the tooltip shows the current position after moves.
                Vec3 at = SceneKeys.vec(entity.get("pos"));
                event.hoverTooltips = new HoverTooltips(List.of(Component.literal(id), Component.literal(
                        at == null ? "" : SceneKeys.num(at.x) + " " + SceneKeys.num(at.y) + " " + SceneKeys.num(at.z))
                        .withStyle(ChatFormatting.GRAY)), null, null, null, null);
            });
            row.addEventListener("mouseClick", event -> {
                if (turn.isAncestorOf(event.target) || edit.isAncestorOf(event.target)
                        || remove.isAncestorOf(event.target)) return;
                // Clicking the armed row disarms it; clicking any other row arms that entity, so
                // the next preview click moves it.
                if (entity == placing) {
                    placing = null;
                    say(Component.empty());
                    refreshEntities();
                } else arm(entity);
            });
            mobs.addChild(row);
        }
        if (entities.isEmpty()) mobs.addChild(hint(Component.translatable("embersquesting.editor.builder.entities_empty")));
    }

    private static Component name(JsonObject entity) {
        // An entity without a primitive id is named from an empty string.
        return Refs.name(RefField.Kind.ENTITY,
                entity.get("entity") instanceof JsonPrimitive value ? value.getAsString() : "");
    }

    public void undo() {
        // travel ignores out-of-range targets, so undo at step 0 and redo at the newest step do
        // nothing.
        travel(step - 1);
    }

    public void redo() {
        travel(step + 1);
    }

    /** Restore the document and every view derived from it; selections are transient session state. */
    private void travel(int target) {
        if (target < 0 || target >= history.size()) return;
        step = target;
        // Parsing the stored string yields fresh objects, so later edits to the restored entities
        // cannot alter the saved snapshots.
        JsonObject document = JsonParser.parseString(history.get(target)).getAsJsonObject();
        key.clear();
        document.getAsJsonObject("key").entrySet()
                .forEach(entry -> key.put(entry.getKey(), entry.getValue().getAsString()));
        optional.clear();
        document.getAsJsonArray("optional").forEach(value -> optional.add(value.getAsString()));
        cells.clear();
        cells.putAll(SceneGrid.cells(layers(document.get("layers"))));
        entities.clear();
        document.getAsJsonArray("entities").forEach(value -> entities.add(value.getAsJsonObject()));
        // captured travels with the snapshot, so undoing a capture also restores whether back
        // drops the structure reference.
        captured = document.get("captured").getAsBoolean();
        // Arming is session state: it is cleared rather than restored.
        placing = null;
        if (!key.containsKey(brush)) brush = key.keySet().stream().findFirst().orElse(null);
        refreshPalette();
        refreshEntities();
        // record then compares the rebuilt snapshot with history[step]; when they match, nothing
        // is added and the redo entries stay available.
        rebuild(true, null);
    }

    private void record() {
        String current = snapshot();
        // An unchanged document adds no entry, so rebuilds that only move the camera or toggle
        // isometric leave history alone.
        if (current.equals(history.get(step))) return;
        // Any new edit after an undo discards the redo branch.
        history.subList(step + 1, history.size()).clear();
        history.add(current);
        // For example, with 50 entries and step 49, a new edit makes 51 entries, the oldest is
        // dropped, and step stays 49.
        if (history.size() > HISTORY) history.remove(0);
        step = history.size() - 1;
    }

    private String snapshot() {
        var document = new JsonObject();
        document.add("layers", layersJson());
        document.add("key", keyJson());
        document.add("optional", optionalJson());
        document.add("entities", entitiesJson());
        // Unlike state(), the snapshot includes captured, so undo and redo restore it.
        document.addProperty("captured", captured);
        return document.toString();
    }

    /** Re-render the preview; with keep, the camera and the visible layer carry over. */
    private void rebuild(boolean keep, @Nullable BlockPos changed) {
        // Recording first makes every rebuild call a potential history point, even when the
        // preview below fails to parse.
        record();
        // Working on a copy leaves the document untouched until back.
        JsonObject parsed = content.deepCopy();
        parsed.remove("steps");   // the builder owns one scene, not a timeline
        parsed.remove("timeline");
        parsed.remove("structure"); // the preview shows the painted voxels instead
        parsed.add("layers", layersJson());
        parsed.add("key", keyJson());
        parsed.add("optional", optionalJson());
        parsed.add("entities", entitiesJson());
        if (iso) {
            // Fixed orthographic isometric camera.
            parsed.addProperty("ortho", true);
            parsed.addProperty("yaw", ISO_YAW);
            parsed.addProperty("pitch", ISO_PITCH);
            parsed.addProperty("zoom", 0);
        }
        // Set for every preview regardless of what the document holds.
        parsed.addProperty("slice", "upto");
        parsed.addProperty("loop", false);
        var parsedScene = Contents.CODEC.parse(JsonOps.INSTANCE, parsed).result().orElse(null);
        // A document the codec rejects, or one that is not a scene, leaves the old view in place.
        if (!(parsedScene instanceof SceneContent scene)) return;

        // The old camera pose and layer are read before the view is replaced, since the new view
        // starts fresh.
        var old = view == null ? null : view.scene();
        int layer = view == null ? 0 : view.layer();
        var pose = old != null && keep
                ? new SceneCamera.Pose(old.getRotationYaw(), old.getRotationPitch(), old.getZoom(),
                        new Vec3(old.getCenter()))
                : null;
        preview.clearAllChildren();
        var next = SceneView.editing(scene, stage);
        next.layout(l -> l.widthPercent(100F).heightPercent(100F));
        view = next;
        preview.addChild(next);
        if (keep && layer > 0) {
            int base = cells.keySet().stream().mapToInt(Vec3i::getY).min().orElse(0);
            // The layer is raised so a freshly painted cell stays visible. For example, layer 2,
            // lowest Y 0 and a cell painted at y 4 give max(2, 5) = 5.
            next.layer(changed == null ? layer : Math.max(layer, changed.getY() - base + 1));
        }
        if (pose != null) {
            var camera = next.scene();
            camera.setZoom(pose.zoom());
            camera.setCenter(pose.center().toVector3f());
            camera.setCameraYawAndPitch(pose.yaw(), pose.pitch());
        }
    }

    /** The edited state, compared with the initial one to detect unsaved changes. */
    private String state() {
        // Omits the captured flag, so a capture that reproduces the loaded grid, key and entities
        // does not count as a change.
        return layersJson().toString() + keyJson() + optionalJson() + entitiesJson();
    }

    private JsonArray entitiesJson() {
        var out = new JsonArray();
        // The live objects are added, not copies; callers that must not share them copy or
        // serialize the result.
        entities.forEach(out::add);
        return out;
    }

    /** Keys deleted in the palette leave marks behind; they mark nothing, so they are not saved. */
    private JsonArray optionalJson() {
        var out = new JsonArray();
        optional.stream().filter(key::containsKey).forEach(out::add);
        return out;
    }

    private JsonArray layersJson() {
        var out = new JsonArray();
        // SceneGrid.layers turns the cell map back into layers of row strings, the inverse of the
        // parse in the constructor.
        for (var layer : SceneGrid.layers(cells)) {
            var rows = new JsonArray();
            layer.forEach(rows::add);
            out.add(rows);
        }
        return out;
    }

    private JsonObject keyJson() {
        var out = new JsonObject();
        // Insertion order of key carries into the saved object, so palette order survives a save
        // and reload.
        key.forEach(out::addProperty);
        return out;
    }

    /**
     * Malformed input degrades rather than throwing. A non-array yields no layers, a non-array
     * layer yields an empty layer, and a non-primitive row becomes an empty string.
     */
    static List<List<String>> layers(@Nullable JsonElement json) {
        var out = new ArrayList<List<String>>();
        if (!(json instanceof JsonArray layers)) return out;
        for (var layer : layers) {
            var rows = new ArrayList<String>();
            if (layer instanceof JsonArray array)
                array.forEach(row -> rows.add(row.isJsonPrimitive() ? row.getAsString() : ""));
            out.add(rows);
        }
        return out;
    }

    private static Label section(String key) {
        // Plain translated heading for a section of the left rail.
        var label = new Label();
        label.setText(Component.translatable(key));
        label.addClass("eq_section_title");
        return label;
    }

    /** Explanatory notes wrap instead of truncating. */
    private static Label hint(Component text) {
        var note = new Label();
        note.addClass("eq_hint");
        note.textStyle(s -> s.textWrap(TextWrap.WRAP).adaptiveHeight(true));
        note.layout(l -> l.widthPercent(100F));
        note.setText(text);
        return note;
    }

    /** Each editor pane names itself, so paired columns read as columns rather than free-floating. */
    private static Label paneTitle(String key, String extra) {
        // The extra class is optional; an empty string adds none.
        var label = new Label();
        label.setText(Component.translatable(key));
        label.addClass("eq_pane_title");
        if (!extra.isEmpty()) label.addClass(extra);
        return label;
    }

    /** Edits a copy of one scene entity, writing it back only when it validates. */
    private static final class EntityForm extends Layer {
        /**
         * The live entity object held in the builder's list; json is the working copy edited by
         * the form.
         */
        private final JsonObject target;
        private final JsonObject json;
        private final Runnable onDone;
        private final String initial;
        private final Label error = new Label();

        EntityForm(JsonObject target, Runnable onDone) {
            super("eq_layer_centered", Component.translatable("embersquesting.editor.builder.edit_entity"));
            this.target = target;
            this.onDone = onDone;
            this.json = target.deepCopy();
            this.initial = json.toString();
            size(320);
            var form = new UIElement().addClass("eq_form");
            form.addChild(JsonForm.build(json, EditorSchema.SCENE_ENTITY).layout(l -> l.paddingAll(0)));
            error.addClass("eq_form_error");
            error.setText(Component.translatable("embersquesting.editor.builder.entity_invalid"));
            error.setDisplay(false);
            body.addChildren(form, error);
            Button done = primary("embersquesting.editor.done", this::back);
            done.setId("eq_scene_entity_done");
            // Cancel and escape compare the copy with its serialized starting point to detect
            // edits.
            footer.addChildren(cancel(() -> !json.toString().equals(initial)), done);
        }

        @Override
        public void escape() {
            escape(() -> !json.toString().equals(initial));
        }

        @Override
        public void back() {
            // Invalid data keeps the form open with the error shown, and the target stays
            // untouched.
            if (SceneContent.SceneEntity.CODEC.parse(JsonOps.INSTANCE, json).isError()) {
                error.setDisplay(true);
                flash(error);
                return;
            }
            // Keys are copied to a list first because removing while iterating keySet would fail.
            // Clearing and refilling keeps the target's identity, which the builder's list and
            // arming compare by.
            new ArrayList<>(target.keySet()).forEach(target::remove);
            json.entrySet().forEach(entry -> target.add(entry.getKey(), entry.getValue()));
            pop();
            // The callback refreshes the entity rows and rebuilds the preview, which records the
            // edit in history.
            onDone.run();
        }
    }
}
