package dev.pellatec.embersquesting.client.editor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.texture.SDFRectTexture;
import com.lowdragmc.lowdraglib2.gui.texture.SpriteTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ColorSelector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TagField;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextArea;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Toggle;
import com.lowdragmc.lowdraglib2.gui.ui.event.HoverTooltips;
import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;
import com.mojang.serialization.JsonOps;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.QuestStyles;
import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.client.ui.Scrollers;
import dev.pellatec.embersquesting.client.world.WorldDef;
import dev.pellatec.embersquesting.client.world.WorldDefs;
import dev.pellatec.embersquesting.quest.Book;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.ItemFilter;
import dev.pellatec.embersquesting.quest.ResourceKinds;
import dev.pellatec.embersquesting.quest.content.Contents;
import dev.pellatec.embersquesting.quest.content.Cue;
import dev.pellatec.embersquesting.quest.content.LocateContent;
import dev.pellatec.embersquesting.quest.text.ItemRef;
import dev.vfyjxf.taffy.style.TaffyDimension;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.locale.Language;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector4f;
import org.lwjgl.glfw.GLFW;

/** Builds an editor form from schema fields, one input per field, writing every edit straight back
 into the JSON object it was built from. */
public final class JsonForm {
    /** The characters a resource location may be typed with. */
    private static final String RL = "[a-z0-9_.\\-:/]*";

    /**
     * Pretty-printing lets the raw json editor show a value across several lines, one array entry
     * per line.
     */
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().create();

    private JsonForm() {
    }

    /**
     * Builds a form with no quest ids reserved, so quest pickers in it exclude only quests the
     * list already holds.
     */
    public static UIElement build(JsonObject obj, List<EditorSchema.Field> fields) {
        return build(obj, fields, Set.of());
    }

    /// [#build(JsonObject, List)] with the ids the quest pickers in this form treat as already taken,
    /// so a record cannot pick itself.
    public static UIElement build(JsonObject obj, List<EditorSchema.Field> fields, Set<String> self) {
        // The form is a container only; every edit goes straight into `obj` and its sub-objects,
        // so nothing has to be read back from the widgets.
        UIElement form = new UIElement().addClass("eq_form");
        fill(form, obj, fields, self);
        return form;
    }

    /// Adds a labelled row per field to `form`.
    private static void fill(UIElement form, JsonObject obj, List<EditorSchema.Field> fields, Set<String> self) {
        /// The dimension fields built so far, which **Use Current Position** fills when they are empty.
        List<RefField> dimension = new ArrayList<>(1);
        // Inputs are indexed by field key so that fields which depend on each other (entity and
        // nbt, resource and max_input) can be linked once every row exists.
        Map<String, UIElement> inputs = new HashMap<>();
        for (EditorSchema.Field field : fields) {
            if (field.kind() == EditorSchema.Kind.COST) {
                /// A cost's fields are laid out inline under their own section heading.
                JsonObject cost = obj.get(field.key()) instanceof JsonObject c ? c : new JsonObject();
                // The cost object is attached to `obj` even when it was missing, so the nested
                // form edits an object that is already part of the saved data.
                obj.add(field.key(), cost);
                form.addChild(section(Component.translatable("embersquesting.editor.section.cost")));
                // The cost fields go into this same form rather than a nested one, which is what
                // keeps them inline under the heading.
                fill(form, cost, EditorSchema.COST, self);
                continue;
            }
            if (field.kind() == EditorSchema.Kind.REQUIRE) {
                /// Conditions are edited as an entry list of their own, without a label row.
                form.addChild(new EntryList(obj, field.key(), EditorSchema.CONDITIONS, () -> {
                }));
                continue;
            }
            if (field.kind() == EditorSchema.Kind.MARKER) {
                form.addChild(marker(obj, field));
                continue;
            }
            UIElement gate = field.kind() == EditorSchema.Kind.CLICK
                    ? new UIElement().addClass("eq_form_click_gate") : null;
            // A click field with a gate gets its gated fields in a row of their own under its
            // input, added once the row is placed.
            UIElement input = field.kind() == EditorSchema.Kind.POS ? pos(obj, field.key(), dimension)
                    : gate != null ? click(obj, field, gate) : input(obj, field, self);
            // Only a dimension input that really is a `RefField` can be filled in by **Use Current
            // Position**.
            if (field.kind() == EditorSchema.Kind.DIMENSION && input instanceof RefField ref) {
                dimension.add(ref);
            }
            inputs.put(field.key(), input);
            form.addChild(row(Component.translatable("embersquesting.editor.field." + field.label()), input));
            if (gate != null) {
                form.addChild(gate);
            }
        }
        /// Data picked along with an entity is typed into the form's nbt field.
        if (inputs.get("entity") instanceof RefField entity && inputs.get("nbt") instanceof TextField nbt) {
            // Only wired when both keys exist in this form and the nbt input is a plain text
            // field.
            entity.withData(data -> retype(nbt, data));
        }
        /// Mana takes no input limit, so the max_input row is cleared and hidden while it is chosen.
        UIElement resource = inputs.get("resource");
        if (resource != null && inputs.get("max_input") instanceof TextField max) {
            UIElement row = max.getParent();
            // The value is polled every tick rather than through a change listener, because the
            // resource input may be a composite that writes `obj` directly.
            resource.addEventListener("tick", e -> {
                JsonElement resourceValue = obj.get("resource");
                // Anything but a primitive under `resource` counts as not mana.
                boolean mana = resourceValue instanceof JsonPrimitive p && p.getAsString().equals(ResourceKinds.MANA.id());
                // The stored limit is removed once; after that the key is absent and the text is
                // left alone.
                if (mana && obj.has("max_input")) {
                    obj.remove("max_input");
                    max.setText("");
                }
                // Display changes only when the state actually flips, so the row is not re-laid
                // out on every tick.
                if (row.isDisplayed() == mana) {
                    row.setDisplay(!mana);
                }
            });
        }
    }

    /** A labelled, ruled heading that carves a long form into blocks. */
    public static UIElement section(Component text) {
        Label label = new Label();
        label.setText(text);
        label.addClass("eq_section_title");
        UIElement head = new UIElement().addClass("eq_section_head");
        head.addChildren(label, new UIElement().addClass("eq_rule"));
        return head;
    }

    public static UIElement row(Component text, UIElement input) {
        UIElement row = new UIElement().addClass("eq_form_row");
        // A multi-line area gets a taller row style.
        if (input instanceof TextArea) {
            row.addClass("eq_desc_row");
        }
        row.addChildren(label(text), input);
        tip(row, text);
        return row;
    }

    /// Gives the element a tooltip of the name followed by its description, one grey line per line of
    /// the description. Only translated names with a `.tip` entry get one.
    static void tip(UIElement element, Component name) {
        // Names that are literals or have no `.tip` translation get no tooltip listener at all.
        if (!(name.getContents() instanceof TranslatableContents contents)
                || !Language.getInstance().has(contents.getKey() + ".tip")) {
            return;
        }
        element.addEventListener("hoverTooltips", e -> {
            List<Component> lines = new ArrayList<>();
            lines.add(name);
            // A tip such as "First line\nSecond line" becomes two grey lines under the name.
            for (String line : tipText(contents.getKey()).split("\n")) {
                lines.add(Component.literal(line).withStyle(net.minecraft.ChatFormatting.GRAY));
            }
            // The list is copied so the tooltip does not share the builder list.
            e.hoverTooltips = new HoverTooltips(List.copyOf(lines), null, null, null, null);
        });
    }

    /// The translated description under `key + ".tip"`.
    public static String tipText(String key) {
        return Language.getInstance().getOrDefault(key + ".tip");
    }

    public static Label label(Component text) {
        Label label = new Label();
        label.addClass("eq_form_label");
        // `Description.fit` sets the label text; it is given the label twice, once as the target
        // and once as the element to fit.
        Description.fit(label, text, label);
        tip(label, text);
        return label;
    }

    public static Button button(String key, Runnable action) {
        Button button = new Button();
        button.setText(Component.translatable(key));
        button.setOnClick(e -> action.run());
        return button;
    }

    /// A textless icon button styled by `cls`, with its meaning as a translated tooltip.
    public static Button icon(String cls, String tipKey, Runnable action) {
        Button button = new Button().noText();
        button.addClass("eq_icon_btn");
        button.addClass(cls);
        button.setOnClick(e -> action.run());
        button.addEventListener("hoverTooltips", e -> e.hoverTooltips = new HoverTooltips(
                List.of(Component.translatable(tipKey)), null, null, null, null));
        return button;
    }

    /// An [#icon] drawn as a short text glyph rather than a sprite.
    public static Button glyph(String text, String tipKey, Runnable action) {
        Button button = new Button();
        // The glyph is set as plain text, not as a translation key.
        button.setText(text, false);
        button.addClass("eq_icon_btn");
        button.addClass("eq_icon_text");
        button.setOnClick(e -> action.run());
        button.addEventListener("hoverTooltips", e -> e.hoverTooltips = new HoverTooltips(
                List.of(Component.translatable(tipKey)), null, null, null, null));
        return button;
    }

    public static TextField text(String value, String regex) {
        TextField field = new TextField();
        // The regex limits what can be typed at all, so the text must already satisfy it when it
        // is set below.
        field.setTextRegexValidator(regex);
        field.setText(value);
        // An empty placeholder is set so that no default hint shows in a blank field.
        field.textFieldStyle(style -> style.placeholder(net.minecraft.network.chat.Component.empty()));
        return field;
    }

    /// Replaces a text field's value by clearing it and inserting the new text.
    static void retype(TextField field, String value) {
        // Clearing without notifying and then inserting means the responder fires once, with the
        // new text.
        field.setText("", false);
        field.insertText(value);
    }

    /** The widget a value of this kind is edited with, writing through to `obj` on every change. */
    static UIElement input(JsonObject obj, EditorSchema.Field field) {
        return input(obj, field, Set.of());
    }

