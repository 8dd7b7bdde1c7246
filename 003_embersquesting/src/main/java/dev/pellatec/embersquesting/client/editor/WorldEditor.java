package dev.pellatec.embersquesting.client.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.event.HoverTooltips;
import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.client.tools.ScreenTools;
import dev.pellatec.embersquesting.client.ui.Confirm;
import dev.pellatec.embersquesting.client.ui.Scrollers;
import dev.pellatec.embersquesting.client.world.MobVariants;
import dev.pellatec.embersquesting.client.world.WorldBuilder;
import dev.pellatec.embersquesting.client.world.WorldDef;
import dev.pellatec.embersquesting.client.world.WorldDefs;
import dev.pellatec.embersquesting.client.world.WorldFiles;
import dev.pellatec.embersquesting.client.world.WorldSample;
import dev.pellatec.embersquesting.client.world.WorldView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.StringRepresentable;
import net.minecraft.util.Util;
import net.minecraft.world.entity.EntityType;

import org.jetbrains.annotations.Nullable;

// Visual editor for a world definition JSON: form fields on the left, a live
// preview and the problem list on the right. Problems and preview follow the
// edits once the form has been quiet for a moment.
public final class WorldEditor extends Layer {

    // Characters allowed in the typed id.
    private static final String ID_PATTERN = "[a-z0-9_.:-]*";
    // A new world's default starting base.
    private static final Identifier BASE = Identifier.fromNamespaceAndPath("embersquesting", "plains");
    // Quiet period (ms) after an edit before the problems and preview refresh.
    private static final long DELAY = 400;
    // The preview sample selection, kept across editor instances.
    private static WorldSample.Size size = WorldSample.Size.SMALL;
    private static WorldSample.Shape shape = WorldSample.Shape.TREE;

    // The left column holding the form.
    private final ScrollerView column = Scrollers.contain(new ScrollerView());
    private final UIElement fields = new UIElement().addClass("eq_form");
    private final WorldView view = new WorldView(id -> {});
    // The world being edited or copied from; null for a new world.
    @Nullable
    private final Identifier id;
    @Nullable
    private final Path file; // The on-disk file being edited, if any.
    private final Consumer<String> onSaved;
    // The id a new world saves under.
    private final TextField idField = JsonForm.text("", ID_PATTERN);
    private final Label problems = new Label();
    private final Button save;
    private JsonObject draft; // The working world JSON, fields edited in place.
    private Identifier base = BASE; // The stock world a new one derives from.
    private String initial; // Signature at open: discarding means matching it.
    private String seen; // Signature last observed, to spot an edit.
    private long changed; // When the fields last changed.
    private boolean pending = true; // A change awaits its quiet period.
    // Read error of the opened file, reported among the problems.
    @Nullable
    private String unreadable;

    // Edits or copies the world with the given id, or starts a new one when null.
    public WorldEditor(@Nullable Identifier id, Consumer<String> onSaved) {
        this(id, null, onSaved);
    }

    // presetId pre-fills the id field of a new world.
    public WorldEditor(@Nullable Identifier id, @Nullable String presetId, Consumer<String> onSaved) {
        this(id, id == null ? null : WorldFiles.find(ScreenTools.packs(), id), presetId, onSaved);
    }

