package dev.pellatec.embersquesting.client.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Scene;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import dev.pellatec.embersquesting.client.content.ContentViews;
import dev.pellatec.embersquesting.client.content.SceneCamera;
import dev.pellatec.embersquesting.client.content.SceneView;
import dev.pellatec.embersquesting.client.media.MediaPlayer;
import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.client.ui.QuestNode;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.client.ui.Scrollers;
import dev.pellatec.embersquesting.quest.Decoration;
import dev.pellatec.embersquesting.quest.content.Content;
import dev.pellatec.embersquesting.quest.content.Contents;
import dev.pellatec.embersquesting.quest.content.RecipeContent;
import dev.pellatec.embersquesting.quest.content.SceneContent;
import dev.pellatec.embersquesting.quest.content.VideoContent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The content editor: a split layer — the schema form on the left, the
 * live preview on the right. The fields build from {@link EditorSchema};
 * decorations edit their content and their placement together.
 */
public final class ContentEditor extends Layer
{
    /** Editable image sources. */
    private static final List<String> SOURCES = List.of("texture", "item");

    /** The typed palette: templates + forms in {@link EditorSchema}. */
    public static final List<String> TYPES = List.of("image", "item", "entity",
            "label", "scene", "ui", "script", "divider", "button", "locate",
            "recipe", "video");

    /**
     * Edited in place by the form rows; for a decoration the content sits under "content".
     */
    private final JsonObject json;
    private final boolean decoration;
    @Nullable private final Consumer<String> onLine;
    @Nullable private final Consumer<Decoration> onDecoration;

    private final ScrollerView view = Scrollers.contain(new ScrollerView());
    private final Label error = new Label();
    private final UIElement fields = new UIElement().addClass("eq_content_fields");
    private final Button done;
    /**
     * Null while the json fails to parse; Done is disabled in that state.
     */
    @Nullable private Object value;  // Content or Decoration: valid() + preview
    /** The image field's source in effect: only a change rebuilds the form. */
    private String source = "";
    /** The json revisions last validated and last previewed: the preview
     *  re-renders only once a revision has stayed unchanged for a few ticks. */
    private String seen, shown;
    /**
     * Ticks the json has stayed equal to seen; the preview renders at 10.
     */
    private int idle;
    /**
     * True once a valid value has rendered, so a later invalid state keeps that preview.
     */
    private boolean drawn;
    /** The camera key of the shown scene: the framing carries over a
     *  rebuild only while it holds. */
    private String camera = "";
    /** A recipe was added or removed: the form rebuilds next tick. */
    private boolean refill;
    /** The video clip last seen; a change probes its size. */
    private String clip;
    /** A clip-less decoration's size on open: while it still reads the
     *  same, a probed clip size may replace it. */
    @Nullable private final String blank;
    /** The size last written from a probed clip. */
    @Nullable private String auto;
    /**
     * The json text on open; any difference counts as unsaved for cancel and escape.
     */
    private final String initial;

    /** Open a content for editing; {@code onLine} receives the encoded
     *  content line on confirm. */
    public static ContentEditor content(JsonObject content, Consumer<String> onLine)
    {
        // The filled copy is edited, so the caller's object is unchanged until confirm.
        return new ContentEditor(filled(content), false, onLine, null);
    }

    /** Open a decoration for editing; {@code onDone} receives the whole
     *  decoration on confirm (content edits included). */
    public static ContentEditor decoration(JsonObject decoration, Consumer<Decoration> onDone)
    {
        // Fill the content on a copy: opening then cancelling must change nothing.
        var copy = decoration.deepCopy();
        copy.add("content", filled(copy.getAsJsonObject("content")));
        return new ContentEditor(copy, true, null, onDone);
    }