    private static UIElement input(JsonObject obj, EditorSchema.Field field, Set<String> self) {
        String key = field.key();
        JsonElement value = obj.get(key);
        return switch (field.kind()) {
            // Only a primitive value is shown; an array or object under a scalar key shows as
            // blank.
            case STRING, RL, INT, FLOAT -> scalar(obj, field, value != null && value.isJsonPrimitive()
                    ? value.getAsString() : "");
            case COLOR -> color(obj, field);
            case TEXTURE -> resource(obj, field, ResourcePicker.Kind.TEXTURE);
            case NBT -> resource(obj, field, ResourcePicker.Kind.NBT);
            case XML -> resource(obj, field, ResourcePicker.Kind.XML);
            case VIDEO -> resource(obj, field, ResourcePicker.Kind.VIDEO);
            case AUDIO -> resource(obj, field, ResourcePicker.Kind.AUDIO);
            case CUES -> {
                UIElement box = new UIElement().addClass("eq_form_cues");
                cues(box, obj, field);
                yield box;
            }
            case TEXT -> area(obj, key);
            case BOOL -> {
                Toggle toggle = new Toggle().noText();
                // When the key is absent the toggle starts from the schema default in
                // `EditorSchema.ON`.
                toggle.setOn(on(obj, field));
                // Any toggle writes an explicit boolean, even when it matches the default.
                toggle.setOnToggleChanged(on -> obj.addProperty(key, on));
                yield toggle;
            }
            case ENUM -> {
                String current = chosen(obj, field);
                Selector<String> selector = new Selector<>();
                // A stored value that the options don't list is still offered, so it can be shown
                // and kept.
                selector.setCandidates(choices(field, current));
                selector.setCandidateUIProvider(option(field));
                selector.setSelected(current);
                selector.setOnValueChanged(v -> choose(obj, key, v));
                yield selector;
            }
            case FLAGS -> flags(obj, field);
            case STYLE -> {
                String current = value != null && value.isJsonPrimitive() ? value.getAsString() : "";
                Selector<String> selector = new Selector<>();
                selector.setCandidates(Stream.concat(
                        Stream.of("", current), QuestStyles.names().stream()).distinct().toList());
                selector.setCandidateUIProvider(UIElementProvider.text(
                        v -> v == null || v.isEmpty()
                                ? Component.translatable("embersquesting.editor.style.inherit")
                                : Component.literal(v)));
                selector.setSelected(current);
                selector.setOnValueChanged(v -> {
                    // Choosing inherit removes the key instead of storing an empty string.
                    if (v.isEmpty()) {
                        obj.remove(key);
                    } else {
                        obj.addProperty(key, v);
                    }
                });
                yield selector;
            }
            case ITEM -> ref(obj, key, RefField.Kind.ITEM);
            // Item-or-tag always uses the `item` and `tag` keys, whatever the field key is.
            case ITEM_OR_TAG -> match(obj, "item", RefField.Kind.ITEM_OR_TAG);
            case ITEM_SPEC -> new RefField(RefField.Kind.ITEM_OR_TAG,
                    value != null && value.isJsonPrimitive() ? value.getAsString() : "",
                    v -> obj.addProperty(key, v));
            case BLOCK -> ref(obj, key, RefField.Kind.BLOCK);
            case BLOCK_OR_TAG -> ref(obj, key, RefField.Kind.BLOCK_OR_TAG);
            case FILTER -> filter(obj);
            case ITEMS -> stacks(obj, key);
            case ENTITY -> ref(obj, key, RefField.Kind.ENTITY);
            // Entity-or-tag always uses the `entity` and `tag` keys.
            case ENTITY_OR_TAG -> match(obj, "entity", RefField.Kind.ENTITY_OR_TAG);
            case ENTITY_REF -> ref(obj, key, RefField.Kind.ENTITY_OR_TAG);
            case FLUID_OR_TAG -> ref(obj, key, RefField.Kind.FLUID_OR_TAG);
            // A position built here has no dimension fields to fill in.
            case POS -> pos(obj, key, List.of());
            case VEC3 -> vec3(obj, key);
            case VEC2 -> vec2(obj, key);
            case ADVANCEMENT -> ref(obj, key, RefField.Kind.ADVANCEMENT);
            case QUEST -> ref(obj, key, RefField.Kind.QUEST);
            case QUESTS -> quests(obj, key, self);
            case CLICK -> click(obj, field, null);
            case COST -> {
                // As in `fill`, the cost object is attached before it is edited.
                JsonObject cost = obj.get(key) instanceof JsonObject c ? c : new JsonObject();
                obj.add(key, cost);
                yield build(cost, EditorSchema.COST);
            }
            case REQUIRE -> new EntryList(obj, key, EditorSchema.CONDITIONS, () -> {
            });
            case COMPLETE -> complete(obj, field);
            case DIMENSION -> ref(obj, key, RefField.Kind.DIMENSION);
            case BIOME -> ref(obj, key, RefField.Kind.BIOME);
            case STRUCTURE -> ref(obj, key, RefField.Kind.STRUCTURE);
            case LOOT_TABLE -> ref(obj, key, RefField.Kind.LOOT_TABLE);
            case TABLE -> table(obj, key);
            case ENTRIES -> entries(obj, key,
                    EditorSchema.ENTRIES.getOrDefault(field.lang(),
                            EditorSchema.ENTRIES.getOrDefault(key, List.of())));
            case STEPS -> {
                /// Steps are edited on the timeline screen, opened from here.
                Button open = button("embersquesting.editor.timeline.open",
                        () -> QuestScreen.layers().push(new SceneTimeline(obj)));
                open.setId("eq_timeline_open");
                yield open;
            }
            case JSON -> json(obj, key);
            case TAG -> tag(obj, key);
            case EMBLEM -> emblem(obj, key);
            case BLOCKS -> blocks(obj, key);
            case COLORS -> colors(obj, key);
            case EFFECT -> ref(obj, key, RefField.Kind.EFFECT);
            case ATTRIBUTE -> ref(obj, key, RefField.Kind.ATTRIBUTE);
            case STAT -> ref(obj, key, RefField.Kind.STAT);
            case SOUND -> ref(obj, key, RefField.Kind.SOUND);
            case PARTICLE -> ref(obj, key, RefField.Kind.PARTICLE);
            case TRIGGER -> ref(obj, key, RefField.Kind.TRIGGER);
            case PROFESSION -> ref(obj, key, RefField.Kind.PROFESSION);
            case MOD -> ref(obj, key, RefField.Kind.MOD);
            case MODS -> refs(obj, key, RefField.Kind.MOD);
            // The current value is offered even when it is blank or refers to a chapter that is
            // not loaded.
            case CHAPTER -> chapters(value != null && value.isJsonPrimitive() ? value.getAsString() : "",
                    v -> choose(obj, key, v));
            case LOCATE_REF -> locate(obj, key);
            case RESOURCE -> modResource(obj, key);
            case MARKER -> marker(obj, field);
        };
    }

    /// How a choosable value under `field`'s language is named. A value the options don't list is shown
    /// raw; a world without its own lang entry is named by its world definition.
    private static UIElementProvider<String> option(EditorSchema.Field field) {
        return v -> {
            // A blank value is named by the `default` entry, for example
            // `embersquesting.editor.<lang>.default`.
            String lang = "embersquesting.editor." + field.lang() + "." + (v == null || v.isEmpty() ? "default" : v);
            // Blank or listed values are translated; anything else is shown literally.
            Component text = v == null || v.isEmpty() || field.options().contains(v)
                    ? field.key().equals("world") && !Language.getInstance().has(lang)
                    ? Component.literal(WorldDefs.label(WorldDefs.name(v)))
                    : Component.translatable(lang)
                    : Component.literal(v);
            UIElement option = UIElementProvider.text(s -> text).apply(v);
            tip(option, text);
            return option;
        };
    }

    /// A choice whose chosen type may bring extra fields, shown in a sub-form under the selector and
    /// rebuilt whenever the choice changes.
    public static UIElement marker(JsonObject obj, EditorSchema.Field field) {
        String key = field.key();
        // The existing sub-object is reused so that its fields survive; when the key holds a bare
        // type name, a fresh object is used.
        JsonObject full = obj.get(key) instanceof JsonObject old ? old : new JsonObject();
        UIElement box = new UIElement().addClass("eq_form_optional");
        UIElement slot = new UIElement().addClass("eq_form_optional_body");
        Consumer<String> fill = type -> {
            List<EditorSchema.Field> extra = EditorSchema.MARKERS.getOrDefault(type, List.of());
            /// Fields that don't belong to the chosen type are dropped.
            List.copyOf(full.keySet()).stream()
                    .filter(k -> !k.equals("type") && extra.stream().noneMatch(f -> f.key().equals(k)))
                    .forEach(full::remove);
            slot.clearAllChildren();
            slot.setDisplay(!extra.isEmpty());
            if (extra.isEmpty()) {
                /// With no extra fields the stored value goes back to the bare type name.
                if (obj.has(key)) {
                    obj.addProperty(key, type);
                }
                return;
            }
            // The type is written into the sub-object, which replaces any bare string under the
            // key.
            full.addProperty("type", type);
            obj.add(key, full);
            // The sub-form is built over `full`, so its edits land in the stored object.
            slot.addChild(build(full, extra));
        };
        String current = chosen(obj, field);
        Selector<String> selector = new Selector<>();
        selector.setCandidates(choices(field, current));
        selector.setCandidateUIProvider(option(field));
        selector.setSelected(current);
        selector.setOnValueChanged(v -> {
            // The bare name is written first; `fill` then turns it back into an object when the
            // type has extra fields.
            obj.addProperty(key, v);
            fill.accept(v);
        });
        // The first fill runs with the stored choice, which also drops stray fields from an
        // existing object.
        fill.accept(current);
        box.addChildren(row(Component.translatable("embersquesting.editor.field." + field.label()), selector), slot);
        return box;
    }