    private WorldEditor(@Nullable Identifier id, @Nullable Path file, @Nullable String presetId,
            Consumer<String> onSaved) {
        super("eq_layer_full", heading(id, file));
        // Only an existing file or a stock source counts as the world being edited.
        this.id = file != null || id != null && WorldDefs.source(id) != null ? id : null;
        this.file = file;
        this.onSaved = onSaved;

        setId("eq_world_editor");
        // Cap the widths of the layer's areas.
        body.layout(l -> l.maxWidth(1000));
        head.layout(l -> l.maxWidth(988));
        footer.layout(l -> l.maxWidth(988));

        // Fall back to the first known world when the default base is missing.
        if (!WorldDefs.ids().contains(base) && !WorldDefs.sorted().isEmpty()) base = WorldDefs.sorted().getFirst();

        Component note = null;
        if (file != null) {
            draft = read(file); // "Edit world" opens the file itself.
            note = Component.literal(
                    Minecraft.getInstance().gameDirectory.toPath().relativize(file).toString());
        } else if (this.id != null) {
            // A stock world opens flattened, to be saved as a copy.
            draft = WorldFiles.flatten(WorldDefs.source(this.id), WorldDefs.sources());
            note = Component.translatable("embersquesting.editor.world_editor.copy_hint");
        } else {
            // A new world starts from the base's settings.
            draft = start(base);
        }
        if (note != null) {
            var hint = new Label();
            hint.addClass("eq_hint");
            hint.setText(note);
            head.addChild(hint);
        }
        idField.setId("eq_world_id");
        idField.textFieldStyle(
                style -> style.placeholder(Component.literal("eqpack:name").withStyle(ChatFormatting.GRAY)));
        // An edited file keeps its own id, so the field is blank and hidden. A preset wins next. A
        // copy of a stock world offers that world's key as a starting id.
        idField.setText(file != null ? "" : presetId != null ? presetId
                : id != null && this.id == null ? WorldDefs.key(id) : "");

        // Id and base pickers sit above the schema fields.
        var top = new UIElement().addClass("eq_form");
        // The id row exists only when saving creates a new file. target() ignores the field when a
        // file is open.
        if (file == null) top.addChild(JsonForm.row(label("world_id"), idField));
        if (this.id == null) top.addChild(JsonForm.row(label("world_base"), bases()));

        column.addClass("eq_column");
        column.addClass("eq_column_form");
        column.addClass("eq_world_form");
        column.addScrollViewChildren(top, fields);
        view.setId("eq_world_preview");
        // Sample controls live with the preview they drive, not the form column.
        var frame = new UIElement().addClass("eq_world_edit_preview");
        frame.addChild(view);
        var bar = new UIElement().addClass("eq_world_edit_bar");
        bar.addChildren(
                sample("eq_world_sample_size", "size", WorldSample.Size.values(), size, v -> size = v),
                sample("eq_world_sample_shape", "shape", WorldSample.Shape.values(), shape, v -> shape = v),
                JsonForm.glyph("⤢", "embersquesting.editor.world_editor.fit", view::fit),
                JsonForm.glyph("-", "embersquesting.ui.map.zoom_out", () -> view.zoom(0.8f)),
                JsonForm.glyph("+", "embersquesting.ui.map.zoom_in", () -> view.zoom(1.25f)));
        // Clears the preview when the layer closes, so the view holds no sample after the editor
        // is gone.
        setOnClose(() -> view.preview(null));

        // Problems are listed under the preview.
        problems.setId("eq_world_problems");
        problems.addClass("eq_form_error");
        problems.setText(Component.empty());
        // Sample controls, preview and problems share the right column.
        var side = new UIElement().addClass("eq_column");
        side.addClass("eq_world_edit_side");
        side.addChildren(bar, frame, problems);
        var columns = new UIElement().addClass("eq_columns");
        columns.addChildren(column, side);
        body.addChild(columns);
        save = primary("embersquesting.editor.world_editor.save", this::save);
        save.setId("eq_world_save");
        footer.addChildren(cancel(this::dirty), save);
        build();
        // Taken only after build(), because build() itself writes into the draft: it seeds sky
        // colours and attaches the decorations and mobs arrays. A signature taken earlier would
        // make a freshly opened editor count as dirty.
        initial = state();
        seen = initial; // The open view is current; later changes age under `changed`.
        // Poll the form state each tick; refresh once it has been quiet for DELAY ms.
        addEventListener("tick", e -> {
            var now = state();
            if (!now.equals(seen)) {
                // `seen` is updated on every difference, so typing keeps pushing `changed` forward
                // and holds off the refresh.
                seen = now;
                changed = Util.getMillis();
                pending = true;
            }
            if (pending && Util.getMillis() - changed >= DELAY) {
                pending = false;
                refresh();
            }
        });
    }