    private ContentEditor(JsonObject json, boolean decoration,
            @Nullable Consumer<String> onLine, @Nullable Consumer<Decoration> onDecoration)
    {
        // The heading reads the type on open; a later type change does not retitle the layer.
        super("eq_layer_full", heading(json, decoration));
        this.addClass("eq_layer_split");
        this.json = json;
        this.decoration = decoration;
        this.onLine = onLine;
        this.onDecoration = onDecoration;
        this.clip = clip(content());
        // Only clip-less decorations record a blank size; later only that exact size may be
        // replaced by a probed one.
        this.blank = this.decoration && this.clip.isEmpty() ? this.sized() : null;

        // fill must run before validate and rebuild, which read the form's keys and set done.
        fill();

        var form = Scrollers.contain(new ScrollerView());
        form.addClass("eq_desc_view");
        form.addClass("eq_content_form");
        form.layout(l -> l.flexGrow(1).flexShrink(1).minWidth(0).heightPercent(100));
        form.addScrollViewChild(this.fields);

        // The preview: the player's own rendering.
        this.view.addClass("eq_desc_view");
        this.view.addClass("eq_content_preview");
        this.view.layout(l -> l.flexGrow(1).flexShrink(1).minWidth(0).heightPercent(100));
        var titles = new UIElement().addClass("eq_pane_titles");
        titles.addChildren(paneTitle("embersquesting.editor.pane.fields"),
                paneTitle("embersquesting.editor.pane.preview"));
        var split = new UIElement().addClass("eq_desc_split");
        split.addChildren(form, this.view);
        this.body.addChildren(titles, split);

        this.error.addClass("eq_form_error");
        this.error.layout(l -> l.flexGrow(1).flexBasis(0));
        this.error.textStyle(style -> style.textWrap(TextWrap.HIDE));  // one line: wrapping would grow the footer
        // Taken after fill, so the template keys fill adds do not count as an edit.
        this.initial = json.toString();
        this.done = primary("embersquesting.editor.done", this::back);
        this.footer.addChildren(this.error, cancel(() -> !json.toString().equals(initial)), this.done);

        validate();
        rebuild();
        // Without this the first tick would see a change and render the same state again.
        this.seen = this.shown = initial;  // the first render IS this state
        this.addEventListener("tick", event -> tick());
    }

    /** The json being edited. */
    public JsonObject json()
    {
        return this.json;
    }

    public boolean valid()
    {
        this.validate();
        return this.value != null;
    }

    @Override
    public void escape()
    {
        escape(() -> !this.json.toString().equals(this.initial));
    }

    @Override
    public void back()
    {
        // Confirm re-validates rather than trusting the last tick, which may predate the latest
        // keystroke.
        if (!this.valid())
        {
            this.flash(this.error);
            return;
        }
        // The layer pops before the callback, so a callback that pushes a layer stacks above the
        // screen beneath.
        this.pop();
        if (this.value instanceof Decoration deco && this.onDecoration != null)
            this.onDecoration.accept(deco);
        else if (this.value instanceof Content content && this.onLine != null)
            this.onLine.accept(Contents.CODEC.encodeStart(JsonOps.INSTANCE, content).getOrThrow().toString());
    }

    private void tick()
    {
        // A clip change probes before anything else, so the size reply can still match this.clip.
        var clip = clip(this.content());
        if (!clip.equals(this.clip))
        {
            this.clip = clip;
            this.probe(clip);
        }
        // Changes come from callbacks; the form rebuilds here, a tick later, not from inside its
        // own handlers.
        if (this.refill || !source(this.content()).equals(this.source))
        {
            this.refill = false;
            this.fill();  // a new source or a changed recipe list
        }
        var now = this.json.toString();
        if (!now.equals(this.seen))
        {
            this.seen = now;
            this.idle = 0;
            this.validate();  // cheap: the status line follows the keys
        }
        else if (!now.equals(this.shown) && ++this.idle >= 10)
        {
            // Settled: re-render the preview.
            this.shown = now;
            this.rebuild();
        }
    }

    /** The content with the keys of its type's template filled in; unknown
     *  types are copied unchanged. */
    private static JsonObject filled(JsonObject content)
    {
        var type = type(content);
        // Filling adds the template's missing keys so the form has a row for each.
        return EditorSchema.TEMPLATES.containsKey(type)
                ? EditorSchema.filled(template(type), content) : content.deepCopy();
    }

    /** The image content's source, read off its keys. Empty outside images. */
    private static String source(JsonObject content)
    {
        return !type(content).equals("image") ? ""
                : content.has("item") ? "item" : "texture";
    }

    /** Switch an image content to item source: strip the texture-only keys
     *  and set the item. */
    static void useItem(JsonObject content, String item)
    {
        // Texture-only keys are removed so a parse does not see both sources at once.
        EditorSchema.TEXTURE_ONLY.forEach(content::remove);
        content.addProperty("item", item);
    }

    public static JsonObject template(String type)
    {
        return JsonParser.parseString(EditorSchema.TEMPLATES.get(type)).getAsJsonObject();
    }

    public static Component name(String type)
    {
        return Component.translatable("embersquesting.content.type." + type);
    }

    private static String type(JsonObject content)
    {
        // A missing or non-primitive type reads as "", which matches no template.
        return content.get("type") instanceof JsonElement element && element.isJsonPrimitive()
                ? element.getAsString() : "";
    }