    /// A locate target whose input follows the stored `kind`: a structure, biome or entity picker, or a
    /// plain resource-location field for any other kind. Checked every tick, so the input swaps when the
    /// kind changes.
    private static UIElement locate(JsonObject obj, String key) {
        UIElement box = new UIElement().addClass("eq_form_resource");
        // `shown` is the kind the current input was built for; `null` means the first build has
        // not happened yet.
        String[] shown = {null};
        Runnable fill = () -> {
            // A missing `kind` is read as structure.
            String kind = obj.get("kind") instanceof JsonPrimitive k
                    ? k.getAsString() : LocateContent.Kind.STRUCTURE.getSerializedName();
            // Rebuilding only when the kind differs stops the tick listener from resetting the
            // input every frame.
            if (kind.equals(shown[0])) {
                return;
            }
            /// Changing the kind drops the old target rather than carrying it across.
            String value = shown[0] == null && obj.get(key) instanceof JsonPrimitive p
                    ? p.getAsString() : "";
            if (shown[0] != null) {
                // On a kind change the old target is removed from the data, not just hidden.
                obj.remove(key);
            }
            shown[0] = kind;
            box.clearAllChildren();
            Consumer<String> set = v -> {
                if (v.isEmpty()) {
                    obj.remove(key);
                } else {
                    obj.addProperty(key, v);
                }
            };
            var picker = switch (kind) {
                case "structure" -> RefField.Kind.STRUCTURE;
                case "biome" -> RefField.Kind.BIOME;
                case "entity" -> RefField.Kind.ENTITY_OR_TAG;
                // Any other kind, including an unknown one, falls back to a typed resource
                // location.
                default -> null;
            };
            if (picker != null) {
                box.addChild(new RefField(picker, value, set).layout(l -> l.flexGrow(1).flexShrink(1).minWidth(0)));
            } else {
                // The leading `#` is optional, so a tag can be typed as well as an id.
                TextField input = text(value, "#?" + RL);
                input.setTextResponder(set);
                box.addChild(input);
            }
        };
        fill.run();
        // The kind is re-read every tick because it is edited by another input in the same form.
        box.addEventListener("tick", e -> fill.run());
        return box;
    }

    /// A mod resource kind chosen from the supported kinds, with a variant field beside it shown only
    /// for kinds that take one.
    private static UIElement modResource(JsonObject obj, String key) {
        UIElement box = new UIElement().addClass("eq_form_resource");
        UIElement variantBox = new UIElement().layout(l -> l.flexGrow(1).flexShrink(1).minWidth(0));
        Runnable fill = () -> {
            // The variant input is rebuilt from scratch each time, so it always shows the stored
            // value.
            variantBox.clearAllChildren();
            ResourceKinds.Kind kind = obj.get(key) instanceof JsonPrimitive p ? ResourceKinds.get(p.getAsString()) : null;
            // A missing, unknown or variant-less kind drops any stored variant.
            if (kind == null || !kind.variants()) {
                obj.remove("variant");
                return;
            }
            TextField variant = text(obj.get("variant") instanceof JsonPrimitive p
                    ? p.getAsString() : "", RL);
            variant.textFieldStyle(s -> s.placeholder(Component
                    .translatable("embersquesting.editor.resource.variant").withStyle(ChatFormatting.GRAY)));
            variant.setTextResponder(v -> {
                if (v.isEmpty()) {
                    obj.remove("variant");
                } else {
                    obj.addProperty("variant", v);
                }
            });
            variantBox.addChild(variant);
        };
        String current = obj.get(key) instanceof JsonPrimitive p ? p.getAsString() : "";
        // Only supported kinds are offered.
        List<String> ids = ResourceKinds.all().stream().map(ResourceKinds.Kind::id).filter(ResourceKinds.supported).toList();
        Selector<String> selector = new Selector<>();
        /// A stored kind that isn't supported stays offered, so the selector can still show it.
        selector.setCandidates(current.isEmpty() || ids.contains(current) ? ids
                : Stream.concat(ids.stream(), Stream.of(current)).toList());
        selector.setCandidateUIProvider(UIElementProvider.text(v -> {
            ResourceKinds.Kind kind = v == null ? null : ResourceKinds.get(v);
            return kind == null
                    ? Component.literal(v == null ? "" : v)
                    : Component.translatable("embersquesting.editor.resource.option",
                            kind.name(""), kind.modName());
        }));
        // A blank value is left unselected rather than selecting an empty candidate.
        if (!current.isEmpty()) {
            selector.setSelected(current);
        }
        selector.setOnValueChanged(v -> {
            // `choose` removes the key on an empty choice and otherwise keeps an object's other
            // fields.
            choose(obj, key, v);
            // Refills after storing, so the variant box follows the new kind.
            fill.run();
        });
        fill.run();
        box.addChildren(selector, variantBox);
        return box;
    }

    /// A list of references of one kind, one row each with a remove button, and a `+` that opens the
    /// picker. Duplicates are not added.
    private static UIElement refs(JsonObject obj, String key, RefField.Kind kind) {
        UIElement list = new UIElement().addClass("eq_rows");
        // Held in an array so the lambda can call itself to rebuild.
        Runnable[] fill = new Runnable[1];
        fill[0] = () -> {
            list.clearAllChildren();
            JsonElement raw = obj.get(key);
            // When the key is missing, a detached array is used; it is attached only when
            // something is added.
            JsonArray ids = raw instanceof JsonArray array ? array : new JsonArray();
            for (int i = 0; i < ids.size(); i++) {
                // The index is fixed when the row is built, which stays valid because every change
                // rebuilds all rows.
                int index = i;
                Runnable remove = () -> {
                    ids.remove(index);
                    if (ids.isEmpty()) {
                        // Removing the last id removes the key rather than leaving `[]`.
                        obj.remove(key);
                    }
                    fill[0].run();
                };
                UIElement row = new UIElement().addClass("eq_entry_row");
                row.addChildren(
                        new RefField(kind, ids.get(i).getAsString(), v -> {
                            if (v.isEmpty()) {
                                remove.run();
                            } else if (!ids.contains(new JsonPrimitive(v))) {
                                ids.set(index, new JsonPrimitive(v));
                            }
                        }),
                        icon("eq_ic_remove", "embersquesting.editor.remove", remove));
                list.addChild(row);
            }
            list.addChild(glyph("+", "embersquesting.editor.add", () ->
                    QuestScreen.layers().push(RefField.picker(kind, "", picked -> {
                        // An empty pick, or an id that is already listed, adds nothing, but the
                        // list is still rebuilt.
                        if (!picked.isEmpty() && !ids.contains(new JsonPrimitive(picked))) {
                            ids.add(picked);
                            // Re-adding the array attaches it when it started detached.
                            obj.add(key, ids);
                        }
                        fill[0].run();
                    }))));
        };
        fill[0].run();
        return list;
    }

    /// The loaded chapters as named choices, in chapter order. A saved id that is no longer loaded stays
    /// offered, marked red.
    private static Selector<String> chapters(String value, java.util.function.Consumer<String> set) {
        var chapters = ClientQuests.book().chapters();
        Selector<String> selector = new Selector<>();
        selector.setCandidates(Stream.concat(
                Stream.of(value),
                chapters.values().stream().sorted(Comparator.comparingInt(Chapter::order)).map(Chapter::id)
        ).distinct().toList());
        selector.setCandidateUIProvider(UIElementProvider.text(v -> v == null || v.isEmpty()
                ? Component.translatable("embersquesting.editor.choose")
                : chapters.get(v) instanceof Chapter c ? Description.legacy(c.title())
                : Component.literal(v).withStyle(ChatFormatting.RED)));
        selector.setSelected(value);
        selector.setOnValueChanged(set);
        return selector;
    }

    /// The loaded books as named choices, in book order. A saved id that is no longer loaded stays
    /// offered, marked red.
    private static Selector<String> books(String value, java.util.function.Consumer<String> set) {
        var books = ClientQuests.book().books();
        Selector<String> selector = new Selector<>();
        selector.setCandidates(Stream.concat(
                Stream.of(value),
                books.values().stream().sorted(Comparator.comparingInt(Book::order)).map(Book::id)
        ).distinct().toList());
        selector.setCandidateUIProvider(UIElementProvider.text(v -> v == null || v.isEmpty()
                ? Component.translatable("embersquesting.editor.choose")
                : books.get(v) instanceof Book b
                ? b.title().isEmpty() ? Component.literal(v) : Description.legacy(b.title())
                : Component.literal(v).withStyle(ChatFormatting.RED)));
        selector.setSelected(value);
        selector.setOnValueChanged(set);
        return selector;
    }

    /** The choice a key stores, either as a primitive or as an object holding its `type`; boolean
     `slice` and `autoplay` values are read as their named choices, and a missing one as the first
     option. */
    static String chosen(JsonObject obj, EditorSchema.Field field) {
        JsonElement value = obj.get(field.key());
        // An object-shaped value is read by its `type`.
        if (value instanceof JsonObject full) {
            value = full.get("type");
        }
        // A missing key reads as the first option, so `options` must not be empty. For example,
        // `slice: true` reads as "upto" and `autoplay: false` reads as "off".
        return value == null ? field.options().getFirst()
                : value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()
                && field.key().equals("slice") ? value.getAsBoolean() ? "upto" : "off"
                : value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()
                && field.key().equals("autoplay") ? value.getAsBoolean() ? "on" : "off"
                : value.getAsString();
    }

    /** The choices to offer, with a saved value the options don't list added at the end rather than
     dropped. */
    static List<String> choices(EditorSchema.Field field, String current) {
        // For options [a, b] and a stored "c", this returns [a, b, c].
        return field.options().contains(current) ? field.options()
                : Stream.concat(field.options().stream(), Stream.of(current)).toList();
    }