    // Picker for a preview sample setting; a choice stores it and refreshes.
    private <T extends StringRepresentable> Selector<T> sample(String id, String kind, T[] all,
                                                               T current, Consumer<T> set) {
        var selector = new Selector<T>();
        selector.setId(id);
        selector.setCandidates(List.of(all));
        selector.setCandidateUIProvider(UIElementProvider.text(v -> v == null ? Component.empty()
                : Component.translatable("embersquesting.editor.world_editor." + kind + "." + v.getSerializedName())));
        selector.setSelected(current, false);
        selector.setOnValueChanged(v -> {
            if (v == null) return;
            set.accept(v);
            refresh();
        });
        selector.addEventListener("hoverTooltips", e -> e.hoverTooltips = new HoverTooltips(
                List.of(Component.translatable("embersquesting.editor.world_editor." + kind)), null, null, null, null));
        return selector;
    }

    private static Component heading(@Nullable Identifier id, @Nullable Path file) {
        if (file != null) return Component.translatable("embersquesting.editor.world_editor.edit");
        // A brand-new world doesn't name the source: its starting base is the
        // picker's to show.
        return id == null || WorldDefs.source(id) == null
                ? Component.translatable("embersquesting.editor.world_editor.new")
                : Component.translatable("embersquesting.editor.world_editor.copy", WorldDefs.label(id));
    }

    // Flattened to the effective world, so the form shows the parent's values
    // with the file's overrides applied.
    private JsonObject read(Path file) {
        try {
            return WorldFiles.flatten(WorldFiles.read(file), WorldDefs.sources());
        } catch (IOException | RuntimeException e) {
            // Report the error and fall back to the stock source, if any.
            Constants.LOGGER.warn("Could not read world file {}: {}", file, e.getMessage());
            // Some exceptions carry no message. toString() keeps at least the exception type for
            // the problem list.
            unreadable = e.getMessage() != null ? e.getMessage() : e.toString();
            var source = id == null ? null : WorldDefs.source(id);
            // The stock source is used only when this id has one; otherwise the form opens empty.
            return source == null ? new JsonObject() : WorldFiles.flatten(source, WorldDefs.sources());
        }
    }

    // A new world copies the base's flattened settings, without its parent link
    // or name.
    private static JsonObject start(Identifier base) {
        var source = WorldDefs.source(base);
        var json = source == null ? new JsonObject() : WorldFiles.flatten(source, WorldDefs.sources());
        // Drops the parent link and name so the copy doesn't inherit the base's identity; the
        // flattened values stand alone.
        json.remove("extends");
        json.remove("name");
        return json;
    }

    // Picker for the world a new one starts from.
    private Selector<Identifier> bases() {
        var selector = new Selector<Identifier>();
        selector.setId("eq_world_base");
        selector.setCandidates(WorldDefs.sorted());
        selector.setCandidateUIProvider(UIElementProvider.text(WorldEditor::name));
        selector.setSelected(base, false);
        selector.setOnValueChanged(v -> {
            // A different base discards the form once you confirm.
            if (v == null || v.equals(base)) return;
            if (!dirty()) {
                restart(v);
                return;
            }
            var was = base;
            // The selector already shows the new value. It is put back until the confirm callback
            // applies the new base.
            selector.setSelected(was, false); // Stays put unless confirmed.
            Confirm.dialog(Component.translatable("embersquesting.editor.discard_title"),
                    Component.translatable("embersquesting.editor.world_editor.replace_confirm"),
                    "embersquesting.editor.world_editor.replace",
                    () -> {
                        // Re-selected with no event, so restarting doesn't trigger this listener
                        // again.
                        selector.setSelected(v, false);
                        restart(v);
                    })
                    .show(getModularUI());
        });
        return selector;
    }

    // Swap onto another base's settings without leaving the dialog.
    private void restart(Identifier from) {
        base = from;
        draft = start(from);
        build();
        // Re-baselined after build() for the same reason as in the constructor. Switching base
        // while clean, or after confirming, leaves a form that counts as unchanged.
        initial = state();
    }