    private static Component heading(JsonObject json, boolean decoration)
    {
        var content = decoration ? json.getAsJsonObject("content") : json;
        return Component.translatable(decoration
                        ? "embersquesting.editor.edit_decoration" : "embersquesting.editor.edit_content",
                name(type(content)));
    }

    private static Label paneTitle(String key)
    {
        var label = new Label();
        label.setText(Component.translatable(key));
        label.addClass("eq_pane_title");
        return label;
    }

    private JsonObject content()
    {
        return this.decoration ? this.json.getAsJsonObject("content") : this.json;
    }

    /** Rebuild the content fields at the current source — once on open,
     *  again when the image source changes or the recipe list changes. */
    private void fill()
    {
        var content = this.content();
        var type = type(content);
        this.source = source(content);
        // Decorations size through the placement form; images hide the
        // other source's fields.
        var fields = EditorSchema.CONTENTS.getOrDefault(type, List.of()).stream()
                .filter(field -> !this.decoration
                        || (!field.key().equals("width") && !field.key().equals("height")))
                .filter(field -> this.source.isEmpty() || (this.source.equals("item")
                        ? !EditorSchema.TEXTURE_ONLY.contains(field.key())
                        : !field.key().equals("item") && !EditorSchema.ITEM_ONLY.contains(field.key())))
                .toList();
        var form = JsonForm.build(content, fields);
        if (!this.source.isEmpty())
        {
            // Only a change of source rewrites the keys; the form follows next tick.
            var picker = new Selector<String>();
            picker.setCandidates(SOURCES);
            picker.setCandidateUIProvider(UIElementProvider.text(variant ->
                    Component.translatable("embersquesting.editor.image_source." + variant)));
            picker.setSelected(this.source);
            picker.setOnValueChanged(variant ->
            {
                // Setting the current source again must not wipe its keys.
                if (variant.equals(source(content))) return;  // already this source
                // An empty item id switches the source; it fails to parse until a real item is
                // picked.
                if (variant.equals("item")) useItem(content, "");
                else
                {
                    content.remove("item");
                    EditorSchema.ITEM_ONLY.forEach(content::remove);
                    content.addProperty("texture", "");
                }
            });
            form.addChildAt(JsonForm.row(
                    Component.translatable("embersquesting.editor.field.image_source"), picker), 0);
        }
        // Rows inserted at 0, so the last added, recipes or blocks, ends up first, above the image
        // source picker.
        if (type.equals("scene"))
            form.addChildAt(JsonForm.row(
                    Component.translatable("embersquesting.editor.field.blocks"), this.blocks(content)), 0);
        if (type.equals("recipe"))
            form.addChildAt(JsonForm.row(
                    Component.translatable("embersquesting.editor.field.recipes"), this.recipes(content)), 0);
        this.fields.clearAllChildren();
        if (this.decoration)
        {
            this.fields.addChildren(
                    JsonForm.section(name(type)),
                    form,
                    JsonForm.section(Component.translatable("embersquesting.editor.section.placement")),
                    JsonForm.build(this.json, EditorSchema.DECORATION));
        }
        else if (fields.stream().anyMatch(field -> field.kind() == EditorSchema.Kind.COST))
            this.fields.addChildren(JsonForm.section(name(type)), form);
        else
            this.fields.addChild(form);
    }

    /** The scene blocks row: a button opening the builder over this
     *  content (its apply re-fills the form) and a summary of cells and
     *  block kinds. */
    private UIElement blocks(JsonObject content)
    {
        var edit = JsonForm.button("embersquesting.editor.builder.open",
                () -> QuestScreen.layers().push(new SceneBuilder(content, this::fill)));
        edit.setId("eq_scene_blocks");
        edit.layout(l -> l.flexShrink(0));  // the label flexes; the button keeps its words
        int kinds = content.get("key") instanceof JsonObject key ? key.size() : 0;
        var summary = new Label();
        summary.addClass("eq_hint");
        summary.layout(l -> l.flexGrow(1).minWidth(0));
        Description.fit(summary, Component.translatable("embersquesting.editor.builder.summary",
                SceneGrid.cells(SceneBuilder.layers(content.get("layers"))).size(), kinds), summary);
        var row = new UIElement().addClass("eq_form_resource");
        row.addChildren(edit, summary);
        return row;
    }