    /** Stores a choice under `key`. An object-shaped key takes it as its `type`, keeping its fields; an
     empty choice removes the key. */
    static void choose(JsonObject obj, String key, @org.jetbrains.annotations.Nullable String v) {
        if (v == null || v.isEmpty()) {
            // Empty removes the key, even when it held an object with extra fields.
            obj.remove(key);
        } else if (obj.get(key) instanceof JsonObject full) {
            full.addProperty("type", v);
        } else {
            obj.addProperty(key, v);
        }
    }

    /// Options a field may turn on together, one toggle each, stored as an array. A key holding a single
    /// name is read as that one option.
    private static UIElement flags(JsonObject obj, EditorSchema.Field field) {
        String key = field.key();
        // A stored single string such as "x" is read as ["x"]; the list is kept and mutated across
        // toggles.
        List<String> on = new ArrayList<>(obj.get(key) instanceof JsonPrimitive one ? List.of(one.getAsString())
                : strings(obj.get(key)));
        UIElement box = new UIElement().addClass("eq_form_flags");
        for (String option : field.options()) {
            Toggle toggle = new Toggle();
            toggle.setText(Component.translatable("embersquesting.editor." + key + "." + option));
            toggle.setOn(on.contains(option));
            toggle.layout(l -> l.widthPercent(50));
            toggle.setOnToggleChanged(set -> {
                // The option is removed first so that turning it on never adds a duplicate.
                on.remove(option);
                if (set) {
                    on.add(option);
                }
                /// Written in option order, numeric options as numbers.
                JsonArray picked = new JsonArray();
                // Purely numeric options are stored as numbers, so with options [1, 3, "fast"] and
                // 3 and fast on, the array is [3, "fast"].
                field.options().stream().filter(on::contains).forEach(v -> picked.add(v.matches("\\d+")
                        ? new JsonPrimitive(Integer.parseInt(v)) : new JsonPrimitive(v)));
                // Turning every option off removes the key.
                if (picked.isEmpty()) {
                    obj.remove(key);
                } else {
                    obj.add(key, picked);
                }
            });
            box.addChild(toggle);
        }
        return box;
    }

    /** Whether a boolean key reads as on, falling back to the schema's default when it is absent. */
    static boolean on(JsonObject obj, EditorSchema.Field field) {
        // A non-boolean primitive is read with `getAsBoolean`, which treats anything but "true" as
        // false.
        return obj.get(field.key()) instanceof JsonPrimitive value ? value.getAsBoolean()
                : EditorSchema.ON.contains(field.key());
    }

    /// A block position typed as `x y z`, with a button that fills in the player's position and, for
    /// empty dimension fields, the player's dimension.
    private static UIElement pos(JsonObject obj, String key, List<RefField> dimension) {
        // The stored value is shown only when it is a three-entry array; anything else starts
        // blank.
        String value = obj.get(key) instanceof JsonArray array && array.size() == 3
                ? array.get(0).getAsInt() + " " + array.get(1).getAsInt() + " " + array.get(2).getAsInt() : "";
        // This regex allows partial input while typing, such as "-" or "12 ", of up to eight
        // digits per number.
        TextField input = text(value, "-?\\d{0,8}( -?\\d{0,8}){0,2}");
        /// An incomplete position removes the key and is marked as an error.
        input.setTextResponder(s -> {
            // For example, "10 -5 3" stores [10, -5, 3], while "10 -5" removes the key.
            JsonArray xyz = pos(s);
            if (xyz == null) {
                obj.remove(key);
            } else {
                obj.add(key, xyz);
            }
            // A blank field is not marked; only partial text is.
            partial(input, xyz == null && !s.isEmpty());
        });
        UIElement box = new UIElement().addClass("eq_form_resource");
        box.addChildren(input, glyph("\u2316", "embersquesting.editor.use_position", () -> {
            Minecraft mc = Minecraft.getInstance();
            // The button reads the client player, so it is meant for use in a world.
            BlockPos at = mc.player.blockPosition();
            // `setText` goes through the responder, so the position is stored and the error mark
            // is cleared.
            input.setText(at.getX() + " " + at.getY() + " " + at.getZ());
            /// Empty dimension fields take the player's dimension; filled ones are left alone.
            String here = mc.player.level().dimension().identifier().toString();
            // The dimension is stored as the id string of the player's current level.
            dimension.stream().filter(ref -> ref.value().isEmpty()).forEach(ref -> ref.pick(here));
        }));
        return box;
    }

    /// Marks a field whose text is neither blank nor complete.
    static void partial(TextField input, boolean bad) {
        if (bad) {
            input.addClass("eq_form_error");
        } else {
            input.removeClass("eq_form_error");
        }
    }

    /** A block position read from `x y z`, or `null` while it is mid-typed. */
    static @Nullable JsonArray pos(String text) {
        // Each coordinate must have one to eight digits, so the `parseInt` below cannot overflow.
        if (!text.matches("-?\\d{1,8} -?\\d{1,8} -?\\d{1,8}")) {
            return null;
        }
        JsonArray xyz = new JsonArray();
        // The regex allows exactly one space between numbers, so splitting gives exactly three
        // parts.
        for (String part : text.split(" ")) {
            xyz.add(Integer.parseInt(part));
        }
        return xyz;
    }

    /** A 3D point typed as `x y z`. */
    private static TextField vec3(JsonObject obj, String key) {
        // Numbers are formatted with `SceneKeys.num`, the same form that `floats` stores.
        String value = SceneKeys.vec(obj.get(key)) instanceof Vec3 at
                ? SceneKeys.num(at.x).getAsString() + " " + SceneKeys.num(at.y).getAsString()
                + " " + SceneKeys.num(at.z).getAsString() : "";
        return floats(obj, key, value, 3);
    }

    /// A 2D point typed as `x y`.
    private static TextField vec2(JsonObject obj, String key) {
        return floats(obj, key, vec2Text(obj, key), 2);
    }

    /// The `x y` a 2D vector key holds, or blank when it holds none.
    static String vec2Text(JsonObject obj, String key) {
        // The text is shown only for a two-entry array of primitives; otherwise it is blank.
        return obj.get(key) instanceof JsonArray array
                && array.size() == 2
                && array.get(0).isJsonPrimitive() && array.get(1).isJsonPrimitive()
                ? SceneKeys.num(array.get(0).getAsDouble()).getAsString()
                + " " + SceneKeys.num(array.get(1).getAsDouble()).getAsString() : "";
    }

    /// A field of exactly `count` numbers; while incomplete the key is removed and the field marked.
    private static TextField floats(JsonObject obj, String key, String value, int count) {
        // The typing regex lets partial input through; the parse regex in `floats(String, int)`
        // decides when it is stored.
        TextField input = text(value, floatsRegex(count));
        input.setTextResponder(s -> {
            JsonArray parsed = floats(s, count);
            if (parsed == null) {
                // Partial input removes the key, so the data never holds too few numbers.
                obj.remove(key);
            } else {
                obj.add(key, parsed);
            }
            partial(input, parsed == null && !s.isEmpty());
        });
        return input;
    }

    /// What typing may pass through while a sign, a fraction or a further number is still arriving.
    static String floatsRegex(int count) {
        // For a count of 3 this allows up to two more numbers after the first, each with up to
        // seven whole digits and four decimals. Every digit run may still be empty while typing.
        return "-?\\d{0,7}(\\.\\d{0,4})?( -?\\d{0,7}(\\.\\d{0,4})?){0," + (count - 1) + "}";
    }

    /** A point read from `x y z`, or `null` while it is mid-typed. */
    static @Nullable JsonArray vec3(String text) {
        return floats(text, 3);
    }

    /// Exactly `count` space-separated numbers, or `null` while they are mid-typed.
    static @Nullable JsonArray floats(String text, int count) {
        // For a count of 2 the text needs exactly two numbers, so "1.5 -2" gives [1.5, -2], and
        // "1. 2" or "1.5" give `null`.
        if (!text.matches("-?\\d{1,7}(\\.\\d{1,4})?( -?\\d{1,7}(\\.\\d{1,4})?){" + (count - 1) + "}")) {
            return null;
        }
        JsonArray values = new JsonArray();
        // The regex allows single spaces only, so the split yields exactly `count` parts.
        for (String part : text.split(" ")) {
            values.add(SceneKeys.num(Double.parseDouble(part)));
        }
        return values;
    }

    /// A reference picker for `key`. The `icon` key gets the icon picker; an item in an `item`-typed
    /// object also carries its `components`.
    private static RefField ref(JsonObject obj, String key, RefField.Kind kind) {
        // Only a primitive is shown; anything else starts blank.
        String value = obj.get(key) instanceof JsonElement e && e.isJsonPrimitive() ? e.getAsString() : "";
        if (key.equals("icon")) {
            // The `icon` key always uses the icon picker, whatever `kind` is.
            return RefField.icon(value, v -> {
                if (v.isEmpty()) {
                    obj.remove(key);
                } else {
                    obj.addProperty(key, v);
                }
            });
        }
        /// An item's id and its `components` are edited together as one spec and written back to their
        /// own keys.
        boolean item = kind == RefField.Kind.ITEM;
        // For an item in an `item`-typed object, the picker shows the id with its components
        // appended.
        RefField field = new RefField(kind, item ? spec(obj, value, components(obj)) : value,
                v -> {
                    if (v.isEmpty()) {
                        obj.remove(key);
                    } else if (item) {
                        item(obj, key, v);
                    } else {
                        obj.addProperty(key, v);
                    }
                });
        /// Without components only the bare item is picked.
        return item && !components(obj) ? field.withoutData() : field;
    }

    /// Writes an item spec's id to `key` and, where the object keeps components, its nbt to
    /// `components`.
    static void item(JsonObject obj, String key, String spec) {
        item(obj, key, spec, components(obj));
    }