    // One section per part of the world definition. Rebuilt whenever the
    // structure changes; the rows edit the draft in place.
    private void build() {
        fields.clearAllChildren();

        section("general");
        fields.addChild(rows(draft, EditorSchema.WORLD_GENERAL));
        fields.addChild(JsonForm.optional(draft, "requires", label("world_requires"),
                sub -> rows(sub, EditorSchema.WORLD_REQUIRES)));

        section("sky");
        var sky = QuestEditor.child(draft, "sky");
        // Seed the default sky colours so the colour row starts filled.
        if (!sky.has("colors")) {
            // Colours are stored masked to 24 bits as lowercase hex. For example 0xff87ceeb
            // becomes "#87ceeb".
            var colors = new JsonArray();
            WorldDef.Sky.PLAIN.colors()
                    .forEach(c -> colors.add(String.format(Locale.ROOT, "#%06x", c & 0xffffff)));
            sky.add("colors", colors);
        }
        fields.addChildren(
                rows(sky, EditorSchema.WORLD_SKY),
                JsonForm.optional(sky, "clouds", label("world_clouds"), sub -> rows(sub, EditorSchema.WORLD_CLOUDS)));

        section("terrain");
        var terrain = QuestEditor.child(draft, "terrain");
        fields.addChildren(
                rows(terrain, EditorSchema.WORLD_TERRAIN),
                JsonForm.optional(terrain, "underside", label("world_underside"),
                        sub -> rows(sub, EditorSchema.WORLD_UNDERSIDE)));

        section("land");
        fields.addChild(rows(QuestEditor.child(draft, "land"), EditorSchema.WORLD_LAND));

        section("paths");
        fields.addChild(rows(QuestEditor.child(draft, "paths"), EditorSchema.WORLD_PATHS));

        section("pedestal");
        fields.addChild(rows(QuestEditor.child(draft, "pedestal"), EditorSchema.WORLD_PEDESTAL));

        section("decorations");
        fields.addChild(decorations());

        section("mobs");
        fields.addChild(mobs());

        section("particles");
        fields.addChild(rows(QuestEditor.child(draft, "particles"), EditorSchema.WORLD_PARTICLES));
        section("sounds");
        fields.addChild(JsonForm.optional(draft, "sounds", label("world_sounds"),
                sub -> rows(sub, EditorSchema.WORLD_SOUNDS)));
        section("display");
        fields.addChild(rows(QuestEditor.child(draft, "display"), EditorSchema.WORLD_DISPLAY));
        section("match");
        fields.addChild(rows(QuestEditor.child(draft, "match"), EditorSchema.WORLD_MATCH));
        section("advanced");
        fields.addChild(rows(draft, EditorSchema.WORLD_ADVANCED));
    }

    private void section(String name) {
        var bar = JsonForm.section(Component.translatable("embersquesting.editor.section.world_" + name));
        bar.setId("eq_world_section_" + name);
        fields.addChild(bar);
    }

    private static Component label(String key) {
        return Component.translatable("embersquesting.editor.field." + key);
    }

    private UIElement rows(JsonObject obj, List<EditorSchema.Field> fields) {
        var form = new UIElement().addClass("eq_form");
        for (var f : fields) {
            UIElement input = switch (f.label()) {
                case "world_fallback" -> worlds(obj, f.key(), false);
                case "world_extends" -> worlds(obj, f.key(), true);
                case "world_feature" -> features(obj, f.key());
                default -> JsonForm.input(obj, f);
            };
            if (f.label().equals("world_name")) input.setId("eq_world_name");
            // Entry fields read best on their own line; scalars share a row.
            if (f.kind() == EditorSchema.Kind.ENTRIES) {
                form.addChildren(JsonForm.label(label(f.label())), input);
            } else {
                form.addChild(JsonForm.row(label(f.label()), input));
            }
        }
        return form;
    }

    // Fallback/parent referencing another world, listed by its readable name.
    // A parent change re-roots the draft; a fallback is written directly.
    private Selector<String> worlds(JsonObject obj, String field, boolean extending) {
        var current = QuestEditor.string(obj, field);
        var selector = new Selector<String>();
        // "" (no fallback / unlink) sorts first, then the other worlds by name.
        selector.setCandidates(Stream.concat(Stream.of("", current), WorldDefs.sorted().stream()
                        .filter(w -> !extending || !w.equals(id)) // A world can't derive from itself.
                        .map(WorldDefs::key))
                .distinct()
                .toList());
        selector.setCandidateUIProvider(UIElementProvider.text(v -> {
            if (v == null || v.isEmpty()) return Component.translatable("embersquesting.editor.world_editor.none");
            // A dangling reference keeps a row to read and revert by instead of
            // vanishing from the list.
            var world = WorldDefs.name(v);
            // A key that no longer resolves shows red rather than being hidden.
            return world == null || WorldDefs.get(world) == null ? Component.literal(v).withStyle(ChatFormatting.RED)
                    : name(world);
        }));
        selector.setSelected(current);
        selector.setOnValueChanged(v -> {
            if (!extending) JsonForm.choose(obj, field, v);
            else reparent(v);
        });
        return selector;
    }