    /** The recipe field: one row per embedded ref with a remove glyph, and
     *  an add button. Writes "recipe" as a single ref or an array of refs. */
    private UIElement recipes(JsonObject content)
    {
        var refs = new ArrayList<JsonElement>();
        // "recipe" is a single ref or an array; both become one list here, and JSON null means
        // none.
        if (content.get("recipe") instanceof JsonArray array) array.forEach(refs::add);
        else if (content.get("recipe") != null && !content.get("recipe").isJsonNull())
            refs.add(content.get("recipe"));
        var box = new UIElement().addClass("eq_recipe_rows");
        box.layout(l -> l.flexGrow(1).minWidth(0));
        for (int i = 0; i < refs.size(); i++)
        {
            int index = i;
            var ref = refs.get(i);
            // Object refs show their id; plain refs show their string; anything else shows raw
            // json.
            var shown = ref instanceof JsonObject object && object.get("id") instanceof JsonPrimitive id
                    ? id.getAsString() : ref.isJsonPrimitive() ? ref.getAsString() : ref.toString();
            var label = new Label();
            label.layout(l -> l.flexGrow(1).minWidth(0));
            Description.fit(label, Component.literal(shown), label);
            var row = new UIElement().addClass("eq_form_resource");
            row.addChildren(label, JsonForm.glyph("\u00d7", "embersquesting.editor.remove_recipe", () ->
            {
                // The list is rebuilt at refill, so a captured index stays valid for the one click
                // before that.
                refs.remove(index);
                storeRecipes(content, refs);
            }));
            box.addChild(row);
        }
        var add = JsonForm.button("embersquesting.editor.add_recipe", () -> QuestScreen.layers().push(
                new RecipePicker("", ref -> {
                    refs.add(RecipeContent.Ref.CODEC.encodeStart(JsonOps.INSTANCE, ref).getOrThrow());
                    storeRecipes(content, refs);
                })));
        add.setId("eq_recipe_add");
        box.addChild(add);
        return box;
    }

    private void storeRecipes(JsonObject content, List<JsonElement> refs)
    {
        // One ref is stored bare, not as a one-item array; zero refs store an empty array.
        if (refs.size() == 1) content.add("recipe", refs.getFirst());
        else { var array = new JsonArray(); refs.forEach(array::add); content.add("recipe", array); }
        this.refill = true;  // next tick: the form rebuilds its rows
    }

    private void validate()
    {
        DataResult<?> result = this.decoration
                ? Decoration.CODEC.parse(JsonOps.INSTANCE, this.json)
                : Contents.CODEC.parse(JsonOps.INSTANCE, this.json);
        this.value = result.result().orElse(null);
        this.done.setActive(this.value != null);
        // The error label is always rewritten, so a valid parse clears the old message.
        Description.fit(this.error, this.value == null
                ? Component.literal(result.error().map(DataResult.Error::message).orElse("")) : Component.empty(), this.error);
    }

    private void rebuild()
    {
        // An invalid json keeps the last rendered preview.
        if (this.value == null && this.drawn) return;
        // Remember the shown scene's layer and camera pose so an edit
        // keeps the framing.
        var prior = scene(this.view);
        // The layer and pose are read before the old view is cleared, since clearing drops them.
        var layer = prior == null ? 0 : prior.layer();
        Scene before = prior == null ? null : prior.scene();
        var camera = before == null ? null
                : new SceneCamera.Pose(before.getRotationYaw(), before.getRotationPitch(), before.getZoom(),
                        new Vec3(before.getCenter()));
        var priorKey = this.camera;
        this.view.clearAllScrollViewChildren();
        var box = new UIElement().addClass("eq_desc_content");
        if (this.value instanceof Decoration deco)
        {
            // The playing screen's grid: 32px per cell.
            var element = ContentViews.decoration(deco.content());
            // Sized in grid cells at 32px each: a 3 by 2 decoration previews at 96 by 64.
            element.layout(l -> l.width(deco.width() * QuestNode.GRID).height(deco.height() * QuestNode.GRID));
            if (deco.rotation() != 0) element.transform(t -> t.rotation(deco.rotation()));
            box.addClass("eq_content_box");
            box.addChild(element);
        }
        else if (this.value instanceof Content content)
            box.addChild(ContentViews.build(content, null));
        else
        {
            var invalid = new Label();
            invalid.addClass("eq_hint");
            invalid.textStyle(style -> style.textWrap(TextWrap.WRAP).adaptiveHeight(true));
            invalid.setText(Component.translatable("embersquesting.editor.preview.invalid"));
            box.addClass("eq_preview_empty");
            box.addChild(invalid);
        }
        this.drawn = this.value != null;  // only a rendered view is something to keep
        this.view.addScrollViewChild(box);
        var fresh = scene(box);
        // The key is the decoration's inner content, since only a SceneContent has a key.
        this.camera = fresh == null ? ""
                : camera(this.value instanceof Decoration deco ? deco.content() : this.value);
        if (fresh == null || prior == null) return;
        // Keep the layer that was shown, within the new layer count.
        if (prior.layered() && fresh.layered())
            fresh.layer(layer == 0 ? 0 : Math.min(layer, fresh.layers()));
        // Adopt the framing only while the camera keys are unchanged.
        if (camera != null && priorKey.equals(this.camera))
        {
            var pose = fresh.scene();
            pose.setZoom(camera.zoom());
            pose.setCenter(camera.center().toVector3f());
            pose.setCameraYawAndPitch(camera.yaw(), camera.pitch());
        }
    }