    private static void item(JsonObject obj, String key, String spec, boolean components) {
        // The spec is parsed with a count of 1; only the item id and nbt are used.
        ItemRef ref = ItemRef.parse(spec, 1);
        obj.addProperty(key, ref.item());
        // Objects of other types never gain or lose a `components` key here.
        if (!components) {
            return;
        }
        // Picking a bare item clears components that were stored before.
        if (ref.nbt().isEmpty()) {
            obj.remove("components");
        } else {
            obj.addProperty("components", ref.nbt());
        }
    }

    /// Whether the object is `item`-typed, the one type that keeps item components.
    private static boolean components(JsonObject obj) {
        return obj.get("type") instanceof JsonElement e
                && e.isJsonPrimitive() && e.getAsString().equals("item");
    }

    /// The item id with its stored `components` appended, as the picker shows it.
    private static String spec(JsonObject obj, String id, boolean components) {
        // The components are appended directly to the id, so they must be stored in the picker's
        // spec form.
        return !id.isEmpty() && components && obj.get("components") instanceof JsonElement e && e.isJsonPrimitive() ? id + e.getAsString() : id;
    }

    /// A reward table reference, with buttons to edit the chosen table or create a new one, which is then
    /// picked.
    private static UIElement table(JsonObject obj, String key) {
        // The reference itself is a normal ref field, so clearing it removes the key.
        RefField ref = ref(obj, key, RefField.Kind.TABLE);
        ref.layout(l -> l.flexGrow(1).flexShrink(1).minWidth(0));
        UIElement box = new UIElement().addClass("eq_form_resource");
        box.addChildren(
                ref,
                glyph("\u270e", "embersquesting.editor.edit_table", () ->
                        QuestScreen.layers().push(new TableEditor(
                                ClientQuests.book().tables().get(ref.value()), ref::pick))),
                glyph("+", "embersquesting.editor.new_table", () ->
                        QuestScreen.layers().push(new TableEditor(null, ref::pick))));
        return box;
    }

    /// A click action stored as an object of `action` and `value`: choosing the action reshapes the
    /// value input beside it. When a `gate` is given it holds the fields the chosen action needs.
    private static UIElement click(JsonObject obj, EditorSchema.Field field,
                                   @Nullable UIElement gate) {
        String key = field.key();
        UIElement box = new UIElement().addClass("eq_form_click");
        UIElement slot = new UIElement().addClass("eq_form_click_value");
        Runnable fill = () -> {
            slot.clearAllChildren();
            // The value input is shown only while an action object is stored.
            slot.setDisplay(obj.get(key) instanceof JsonObject);
            /// The gate is shown only while an action is set.
            if (gate != null) {
                gate.clearAllChildren();
                // The gate is cleared and hidden on each refill, so stale gated fields never
                // remain.
                gate.setDisplay(obj.get(key) instanceof JsonObject);
            }
            JsonElement raw = obj.get(key);
            if (raw instanceof JsonObject click) {
                String action = click.get("action") instanceof JsonElement e && e.isJsonPrimitive()
                        ? e.getAsString() : "";
                if (gate != null) {
                    // The gated fields are built over the click object, so they are written into
                    // it.
                    gate.addChild(build(click, EditorSchema.gate(action)));
                }
                String value = click.get("value") instanceof JsonElement e && e.isJsonPrimitive()
                        ? e.getAsString() : "";
                /// Quest, chapter and book actions pick their target; anything else is typed as text.
                Consumer<String> set = v -> click.addProperty("value", v);
                UIElement editor = switch (action) {
                    case "open_quest", "track_quest" -> new RefField(RefField.Kind.QUEST, value, set);
                    case "open_chapter" -> chapters(value, set);
                    case "open_book" -> books(value, set);
                    default -> {
                        // Free text with no validation.
                        TextField input = text(value, ".*");
                        input.setTextResponder(set);
                        yield input;
                    }
                };
                slot.addChild(editor);
            }
        };
        String current = obj.get(key) instanceof JsonObject click && click.get("action") instanceof JsonElement e
                && e.isJsonPrimitive() ? e.getAsString() : "";
        Selector<String> action = new Selector<>();
        // A blank entry means no action; the current action is offered even when the options don't
        // list it.
        action.setCandidates(Stream.concat(Stream.of("", current), field.options().stream()).distinct().toList());
        action.setCandidateUIProvider(UIElementProvider.text(v -> Component.translatable("embersquesting.editor."
                + key + "." + (v == null || v.isEmpty() ? "none" : v))));
        action.setSelected(current);
        action.setOnValueChanged(v -> {
            if (v.isEmpty()) {
                // Choosing no action removes the whole click object, including its value and
                // permission.
                obj.remove(key);
            } else {
                /// A new action clears the value, and a permission is kept only for `run_command`.
                JsonElement raw = obj.get(key);
                // An existing object is reused, so any other fields in it are kept.
                JsonObject click = raw instanceof JsonObject old ? old : new JsonObject();
                click.addProperty("action", v);
                // The value is reset because a value for one action means nothing to another.
                click.addProperty("value", "");
                if (!v.equals("run_command")) {
                    click.remove("permission");
                }
                obj.add(key, click);
            }
            fill.run();
        });
        fill.run();
        box.addChildren(action, slot);
        return box;
    }

    /// An emblem drawn from one of three sources: a shape, an item or a texture. Choosing a source
    /// drops what another kept, since an emblem holds only one.
    private static UIElement emblem(JsonObject obj, String key) {
        JsonObject emblem = obj.get(key) instanceof JsonObject e ? e : new JsonObject();
        // Only the first source found is shown, in shape, item, texture order.
        String[] source = {Stream.of("shape", "item", "texture").filter(emblem::has)
                .findFirst().orElse("")};
        BiConsumer<String, String> set = (k, v) -> {
            // All three sources are cleared on every write, so an emblem never holds two.
            emblem.remove("shape");
            emblem.remove("item");
            emblem.remove("texture");
            // An empty value removes the emblem key altogether, although the emblem object itself
            // is still kept for the next write.
            if (v.isEmpty()) {
                obj.remove(key);
            } else {
                emblem.addProperty(k, v);
                obj.add(key, emblem);
            }
        };
        UIElement box = new UIElement().addClass("eq_form_click");
        UIElement slot = new UIElement().addClass("eq_form_click_value");
        Runnable fill = () -> {
            slot.clearAllChildren();
            slot.setDisplay(!source[0].isEmpty());
            // With no source, `source[0]` is blank, which matches nothing and leaves the slot
            // empty.
            JsonElement raw = emblem.get(source[0]);
            String value = raw instanceof JsonPrimitive p ? p.getAsString() : "";
            switch (source[0]) {
                case "shape" -> {
                    Selector<String> shape = new Selector<>();
                    shape.setCandidates(Book.Emblem.SHAPES);
                    shape.setCandidateUIProvider(UIElementProvider.iconText(
                            v -> SpriteTexture.of("embersquesting:textures/item/emblem/" + v + ".png"),
                            v -> Component.translatable("embersquesting.editor.emblem_shape." + v)));
                    shape.setSelected(value);
                    shape.setOnValueChanged(v -> set.accept("shape", v));
                    slot.addChild(shape);
                }
                case "item" -> slot.addChild(new RefField(RefField.Kind.ITEM, value,
                        v -> set.accept("item", v)).withoutData());
                case "texture" -> {
                    TextField input = text(value, RL);
                    input.setTextResponder(s -> set.accept("texture", s));
                    UIElement row = new UIElement().addClass("eq_form_resource");
                    row.addChildren(input, glyph("...", "embersquesting.editor.browse",
                            () -> QuestScreen.layers().push(new ResourcePicker(
                                    ResourcePicker.Kind.TEXTURE, input.getText(), input::setText))));
                    slot.addChild(row);
                }
                default -> {
                }
            }
        };
        Selector<String> pick = new Selector<>();
        pick.setCandidates(List.of("", "shape", "item", "texture"));
        pick.setCandidateUIProvider(UIElementProvider.text(v -> Component.translatable(
                "embersquesting.editor.emblem." + (v == null || v.isEmpty() ? "none" : v))));
        pick.setSelected(source[0]);
        pick.setOnValueChanged(v -> {
            // Reselecting the current source does nothing, so its value is not cleared.
            if (v.equals(source[0])) {
                return;
            }
            source[0] = v;
            // A new shape source starts at the first shape; an item or texture source starts
            // empty, which removes the key until a value is set.
            set.accept(v, v.equals("shape") ? Book.Emblem.SHAPES.getFirst() : "");
            fill.run();
        });
        fill.run();
        box.addChildren(pick, slot);
        return box;
    }

    /// A completion mode chosen from the options, where `min` is stored as an object with its own count
    /// field.
    private static UIElement complete(JsonObject obj, EditorSchema.Field field) {
        String key = field.key();
        JsonElement value = obj.get(key);
        // An object-shaped value always means `min` mode.
        String current = value instanceof JsonObject ? "min"
                : value instanceof JsonPrimitive mode ? mode.getAsString() : "";
        TextField min = text(value instanceof JsonObject full && full.get("min") instanceof JsonPrimitive n
                ? n.getAsString() : "", "\\d{0,9}");
        min.addClass("eq_num");
        min.setDisplay(current.equals("min"));
        min.setTextResponder(s -> {
            // Every edit replaces the object; a cleared count stores `{}` with no `min`.
            JsonObject full = new JsonObject();
            if (!s.isEmpty()) {
                full.addProperty("min", Integer.parseInt(s));
            }
            obj.add(key, full);
        });
        Selector<String> selector = new Selector<>();
        selector.setCandidates(choices(field, current));
        selector.setCandidateUIProvider(UIElementProvider.text(v -> Component.translatable("embersquesting.editor."
                + key + "." + (v == null || v.isEmpty() ? "default" : v))));
        selector.setSelected(current);
        selector.setOnValueChanged(v -> {
            if (v.equals("min")) {
                if (min.getText().isEmpty()) {
                    // Choosing `min` with a blank count fills in 2 before storing.
                    min.setText("2");
                }
                JsonObject full = new JsonObject();
                full.addProperty("min", Integer.parseInt(min.getText()));
                obj.add(key, full);
            } else {
                /// The count field keeps its text, so choosing `min` again restores it.
                obj.remove(key);
                choose(obj, key, v);
            }
            min.setDisplay(v.equals("min"));
        });
        UIElement box = new UIElement().addClass("eq_form_click");
        box.addChildren(selector, min);
        return box;
    }