    // Point the draft at a new parent: the draft's own values are cleaned
    // against the old parent, reduced to overrides of it where possible, and
    // flattened again under the new reference.
    private void reparent(@Nullable String to) {
        var from = QuestEditor.string(draft, "extends");
        var target = to == null ? "" : to;
        // Treats a null choice and "" alike, so picking the current parent again neither rebuilds
        // nor re-flattens.
        if (target.equals(from)) return;
        // The old parent is flattened whole so the diff sees inherited values, not just that
        // file's overrides.
        var old = parent(from);
        var mine = clean(draft, old);
        // The link is removed before diffing, so it is never counted as an override; the new one
        // is set afterwards.
        mine.remove("extends");
        // overrides() may return null when the values can't be expressed against the old parent.
        // Unlinking ("" target) also keeps the full values.
        var reduced = !target.isEmpty() && old != null ? WorldFiles.overrides(old, mine) : null;
        // Nothing to reduce against: the full values stand.
        if (reduced == null) reduced = mine;
        JsonForm.choose(reduced, "extends", target);
        // Re-flattened under the new reference, so the form again shows effective values rather
        // than overrides.
        draft = WorldFiles.flatten(reduced, WorldDefs.sources());
        // The structure may change, so every row is rebuilt against the new draft object.
        build();
    }

    // A reference's parent, flattened (so it diffs as a whole), or none.
    @Nullable
    private static JsonObject parent(String extending) {
        var id = extending.isEmpty() ? null : WorldDefs.name(extending);
        var real = id == null ? null : WorldDefs.source(id);
        return real == null ? null : WorldFiles.flatten(real, WorldDefs.sources());
    }

    // A world's translated name where the language has one, else its label.
    private static Component name(@Nullable Identifier world) {
        if (world == null) return Component.empty();
        var key = "embersquesting.editor.world." + WorldDefs.key(world);
        return Language.getInstance().has(key) ? Component.translatable(key)
                : Component.literal(WorldDefs.label(world));
    }

    // The builder's feature kinds. An unknown kind shows red.
    private static Selector<String> features(JsonObject obj, String field) {
        var current = QuestEditor.string(obj, field);
        var selector = new Selector<String>();
        // The current kind is listed first even when the builder doesn't know it, so the stored
        // value still shows.
        selector.setCandidates(Stream.concat(Stream.of(current), WorldBuilder.FEATURES.stream().sorted())
                .distinct()
                .toList());
        selector.setCandidateUIProvider(UIElementProvider.text(v -> v == null || v.isEmpty()
                ? Component.translatable("embersquesting.editor.choose")
                : WorldBuilder.FEATURES.contains(v) ? Component.literal(v)
                : Component.literal(v).withStyle(ChatFormatting.RED)));
        selector.setSelected(current);
        selector.setOnValueChanged(v -> JsonForm.choose(obj, field, v));
        return selector;
    }