    // ---- Video: a clip edit answers with its own size ----

    /** A video content's {@code source}; every other content reads as no clip. */
    private static String clip(JsonObject content)
    {
        // Only a primitive source counts; other shapes read as no clip, which skips probing.
        return type(content).equals("video") && content.get("source") instanceof JsonPrimitive primitive
                ? primitive.getAsString() : "";
    }

    /** A numeric field's value as an int, defaulting to 0. */
    private static int number(JsonObject object, String key)
    {
        return object.get(key) instanceof JsonPrimitive primitive && primitive.isNumber()
                ? primitive.getAsInt() : 0;
    }

    /** The current size as text: a decoration's height, or a content's
     *  width x height. */
    private String sized()
    {
        // A decoration tracks only height, since width stays the author's and the height follows
        // it.
        return this.decoration ? String.valueOf(this.json.get("height"))
                : String.valueOf(this.content().get("width")) + "x" + this.content().get("height");
    }

    /** Ask for the clip's native size and adopt the answer if the clip is
     *  still the current one. */
    private void probe(String clip)
    {
        // A malformed id probes nothing and leaves the size as it is.
        var id = clip.isEmpty() ? null : Identifier.tryParse(clip);
        if (id == null) return;  // no valid id: nothing to ask
        // The reply runs on the client thread, so it can touch the json and the widgets.
        MediaPlayer.size(id).thenAcceptAsync(size ->
        {
            // Only the live clip is worth sizing.
            if (size != null && clip.equals(this.clip)) this.size(size[0], size[1]);
        }, Minecraft.getInstance());
    }

    /** Apply a clip's native size, but only while the size was not set by
     *  hand: a decoration's height follows its width at the clip's ratio,
     *  a content gets the filled width and height. The form's size fields
     *  are updated to match. */
    private void size(int width, int height)
    {
        var now = this.sized();
        // A size counts as untouched if it is the last probed one, the blank one from open, or,
        // for contents, both zero.
        var untouched = now.equals(this.auto)
                || (this.decoration ? now.equals(this.blank)
                        : number(this.content(), "width") == 0
                                && number(this.content(), "height") == 0);
        if (!untouched) return;
        if (this.decoration)
        {
            // A decoration without a numeric width has no ratio to scale from, so it is left
            // alone.
            if (!(this.json.get("width") instanceof JsonPrimitive primitive) || !primitive.isNumber()) return;
            this.json.addProperty("height", Float.valueOf(
                    Decorations.videoHeight(primitive.getAsFloat(), width, height)));
        }
        else
        {
            int[] fill = VideoContent.fill(width, height);
            this.content().addProperty("width", Integer.valueOf(fill[0]));
            this.content().addProperty("height", Integer.valueOf(fill[1]));
        }
        // Recorded so the next probe can tell its own write from a hand edit.
        this.auto = this.sized();
        // Existing rows read the json only at fill: update their text fields.
        var moved = this.decoration ? this.json : this.content();
        for (var key : List.of("width", "height"))
            this.fields.select(".eq_field_" + key)
                    .forEach(element -> ((TextField) element).setText(moved.get(key).getAsString(), false));
    }

    // ---- Camera adoption ----

    /** The first {@link SceneView} in a subtree, or null. */
    @Nullable private static SceneView scene(UIElement root)
    {
        return root.select(".eq_content_scene").findFirst().orElse(null) instanceof SceneView view
                ? view : null;
    }

    /** The camera key of a scene content: yaw, pitch, zoom, ortho and
     *  whether it has a timeline; empty for anything else. */
    private static String camera(@Nullable Object content)
    {
        // Anything but a scene gives "", which never adopts a pose since rebuild skips scene-less
        // views.
        return content instanceof SceneContent scene
                ? scene.yaw() + " " + scene.pitch() + " " + scene.zoom() + " " + scene.ortho()
                        + " " + scene.timeline().isPresent() : "";
    }
}