    /// A reference stored under `primary`, or, when written as `#tag`, under its own `tag` key; the two
    /// never hold a value at once.
    private static RefField match(JsonObject obj, String primary, RefField.Kind kind) {
        String value = "";
        boolean item = kind == RefField.Kind.ITEM_OR_TAG;
        if (obj.get(primary) instanceof JsonElement e && e.isJsonPrimitive()) {
            // An item shows its stored components appended to its id.
            value = item ? spec(obj, e.getAsString(), true) : e.getAsString();
        } else if (obj.get("tag") instanceof JsonElement e && e.isJsonPrimitive()) {
            value = "#" + e.getAsString();
        }
        return new RefField(kind, value, v -> {
            // Both keys are cleared before every write, which keeps the id and the tag from
            // holding values at once.
            obj.remove(primary);
            obj.remove("tag");
            // Components are kept only for `item`-typed objects; other types drop them.
            if (item && !components(obj)) {
                obj.remove("components");
            }
            // "#minecraft:logs" is stored as `tag: "minecraft:logs"`.
            if (kind != RefField.Kind.ITEM && v.startsWith("#")) {
                obj.addProperty("tag", v.substring(1));
            } else if (item && !v.isEmpty()) {
                // Items are always split into an id and components here, whatever the object type.
                item(obj, primary, v, true);
            } else if (!v.isEmpty()) {
                obj.addProperty(primary, v);
            }
        });
    }

    /// A color stored under the field's key as a hex string; clearing it removes the key.
    private static UIElement color(JsonObject obj, EditorSchema.Field field) {
        String key = field.key();
        return color(() -> obj.get(key), v -> {
            if (v == null) {
                obj.remove(key);
            } else {
                obj.add(key, v);
            }
        }, true);
    }

    /// The five colors of a sky, one swatch each, written into the array at their index.
    private static UIElement colors(JsonObject obj, String key) {
        UIElement box = new UIElement().addClass("eq_form_resource");
        // There are always five swatches, whatever the array length.
        for (int i = 0; i < 5; i++) {
            int index = i;
            // What the key held when this swatch was last read, put back when a pick is cancelled.
            JsonElement[] saved = {null};
            box.addChild(color(() -> {
                        JsonElement current = obj.get(key);
                        saved[0] = current == null ? null : current.deepCopy();
                        return current instanceof JsonArray array
                                && index < array.size() ? array.get(index) : null;
                    },
                    v -> {
                        if (v == null) {
                            // A single sky color is never cleared on its own, since the array has
                            // to keep five entries; the key goes back to what it held when read.
                            if (saved[0] == null) {
                                obj.remove(key);
                            } else {
                                obj.add(key, saved[0].deepCopy());
                            }
                            return;
                        }
                        JsonArray array = obj.get(key) instanceof JsonArray old ? old : new JsonArray();
                        /// A short array is padded to five with the plain sky's colors before the entry is set.
                        while (array.size() < 5) {
                            // For example, a two-entry array gains the plain sky's colors at
                            // indexes 2, 3 and 4 before this entry is set.
                            array.add(String.format(Locale.ROOT, "#%06x",
                                    WorldDef.Sky.PLAIN.colors().get(array.size()) & 0xFFFFFF));
                        }
                        array.set(index, v);
                        obj.add(key, array);
                    }, false));
        }
        return box;
    }