    // Each decoration's fields depend on its kind, so the list rebuilds with the
    // right fields when a kind changes.
    private UIElement decorations() {
        var list = new UIElement().addClass("eq_form_entries");
        // A missing or non-array value is replaced by a fresh array. The add below attaches it, so
        // later edits land in the draft.
        var items = draft.get("decorations") instanceof JsonArray a ? a : new JsonArray();
        draft.add("decorations", items);
        // Single-element array so the lambda can refer to itself; selectors and glyphs inside
        // rerun it after a change.
        Runnable[] fill = new Runnable[1]; // Sub-branches can rebuild their parent.
        fill[0] = () -> {
            list.clearAllChildren();
            for (int i = 0; i < items.size(); i++) {
                final int n = i; // Fixed for the glyphs and the kind selector below.
                // Non-object entries are skipped but kept in the array, so indexes still line up
                // with `n`.
                if (!(items.get(i) instanceof JsonObject item)) continue;
                var type = QuestEditor.string(item, "type");

                var kind = EditorSchema.WORLD_DECORATION;
                var selector = new Selector<String>();
                selector.setCandidates(JsonForm.choices(kind, type));
                selector.setCandidateUIProvider(UIElementProvider.text(value -> value != null
                        && kind.options().contains(value)
                        ? Component.translatable("embersquesting.editor." + kind.lang() + "." + value)
                        : Component.literal(String.valueOf(value)).withStyle(ChatFormatting.RED)));
                selector.setSelected(type);
                selector.setOnValueChanged(v -> {
                    if (v.equals(type)) return;
                    // Keep only the keys the new kind uses, then set its type.
                    List<String> keep = EditorSchema.WORLD_DECORATIONS.getOrDefault(v, List.of())
                            .stream().map(EditorSchema.Field::key).toList();
                    // The type key survives only if the schema lists it; it is set again right
                    // after, so the entry is never left without a type.
                    item.keySet().removeIf(k -> !keep.contains(k));
                    item.addProperty("type", v);
                    // Rebuilds the whole list, because the field set for this entry depends on its
                    // type.
                    fill[0].run();
                });

                // Move/remove as icons, keeping the kind selector line clean.
                var tools = new UIElement().addClass("eq_world_deco_tools");
                tools.addChildren(
                        JsonForm.icon("eq_ic_up", "embersquesting.editor.move_up",
                                () -> move(items, n, n - 1, fill[0])),
                        JsonForm.icon("eq_ic_down", "embersquesting.editor.move_down",
                                () -> move(items, n, n + 1, fill[0])),
                        JsonForm.icon("eq_ic_remove", "embersquesting.editor.remove", () -> {
                            // Removal shifts later entries down. The rebuild recreates every
                            // closure with fresh indexes, so stale `n` values are never reused.
                            items.remove(n);
                            fill[0].run();
                        }));
                var head = new UIElement().addClass("eq_form_row");
                head.addChildren(JsonForm.label(label(kind.label())), selector, tools);
                var entry = new UIElement().addClass("eq_world_decoration");
                entry.addChildren(head,
                        rows(item, EditorSchema.WORLD_DECORATIONS.getOrDefault(type, List.of())));
                list.addChild(entry);
            }
            list.addChild(JsonForm.glyph("+", "embersquesting.editor.world_editor.add_decoration", () -> {
                var item = new JsonObject();
                // New decorations start as "tree", so each has a type to pick fields by.
                item.addProperty("type", "tree");
                items.add(item);
                fill[0].run();
            }));
        };
        fill[0].run();
        return list;
    }

    private UIElement mobs() {
        var list = new UIElement().addClass("eq_form_entries");
        // Same attach-or-create rule as decorations, so added mobs are written into the draft.
        var items = draft.get("mobs") instanceof JsonArray a ? a : new JsonArray();
        draft.add("mobs", items);
        Runnable[] fill = new Runnable[1];
        fill[0] = () -> {
            list.clearAllChildren();
            for (int i = 0; i < items.size(); i++) {
                final int n = i;
                if (!(items.get(i) instanceof JsonObject item)) continue;
                UIElement form = new UIElement().addClass("eq_form");
                // `type` gets the entity picker and `variant` the type's options;
                // other fields use the schema's inputs.
                for (var f : EditorSchema.WORLD_MOB) {
                    UIElement input = switch (f.key()) {
                        case "type" -> new RefField(RefField.Kind.ENTITY, QuestEditor.string(item, "type"), v -> {
                            JsonForm.choose(item, "type", v);
                            // Drop a variant the new type can't honour.
                            EntityType<?> resolved = entity(v);
                            if (resolved == null
                                    || !MobVariants.valid(resolved, QuestEditor.string(item, "variant")))
                                item.remove("variant");
                            // Rebuilt so the variant picker lists the new type's options.
                            fill[0].run();
                        });
                        case "variant" -> variants(item);
                        default -> JsonForm.input(item, f);
                    };
                    form.addChild(JsonForm.row(label(f.label()), input));
                }
                UIElement entry = new UIElement().addClass("eq_form_entry");
                entry.addChildren(form,
                        JsonForm.glyph("x", "embersquesting.editor.remove_entry", () -> {
                            items.remove(n);
                            fill[0].run();
                        }));
                list.addChild(entry);
            }
            list.addChild(JsonForm.glyph("+", "embersquesting.editor.add_entry", () -> {
                // Empty entries are allowed; the definition checks in refresh() report what is
                // missing.
                items.add(new JsonObject());
                fill[0].run();
            }));
        };
        fill[0].run();
        return list;
    }