    /** One color as a swatch that opens a color picker and, when `typed`, a hex field beside it. A
     stored number is shown as its hex form. */
    private static UIElement color(Supplier<@Nullable JsonElement> get,
                                   Consumer<@Nullable JsonElement> put,
                                   boolean typed) {
        JsonElement value = get.get();
        String shown = value != null && value.isJsonPrimitive() ? value.getAsString() : "";
        // A number is shown as hex without its alpha, so 16711680 shows as "#ff0000".
        if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
            shown = String.format(Locale.ROOT, "#%06x", value.getAsInt() & 0xFFFFFF);
        }
        Button swatch = new Button().noText();
        swatch.addClass("eq_icon_btn");
        swatch.addClass("eq_theme_swatch");
        UIElement chip = new UIElement().addClass("eq_theme_chip");
        chip.setAllowHitTest(false);
        swatch.addChild(chip);
        // The `#` is optional and up to six hex digits may be typed.
        TextField hex = text(shown, "#?[0-9a-fA-F]{0,6}");
        hex.addClass("eq_theme_hex");
        paint(chip, shown);
        hex.setTextResponder(s -> {
            // "ff8800" and "#ff8800" are both stored as "#ff8800", in lower case.
            String full = s.startsWith("#") ? s : "#" + s;
            if (s.isEmpty()) {
                put.accept(null);
                paint(chip, s);
            } else if (full.matches("#[0-9a-fA-F]{6}")) {
                put.accept(new JsonPrimitive(full.toLowerCase(Locale.ROOT)));
                paint(chip, full);
            }
            /// Fewer than six digits match neither branch, so nothing is written until the hex is complete.
        });
        swatch.setOnClick(e -> {
            // A copy is taken so that a cancel restores the value exactly as it was before any
            // live edits.
            JsonElement before = get.get() instanceof JsonElement old ? old.deepCopy() : null;
            /// Cancelling restores the value and text held before the picker opened.
            String text = hex.getText();
            Runnable cancel = () -> {
                put.accept(before);
                hex.setText(text, false);
                paint(chip, text);
            };
            Dialog dialog = new Dialog();
            dialog.addClass("eq_theme_picker");
            dialog.setTitle(Component.translatable("embersquesting.editor.pick_color").getString());
            /// Escape cancels the pick.
            dialog.addEventListener("keyDown", k -> {
                if (k.keyCode == GLFW.GLFW_KEY_ESCAPE) {
                    cancel.run();
                }
            }, true);
            dialog.setClickOutsideClose(true);
            dialog.width(TaffyDimension.length(170));
            ColorSelector selector = new ColorSelector();
            selector.layout(l -> {
                l.widthPercent(100);
                l.paddingAll(4);
            });
            // The picker always starts opaque; text that is not a full hex starts it as black.
            selector.setColor(0xFF000000 | argb(hex.getText()), false);
            selector.setOnColorChangeListener(c -> {
                // The picked alpha is dropped; only "#rrggbb" is stored.
                String picked = String.format(Locale.ROOT, "#%06x", c & 0xFFFFFF);
                // Every colour change in the picker is stored immediately, which is why cancelling
                // has to put the old value back.
                put.accept(new JsonPrimitive(picked));
                // The hex field is set without notifying, so the value is not written twice.
                hex.setText(picked, false);
                paint(chip, picked);
            });
            dialog.addContent(selector);
            /// Done keeps the picked color; Cancel restores the previous one.
            Button back = button("embersquesting.theme.dock.cancel",
                    () -> {
                        cancel.run();
                        dialog.close();
                    });
            // Done simply closes the dialog, since the value is already stored; a click outside
            // does the same.
            Button done = button("embersquesting.theme.dock.done", dialog::close);
            done.addClass("__confirm-button__");
            dialog.addButton(back);
            dialog.addButton(done);
            QuestScreen.showDialog(dialog);
        });
        if (!typed) {
            return swatch;
        }
        UIElement box = new UIElement().addClass("eq_form_resource");
        box.addChildren(swatch, hex);
        return box;
    }

    /** Paints the chip in the color it names, with the hex as its tooltip. Anything but a full hex
     paints transparent. */
    private static void paint(UIElement chip, String hex) {
        SDFRectTexture fill = new SDFRectTexture();
        fill.setColor(argb(hex));
        fill.setRadius(new Vector4f(2));
        chip.style(s -> s.backgroundTexture(fill).tooltips(Component.literal(hex)));
    }

    private static int argb(String hex) {
        // "#00ff80" gives 0xFF00FF80; anything else gives 0, which is fully transparent.
        return hex.matches("#[0-9a-fA-F]{6}") ? 0xFF000000 | Integer.parseInt(hex.substring(1), 16) : 0;
    }

    /// A resource-location field with a button that opens the resource picker for `kind`.
    private static UIElement resource(JsonObject obj, EditorSchema.Field field, ResourcePicker.Kind kind) {
        JsonElement value = obj.get(field.key());
        TextField input = scalar(obj, field, value != null && value.isJsonPrimitive() ? value.getAsString() : "");
        UIElement box = new UIElement().addClass("eq_form_resource");
        box.addChildren(
                input,
                glyph("...", "embersquesting.editor.browse", () -> QuestScreen.layers().push(
                        new ResourcePicker(kind, input.getText(), input::setText))));
        /// For an `image` content, a texture that belongs to an item offers to use that item instead; the
        /// button shows only while the typed texture has one.
        if (kind == ResourcePicker.Kind.TEXTURE && obj.get("type") instanceof JsonElement e
                && e.isJsonPrimitive() && e.getAsString().equals("image")) {
            Button use = button("embersquesting.editor.use_as_item", () ->
                    Refs.textureItem(input.getText()).ifPresent(id -> ContentEditor.useItem(obj, id)));
            use.setId("eq_use_as_item");
            use.layout(l -> l.flexShrink(0));
            use.setDisplay(Refs.textureItem(input.getText()).isPresent());
            // This replaces the scalar responder, so it writes the typed path to `obj` too.
            input.setTextResponder(s -> {
                if (cleared(s)) obj.remove(field.key());
                else obj.addProperty(field.key(), s);
                use.setDisplay(Refs.textureItem(s).isPresent());
            });
            box.addChild(use);
        }
        return box;
    }

    /** A scalar field, writing straight through and validating as it is typed. A cleared field removes
     the key. */
    private static TextField scalar(JsonObject obj, EditorSchema.Field field, String value) {
        String key = field.key();
        TextField input = switch (field.kind()) {
            // Resource kinds accept only resource-location characters.
            case RL, TEXTURE, NBT, XML, VIDEO, AUDIO -> text(value, RL);
            case INT, FLOAT -> number(value, field.kind() == EditorSchema.Kind.FLOAT);
            default -> text(value, ".*");
        };
        input.setTextResponder(s -> {
            // A bare sign or point removes the key rather than storing a half-typed number.
            if (cleared(s)) {
                obj.remove(key);
            } else if (field.kind() == EditorSchema.Kind.INT) {
                // The validator in `number` accepts only text that `parseInt` accepts, so this
                // cannot throw.
                obj.addProperty(key, Integer.parseInt(s));
            } else if (field.kind() == EditorSchema.Kind.FLOAT) {
                obj.addProperty(key, decimal(s));
            } else {
                obj.addProperty(key, s);
            }
        });
        if (field.kind() == EditorSchema.Kind.INT || field.kind() == EditorSchema.Kind.FLOAT) {
            input.addClass("eq_num");
        }
        /// Tagged by its key for the stylesheet.
        input.addClass("eq_field_" + key);
        /// The default value, greyed, where nothing is typed.
        String fallback = EditorSchema.DEFAULTS.getOrDefault(field.label(), EditorSchema.DEFAULTS.get(key));
        if (fallback != null) {
            input.textFieldStyle(style -> style.placeholder(
                    Component.literal(fallback).withStyle(ChatFormatting.GRAY)));
        }
        return input;
    }

    /// A text field that takes only a whole number, or a finite decimal when `decimal`, allowing a bare
    /// sign or point on the way to one.
    static TextField number(String value, boolean decimal) {
        TextField field = new TextField();
        if (decimal) {
            // Float limits block infinities; the validator below also requires the text to parse
            // as finite.
            field.setNumbersOnlyFloat(-Float.MAX_VALUE, Float.MAX_VALUE);
        } else {
            field.setNumbersOnlyInt(Integer.MIN_VALUE, Integer.MAX_VALUE);
        }
        // The validator lets through a cleared state, so a number can be typed from a bare sign.
        field.setTextValidator(s -> cleared(s) || (decimal ? decimal(s) != null : whole(s)));
        field.style(style -> style.tooltips());
        field.setText(value);
        field.textFieldStyle(style -> style.placeholder(net.minecraft.network.chat.Component.empty()));
        return field;
    }

    /** What may be mid-typed with no number written yet: nothing, a bare sign or a bare point. */
    static boolean cleared(String text) {
        // Matches "", "-", "." and "-.".
        return text.matches("-?\\.?");
    }

    /** Whether `Integer.parseInt` accepts the text. */
    private static boolean whole(String text) {
        try {
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The finite float the text reads as, the locale's decimal separator taken as a point, or `null`. */
    static @Nullable Float decimal(String text) {
        // In a locale that uses a comma, "1,5" reads as 1.5.
        String plain = text.replace(DecimalFormatSymbols.getInstance().getDecimalSeparator(), '.');
        try {
            float value = Float.parseFloat(plain);
            // An overflowing value such as "1e39" parses to infinity and is rejected.
            return Float.isFinite(value) ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /// An item filter typed as text, accepted only while it parses, with a builder that types one.
    private static UIElement filter(JsonObject obj) {
        JsonElement value = obj.get("filter");
        TextField input = text(value != null && value.isJsonPrimitive() ? value.getAsString() : "", ".*");
        // Text that doesn't parse as a filter cannot be typed.
        input.setTextValidator(s -> s.isEmpty() || ItemFilter.parse(s).result().isPresent());
        input.setTextResponder(s -> {
            if (s.isBlank()) {
                obj.remove("filter");
            } else {
                // The filter is stored trimmed, and blank text removes the key.
                obj.addProperty("filter", s.trim());
            }
        });
        /// A greyed hint while the field is empty.
        input.textFieldStyle(style -> style.placeholder(Component
                .translatable("embersquesting.editor.filter_hint").withStyle(ChatFormatting.GRAY)));
        UIElement box = new UIElement().addClass("eq_form_resource");
        box.addClass("eq_form_filter");
        box.addChildren(input, glyph("…", "embersquesting.editor.filter_build",
                () -> QuestScreen.layers().push(new FilterBuilder(input.getRawText(), text -> retype(input, text)))));
        return box;
    }

    /** The multi-line text of a key that stores an array of strings, written back one element per
     line with trailing blank lines dropped; no lines removes the key. */
    private static TextArea area(JsonObject obj, String key) {
        TextArea area = Scrollers.sideways(new TextArea());
        area.textAreaStyle(style -> style.placeholder(net.minecraft.network.chat.Component.empty()));
        // Non-string entries are shown as their json text and stored back as strings.
        area.setLines(strings(obj.get(key)));
        area.layout(l -> l.height(40));
        area.setLinesResponder(lines -> {
            List<String> kept = new ArrayList<>(List.of(lines));
            /// Trailing blank lines are not stored.
            while (!kept.isEmpty() && kept.getLast().isBlank()) {
                kept.removeLast();
            }
            put(obj, key, kept);
        });
        return area;
    }

    /** Raw json for a value this form has no widget for, parsed back into the key on every change;
     text that doesn't parse is stored as a string. */
    private static TextArea json(JsonObject obj, String key) {
        TextArea area = Scrollers.sideways(new TextArea());
        area.textAreaStyle(style -> style.placeholder(net.minecraft.network.chat.Component.empty()));
        area.addClass("eq_form_json");
        JsonElement value = obj.get(key);
        // An empty key shows as an empty area.
        area.setLines(value == null ? List.of() : List.of(PRETTY.toJson(value).split("\n")));
        area.setLinesResponder(lines -> {
            String text = String.join("\n", lines).trim();
            if (text.isEmpty()) {
                obj.remove(key);
                return;
            }
            try {
                // Valid json is stored as parsed, so typing "5" stores the number 5, not a string.
                obj.add(key, JsonParser.parseString(text));
            } catch (JsonParseException e) {
                // Text that does not parse is kept as a string, so no typing is lost.
                obj.addProperty(key, text);
            }
        });
        return area;
    }

    private static TagField tag(JsonObject obj, String key) {
        TagField field = new TagField();
        field.addClass("eq_form_resource");
        if (obj.get(key) instanceof JsonElement value) {
            // The stored json is converted to nbt for display.
            field.setValue(JsonOps.INSTANCE.convertTo(NbtOps.INSTANCE, value), false);
        }
        /// A tag that converts to nothing removes the key.
        field.setTagResponder(t -> {
            JsonElement value = fromTag(t);
            if (value == null) {
                obj.remove(key);
            } else {
                obj.add(key, value);
            }
        });
        return field;
    }

    /** The json a tag converts to, or `null` when it converts to json null. */
    static @Nullable JsonElement fromTag(Tag tag) {
        JsonElement value = NbtOps.INSTANCE.convertTo(JsonOps.INSTANCE, tag);
        // A json null result is reported as `null` so that callers remove the key.
        return value.isJsonNull() ? null : value;
    }

    /** A list of item stacks, each stored as a bare id or as an `item`/`count` object, drawn as slots:
     left-click picks a replacement, right-click removes, and `+` adds one. */
    private static UIElement stacks(JsonObject obj, String key) {
        UIElement list = new UIElement().addClass("eq_form_stacks");
        JsonArray items = obj.get(key) instanceof JsonArray array ? array : new JsonArray();
        // The array is attached at once, so an empty list stores `[]` under the key.
        obj.add(key, items);
        Runnable[] fill = new Runnable[1];
        fill[0] = () -> {
            list.clearAllChildren();
            for (int i = 0; i < items.size(); i++) {
                int index = i;
                JsonElement entry = items.get(i);
                // An object entry must hold an `item` string; a missing count means 1.
                String id = entry.isJsonObject() ? entry.getAsJsonObject().get("item").getAsString() : entry.getAsString();
                int count = entry.isJsonObject() && entry.getAsJsonObject().has("count") ? entry.getAsJsonObject().get("count").getAsInt() : 1;
                ItemStack stack = Refs.icon(RefField.Kind.ITEM, id).copyWithCount(count);
                UIElement slot = new UIElement().addClass("eq_ref_box");
                UIElement icon = new UIElement().addClass("eq_ref_icon");
                icon.style(s -> s.overlay(new ItemStackTexture(stack)));
                slot.addChild(icon);
                slot.addEventListener("hoverTooltips", e -> e.hoverTooltips = new HoverTooltips(List.of(
                        Refs.name(RefField.Kind.ITEM, id), Component.translatable("embersquesting.editor.stack_tip")
                        .withStyle(net.minecraft.ChatFormatting.GRAY)), null, null, null, null));
                slot.addEventListener("mouseDown", e -> {
                    // The click is consumed so it does not reach the container beneath the slot.
                    e.stopPropagation();
                    if (e.button == 1) {
                        /// Right-click removes.
                        items.remove(index);
                        fill[0].run();
                    } else if (e.button == 0) {
                        pickStack(id, (picked, n) -> {
                            // A count above 1 turns the entry into an object; a count of 1 turns
                            // it back into a bare id.
                            items.set(index, stack(picked, n));
                            fill[0].run();
                        });
                    }
                });
                list.addChild(slot);
            }
            list.addChild(glyph("+", "embersquesting.editor.add_item",
                    () -> pickStack("", (picked, n) -> {
                        items.add(stack(picked, n));
                        fill[0].run();
                    })));
        };
        fill[0].run();
        return list;
    }

    /** A quest id list edited like [#refs], the `+` opening a quest picker that treats quests already
     listed, and `self`, as taken. */
    private static UIElement quests(JsonObject obj, String key, Set<String> self) {
        UIElement list = new UIElement().addClass("eq_rows");
        Runnable[] fill = new Runnable[1];
        fill[0] = () -> {
            list.clearAllChildren();
            JsonElement raw = obj.get(key);
            JsonArray ids = raw instanceof JsonArray array ? array : new JsonArray();
            for (int i = 0; i < ids.size(); i++) {
                int index = i;
                Runnable remove = () -> {
                    ids.remove(index);
                    if (ids.isEmpty()) {
                        obj.remove(key);
                    }
                    fill[0].run();
                };
                UIElement row = new UIElement().addClass("eq_entry_row");
                row.addChildren(
                        new RefField(RefField.Kind.QUEST, ids.get(i).getAsString(), v -> {
                            if (v.isEmpty()) {
                                remove.run();
                            } else if (!ids.contains(new JsonPrimitive(v))) {
                                ids.set(index, new JsonPrimitive(v));
                            }
                        }),
                        icon("eq_ic_remove", "embersquesting.editor.remove", remove));
                list.addChild(row);
            }
            list.addChild(glyph("+", "embersquesting.editor.add", () -> {
                // The reserved ids and those already listed are passed as taken, so the picker can
                // exclude them.
                Set<String> taken = new HashSet<>(self);
                ids.forEach(id -> taken.add(id.getAsString()));
                QuestScreen.layers().push(new QuestPicker("", "", taken, picked -> {
                    // Picked ids that are already listed are skipped, which keeps the list free of
                    // duplicates.
                    picked.stream().map(JsonPrimitive::new).filter(id -> !ids.contains(id)).forEach(ids::add);
                    // The array is attached only once it holds an id.
                    if (!ids.isEmpty()) {
                        obj.add(key, ids);
                    }
                    fill[0].run();
                }, null));
            }));
        };
        fill[0].run();
        return list;
    }

    /** A list of block ids drawn as the blocks themselves, chosen with the block picker: left-click
     replaces, right-click removes, and `+` adds one. */
    private static UIElement blocks(JsonObject obj, String key) {
        UIElement list = new UIElement().addClass("eq_form_stacks");
        Runnable[] fill = new Runnable[1];
        // Every change re-adds the array, which attaches it when it started detached, and then
        // rebuilds.
        Consumer<JsonArray> change = blocks -> {
            obj.add(key, blocks);
            fill[0].run();
        };
        fill[0] = () -> {
            list.clearAllChildren();
            JsonElement raw = obj.get(key);
            JsonArray blocks = raw instanceof JsonArray array ? array : new JsonArray();
            for (int i = 0; i < blocks.size(); i++) {
                int index = i;
                // Non-string entries show as a blank block id.
                String id = blocks.get(i).isJsonPrimitive() ? blocks.get(i).getAsString() : "";
                UIElement slot = new UIElement().addClass("eq_ref_box");
                UIElement icon = new UIElement().addClass("eq_ref_icon");
                icon.style(s -> s.overlay(new ItemStackTexture(
                        Refs.icon(RefField.Kind.BLOCK, id))));
                slot.addChild(icon);
                slot.addEventListener("hoverTooltips", e -> e.hoverTooltips = new HoverTooltips(List.of(
                        Refs.name(RefField.Kind.BLOCK, id), Component.translatable("embersquesting.editor.block_chip_tip")
                        .withStyle(ChatFormatting.GRAY)), null, null, null, null));
                slot.addEventListener("mouseDown", e -> {
                    e.stopPropagation();
                    if (e.button == 1) {
                        blocks.remove(index);
                        change.accept(blocks);
                    } else if (e.button == 0) {
                        QuestScreen.layers().push(new BlockPicker(false, true, id, picked -> {
                            // An empty pick leaves the slot unchanged.
                            if (!picked.isEmpty()) {
                                blocks.set(index, new JsonPrimitive(picked));
                                change.accept(blocks);
                            }
                        }));
                    }
                });
                list.addChild(slot);
            }
            list.addChild(glyph("+", "embersquesting.editor.add_block",
                    () -> QuestScreen.layers().push(new BlockPicker(false, true, "", picked -> {
                        if (!picked.isEmpty()) {
                            blocks.add(picked);
                            change.accept(blocks);
                        }
                    }))));
        };
        fill[0].run();
        return list;
    }

    /** An optional sub-object behind a switch: off leaves the key absent, while on stores the
     sub-object and shows its form. The sub-object is kept while off, so switching back on restores it. */
    public static UIElement optional(JsonObject obj, String key, Component text,
                                     Function<JsonObject, UIElement> body) {
        // The sub-object is kept across toggles, so edits made while it was on survive a switch
        // off and on.
        JsonObject kept = obj.get(key) instanceof JsonObject sub ? sub : new JsonObject();
        UIElement box = new UIElement().addClass("eq_form_optional");
        UIElement slot = new UIElement().addClass("eq_form_optional_body");
        Toggle toggle = new Toggle().noText();
        toggle.setOn(obj.get(key) instanceof JsonObject);
        Runnable fill = () -> {
            slot.clearAllChildren();
            // The body is rebuilt on each toggle, so it always edits `kept`.
            slot.setDisplay(obj.has(key));
            if (obj.has(key)) {
                slot.addChild(body.apply(kept));
            }
        };
        toggle.setOnToggleChanged(on -> {
            if (on) {
                obj.add(key, kept);
            } else {
                obj.remove(key);
            }
            fill.run();
        });
        fill.run();
        box.addChildren(row(text, toggle), slot);
        return box;
    }

    /** A list of repeating record rows, appended and removed in place; each row is a full form of the
     given fields. */
    private static UIElement entries(JsonObject obj, String key, List<EditorSchema.Field> fields) {
        UIElement list = new UIElement().addClass("eq_form_entries");
        JsonArray rows = obj.get(key) instanceof JsonArray array ? array : new JsonArray();
        // The rows array is attached immediately, so an empty list stores `[]`.
        obj.add(key, rows);
        Runnable[] fill = new Runnable[1];
        fill[0] = () -> {
            list.clearAllChildren();
            for (int i = 0; i < rows.size(); i++) {
                int index = i;
                // Rows that are not objects are skipped, but they stay in the array and keep their
                // indexes.
                if (rows.get(i) instanceof JsonObject row) {
                    UIElement entry = new UIElement().addClass("eq_form_entry");
                    entry.addChildren(build(row, fields), glyph("x", "embersquesting.editor.remove_entry", () -> {
                        rows.remove(index);
                        fill[0].run();
                    }));
                    list.addChild(entry);
                }
            }
            list.addChild(glyph("+", "embersquesting.editor.add_entry", () -> {
                // A new row starts as an empty object, filled in by its form.
                rows.add(new JsonObject());
                fill[0].run();
            }));
        };
        fill[0].run();
        return list;
    }

    /** Cues as a path to a cue file when stored as a string, otherwise as an entry list, with an SRT
     import beside it. An import rebuilds the box, so it shows the imported entries. */
    private static void cues(UIElement box, JsonObject obj, EditorSchema.Field field) {
        String key = field.key();
        Label status = new Label();
        status.addClass("eq_hint");
        Button load = button("embersquesting.editor.cues.import", () ->
                ResourcePicker.importSrt(cues -> {
                    // Imported cues replace the key, including a file path stored there before.
                    obj.add(key, Cue.CODEC.listOf().encodeStart(JsonOps.INSTANCE, cues).getOrThrow());
                    // The box rebuilds itself, so it switches from the file field to the entry
                    // list.
                    cues(box, obj, field);
                }, status::setText));
        // Children are cleared first, so a rebuild never doubles the widgets.
        box.clearAllChildren();
        box.addChildren(obj.get(key) instanceof JsonPrimitive file
                ? scalar(obj, new EditorSchema.Field(key, EditorSchema.Kind.RL, List.of(), field.lang()), file.getAsString())
                : entries(obj, key, EditorSchema.CUE), load, status);
    }

    /** Opens the item picker and reports the picked item together with the last count it reported. */
    private static void pickStack(String current, java.util.function.BiConsumer<String, Integer> onPick) {
        // The count starts at 1, which applies when the picker never reports one.
        int[] count = {1};
        QuestScreen.layers().push(new ItemPicker(false, true, current,
                id -> onPick.accept(id, count[0]), n -> count[0] = n));
    }

    /** A bare id for a single item, otherwise an `item`/`count` object. */
    private static JsonElement stack(String id, int count) {
        // A count of 1 or less is stored as a bare id with no count.
        if (count <= 1) {
            return new JsonPrimitive(id);
        }
        JsonObject out = new JsonObject();
        out.addProperty("item", id);
        out.addProperty("count", count);
        return out;
    }

    /** Strings out of a json array, non-primitives rendered as their json text. */
    static List<String> strings(JsonElement value) {
        if (value instanceof JsonArray array) {
            List<String> out = new ArrayList<>();
            array.forEach(e -> out.add(e.isJsonPrimitive() ? e.getAsString() : e.toString()));
            return out;
        }
        // Anything but an array, including `null`, gives an empty list.
        return List.of();
    }

    /** A line as stored: a json object that parses as content is kept as that object, anything else
     as the plain string. */
    static JsonElement line(String line) {
        String trimmed = line.trim();
        // Only text that starts with `{` is tried as json.
        if (trimmed.startsWith("{")) {
            try {
                JsonElement json = JsonParser.parseString(trimmed);
                // A json object is kept only when it decodes as content; any other object stays
                // text.
                if (json.isJsonObject() && Contents.CODEC.parse(JsonOps.INSTANCE, json).isSuccess()) {
                    return json;
                }
            } catch (JsonParseException ignored) {
                /// Not json, so it is kept as plain text.
            }
        }
        // The untrimmed line is stored, so its spaces are kept.
        return new JsonPrimitive(line);
    }

    private static void put(JsonObject obj, String key, List<String> values) {
        // An empty list removes the key rather than storing `[]`.
        if (values.isEmpty()) {
            obj.remove(key);
            return;
        }
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        obj.add(key, array);
    }
}