    // The entity's registered variants, with absence meaning random spawning,
    // so an unset variant reads as the first option. A dangling value shows red.
    private static Selector<String> variants(JsonObject item) {
        // "random" shows as the default entry.
        var raw = QuestEditor.string(item, "variant");
        // "random" and absence both mean random spawning, so both select the default entry.
        // Choosing the default writes "" through JsonForm.choose.
        var current = raw.equals("random") ? "" : raw;
        var type = entity(QuestEditor.string(item, "type"));
        List<String> options = type == null ? List.of() : MobVariants.options(type);
        var selector = new Selector<String>();
        // Order is default, then the stored value, then the type's options. A stored value the
        // type lacks stays visible, shown in red.
        selector.setCandidates(Stream.concat(Stream.of("", current), options.stream()).distinct().toList());
        selector.setCandidateUIProvider(UIElementProvider.text(v -> v == null || v.isEmpty()
                ? Component.translatable("embersquesting.editor.world_variant.default")
                : options.contains(v) ? Component.literal(v)
                : Component.literal(v).withStyle(ChatFormatting.RED)));
        selector.setSelected(current);
        selector.setOnValueChanged(v -> JsonForm.choose(item, "variant", v));
        return selector;
    }

    @Nullable
    private static EntityType<?> entity(String id) {
        // tryParse gives null for a malformed id, and getOptional gives empty for an unregistered
        // one. Either way no entity is returned.
        var location = Identifier.tryParse(id);
        return location == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(location).orElse(null);
    }

    // Swap two array entries: decorations layer in array order.
    private static void move(JsonArray items, int from, int to, Runnable fill) {
        // Out-of-range targets are ignored, so moving the first entry up or the last down does
        // nothing. move(items, 0, -1) returns without rebuilding.
        if (to < 0 || to >= items.size()) return;
        var moving = items.get(from);
        items.set(from, items.get(to));
        items.set(to, moving);
        fill.run();
    }

    // Everything the form holds, signature-compared for change detection.
    private String state() {
        // The typed id is part of the signature, so changing only the id still counts as an edit
        // and marks the form dirty.
        return draft + "|" + idField.getText();
    }

    private boolean dirty() {
        return !state().equals(initial);
    }

    // The id the form points at: an edited file's own, else the typed one.
    @Nullable
    private Identifier target() {
        // A file's id comes from the opening call; WorldFiles.id may give null for unparsable
        // text, which refresh() reports.
        return file != null ? id : WorldFiles.id(idField.getText());
    }

    // A copy with empty objects and arrays removed where the parent lacks them.
    private static JsonObject clean(JsonObject json, @Nullable JsonObject parent) {
        // Working on a copy keeps the draft intact; the form still holds the same objects its rows
        // edit.
        var out = json.deepCopy();
        strip(out, parent);
        return out;
    }

    private static void strip(JsonObject json, @Nullable JsonObject parent) {
        // First descend, checking each object against the parent's field at the
        // same key (null where the parent lacks it).
        for (var e : json.entrySet()) {
            if (e.getValue() instanceof JsonObject sub) {
                // Only an object under the same key in the parent counts. A non-object value there
                // gives null, so empty children are dropped.
                strip(sub, parent != null && parent.get(e.getKey()) instanceof JsonObject p ? p : null);
            } else if (e.getValue() instanceof JsonArray a) {
                // Array entries have no parent counterpart.
                a.forEach(item -> {
                    if (item instanceof JsonObject o) strip(o, null);
                });
            }
        }
        // Then drop empty objects and arrays the parent doesn't have.
        json.entrySet().removeIf(e -> (parent == null || !parent.has(e.getKey()))
                && (e.getValue() instanceof JsonObject sub && sub.isEmpty()
                || e.getValue() instanceof JsonArray arr && arr.isEmpty()));
    }

    // Collects the problems blocking a save, shows them, and previews the
    // world when the checks pass.
    private List<String> refresh() {
        List<String> found = new ArrayList<>();
        if (unreadable != null) {
            found.add(I18n.get("embersquesting.editor.world_editor.unreadable", unreadable));
        }
        // The id is resolved once here and used for both the collision checks and the definition
        // check.
        var target = target();
        if (file == null) {
            var typed = idField.getText().trim();
            if (typed.isEmpty()) {
                found.add(I18n.get("embersquesting.editor.world_editor.needs_id"));
            } else if (target == null) {
                found.add(I18n.get("embersquesting.editor.world_editor.bad_id", typed));
            } else if (WorldDefs.listed().contains(target)
                    || WorldDefs.ids().contains(target) // Stock ids collide even unlisted.
                    || Files.exists(WorldFiles.file(target))) {
                found.add(I18n.get("embersquesting.editor.world_editor.id_taken", WorldDefs.key(target)));
            }
        }
        // A draft that can't be reduced to overrides of its parent would unlink
        // on save; say so.
        var named = QuestEditor.string(draft, "extends");
        var parent = parent(named);
        var clean = clean(draft, parent);
        // Only raised when a parent resolves; an unknown parent name is left to the definition
        // checks.
        if (parent != null && WorldFiles.overrides(parent, clean) == null) {
            found.add(I18n.get("embersquesting.editor.world_editor.unlink", named));
        }
        var checked = WorldDefs.problems(
                target != null ? target : WorldView.PREVIEW_ID,
                WorldFiles.toWrite(clean, WorldDefs.sources()));
        checked.forEach(p -> found.add(p.message()));
        // Preview only once the definition checks are clean.
        if (checked.isEmpty()) {
            // A definition that fails to decode leaves the previous preview in place.
            WorldFiles.def(clean, WorldDefs.sources()).result()
                    .ifPresent(def -> view.preview(def, WorldSample.of(size, shape)));
        }
        show(found);
        return found;
    }

    private void show(List<String> found) {
        // One problem per line; the box hides and saving is enabled when none.
        problems.setText(Component.literal(String.join("\n", found)));
        // Hidden when empty so an empty box takes no room under the preview.
        problems.setDisplay(!found.isEmpty());
        save.setActive(found.isEmpty());
    }

    private void save() {
        // Re-check before writing.
        if (!refresh().isEmpty()) return;
        var target = target();
        // An edited file is overwritten in place; a new world goes to the path derived from its
        // id.
        var out = file != null ? file : WorldFiles.file(target);
        try {
            WorldFiles.save(
                    out,
                    WorldFiles.toWrite(clean(draft, parent(QuestEditor.string(draft, "extends"))), WorldDefs.sources()));
        } catch (IOException e) {
            // A write failure replaces the problem list and keeps the editor open, so nothing is
            // lost.
            show(List.of(I18n.get("embersquesting.editor.world_editor.write_failed", out.getFileName(), e.getMessage())));
            return;
        }
        // The key is taken before the reload, because the callback runs later.
        var key = WorldDefs.key(target); // Selected once it reappears.
        var mc = Minecraft.getInstance();
        // A namespace not yet loaded needs a full resource reload before its
        // files are read.
        if (!mc.getResourceManager().getNamespaces().contains(target.getNamespace())) {
            // The layer closes first. The rest runs on the client thread once the reload
            // completes.
            pop();
            // Forgetting cached previews and re-baselining wait for the reload, or they would see
            // the old resources.
            mc.reloadResourcePacks().thenRun(() -> mc.execute(() -> {
                WorldView.forget();
                ScreenTools.baseline();
                onSaved.accept(key);
            }));
            return;
        }
        // Reload the world definitions so the saved world is listed right away.
        WorldDefs.reload(mc.getResourceManager());
        WorldView.forget();
        ScreenTools.baseline();
        // Caches are reset before closing so the callback sees the saved world.
        pop();
        onSaved.accept(key);
    }

    @Override
    public void escape() {
        escape(this::dirty);
    }

    @Override
    public void back() {
        // Leaving with dirty edits saves. If the checks fail, save() returns early and the layer
        // stays open.
        if (!dirty()) pop(); // Nothing to lose: surface unchanged.
        else save();         // Valid dirty edits persist; invalid ones stay here.
    }
}
