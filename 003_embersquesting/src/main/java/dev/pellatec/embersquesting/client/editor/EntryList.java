/*
 * Edits one key of an owner JSON object, either an array or, for single keys, one object, as a
 * list of collapsible rows. Each row shows a summary made by parsing the entry with the codec that
 * matches the type map. New entries come from a TypePicker, with an ItemPicker for "item", and
 * open expanded. Each edit writes back into the owner, rebuilds the rows and runs the changed
 * callback. Expanded rows nest more EntryLists for child conditions, triggers and options, and
 * these share the same callback so edits anywhere reach the owner.
 */
package dev.pellatec.embersquesting.client.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.client.ui.QuestPanel;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.quest.FailTriggers;
import dev.pellatec.embersquesting.quest.Task;
import dev.pellatec.embersquesting.quest.Tasks;
import dev.pellatec.embersquesting.quest.conditions.AtCondition;
import dev.pellatec.embersquesting.quest.conditions.Conditions;
import dev.pellatec.embersquesting.reward.RandomReward;
import dev.pellatec.embersquesting.reward.Reward;
import dev.pellatec.embersquesting.reward.Rewards;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class EntryList extends UIElement {
    private final JsonObject owner;
    /**
     * Task types whose nested "while" list also gets the "at" field.
     */
    private static final Set<String> TARGETED = Set.of("kill", "use_on_entity", "use_on_block", "break_block", "place_block", "observe");
    private static final List<EditorSchema.Field> AT = List.of(EditorSchema.Field.choice("at", AtCondition.Where.values()));
    private final String key;
    private final Map<String, List<EditorSchema.Field>> types;
    private final Runnable changed;
    private final List<EditorSchema.Field> extra;
    /**
     * True for "condition" and "require", whose value is one object rather than an array; the add
     * button hides once it is filled.
     */
    private final boolean single;
    /**
     * True for a trigger list inside a trigger that has a type, which changes the add-button label
     * and the empty-list text.
     */
    private final boolean group;
    private final UIElement rows = new UIElement().addClass("eq_rows");
    private final Button add;
    /**
     * Keyed by identity because JsonObject equality compares content, so two identical entries,
     * such as a fresh duplicate, still expand and collapse separately.
     */
    private final Set<JsonObject> open = Collections.newSetFromMap(new IdentityHashMap<>());

    public EntryList(JsonObject owner, String key, Map<String, List<EditorSchema.Field>> types, Runnable changed) {
        this(owner, key, types, changed, List.of());
    }

    public EntryList(JsonObject owner, String key, Map<String, List<EditorSchema.Field>> types, Runnable changed, List<EditorSchema.Field> extra) {
        this.owner = owner;
        this.key = key;
        this.types = types;
        this.changed = changed;
        this.extra = extra;
        this.single = key.equals("condition") || key.equals("require");
        this.group = types == EditorSchema.TRIGGERS && owner.has("type");
        // Nested lists drop the divider rule that top-level lists draw between the bar and the
        // rows.
        boolean nested = key.equals("options") || key.equals("conditions") || single || group;
        this.add = JsonForm.glyph("+", key.equals("options") ? "embersquesting.editor.add_option" : group ? "embersquesting.editor.add_trigger" : nested ? "embersquesting.editor.add_condition" : "embersquesting.editor.add_entry", this::openAdd);

        UIElement bar = new UIElement().addClass("eq_section_bar");
        Component name = Component.translatable("embersquesting.editor.list." + key);
        Label label = JsonForm.label(name);
        Description.natural(label, name);
        bar.addChildren(label, add);
        if (nested) {
            addClass("eq_entry_nested");
            addChildren(bar, rows);
        } else {
            addClass("eq_entry_list");
            addChildren(bar, new UIElement().addClass("eq_rule"), rows);
        }
        rebuild();
    }

    public void openAdd() {
        // Any key not listed, such as "options", falls back to the generic add-option title.
        String title = switch (key) {
            case "tasks" -> "embersquesting.editor.add_task";
            case "rewards", "consequences" -> "embersquesting.editor.add_reward";
            case "while", "conditions", "condition", "require", "start" -> "embersquesting.editor.add_condition";
            case "on" -> "embersquesting.editor.add_trigger";
            default -> "embersquesting.editor.add_option_title";
        };
        QuestScreen.layers().push(new TypePicker(Component.translatable(title), types, this::create));
    }

    /**
     * Any type other than "item" is appended as a bare {"type": ...} object.
     */
    private void create(String type) {
        if (!type.equals("item")) {
            add(type);
            return;
        }
        // A one-slot array lets the amount callback change the count that the selection callback
        // reads later; it starts at 1.
        int[] count = {1};
        QuestScreen.layers().push(new ItemPicker(types == EditorSchema.TASKS, true, "", id -> {
            if (id.isEmpty()) return;
            JsonObject stack = new JsonObject();
            stack.addProperty("type", type);
            // An id starting with "#" is stored as a tag without the hash, so "#abc" becomes tag
            // "abc".
            if (id.startsWith("#")) stack.addProperty("tag", id.substring(1));
            else JsonForm.item(stack, "item", id);
            stack.addProperty("count", count[0]);
            append(stack);
        }, amount -> count[0] = amount));
    }

    /**
     * An index out of range or pointing at a non-object does nothing.
     */
    public void expand(int index) {
        JsonArray items = items();
        if (index >= 0 && index < items.size() && items.get(index) instanceof JsonObject object) {
            open.add(object);
            rebuild();
        }
    }

    private void add(String type) {
        JsonObject entry = new JsonObject();
        entry.addProperty("type", type);
        append(entry);
    }

    /**
     * The entry is stored before the rebuild so the rebuild reads it back, and it is marked open
     * first so its new row draws expanded.
     */
    private void append(JsonObject entry) {
        JsonArray items = items();
        items.add(entry);
        store(items);
        open.add(entry);
        rebuild();
        changed.run();
    }

    /**
     * For a single key the object is wrapped in a new array, so changes to that array reach the
     * owner only through store. An existing array is returned as the live one, which lets move and
     * duplicate edit it in place. A missing key or any other value gives a new empty array.
     */
    private JsonArray items() {
        if (owner.get(key) instanceof JsonObject object) {
            JsonArray array = new JsonArray();
            array.add(object);
            return array;
        }
        return owner.get(key) instanceof JsonArray array ? array : new JsonArray();
    }

    /**
     * In single mode only the first element is kept, and an empty list removes the key entirely.
     */
    private void store(JsonArray items) {
        if (!single) owner.add(key, items);
        else if (items.isEmpty()) owner.remove(key);
        else owner.add(key, items.get(0));
    }

    private void rebuild() {
        rows.clearAllChildren();
        JsonArray items = items();
        for (int index = 0; index < items.size(); index++) {
            // Elements that are not objects get no row, but they keep their index, so the indices
            // captured by the rows still match the array.
            if (items.get(index) instanceof JsonObject item) rows.addChild(entry(items, index, item));
        }
        add.setDisplay(!single || items.isEmpty());
        if (rows.getChildren().isEmpty()) {
            Label empty = new Label();
            empty.setText(Component.translatable("embersquesting.editor.empty." + (group ? "group" : key)));
            empty.addClass("eq_empty");
            rows.addChild(empty);
        }
    }

    private UIElement entry(JsonArray items, int index, JsonObject item) {
        String type = QuestEditor.string(item, "type");
        UIElement entry = new UIElement().addClass("eq_entry");
        UIElement row = new UIElement().addClass("eq_entry_row");
        UIElement icon = new UIElement().addClass("eq_ref_icon");
        Label text = new Label();
        text.addClass("eq_entry_text");
        Description.fit(text, summarize(item, type, icon), text);
        // A snapshot of the entry's JSON plus the list's total weight. The tick listener
        // re-summarizes when either one changes, so a weight edit on a sibling refreshes this
        // row's percentage.
        String[] seen = {item + "|" + total()};
        entry.addEventListener("tick", event -> {
            String now = item + "|" + total();
            if (!now.equals(seen[0])) {
                seen[0] = now;
                Description.fit(text, summarize(item, type, icon), text);
            }
        });
        text.addEventListener("mouseDown", event -> {
            if (event.button != 0) return;
            // A left click toggles the entry: if it was not in the open set it is added, then the
            // rows are rebuilt.
            if (!open.remove(item)) open.add(item);
            rebuild();
        });
        row.addChildren(icon, text);
        if (!single) {
            row.addChildren(JsonForm.icon("eq_ic_up", "embersquesting.editor.move_up", () -> move(items, index, index - 1)),
                JsonForm.icon("eq_ic_down", "embersquesting.editor.move_down", () -> move(items, index, index + 1)),
                JsonForm.glyph("⧉", "embersquesting.editor.duplicate_entry", () -> {
                    // The deep copy is inserted right after the original in the live array. Single
                    // lists never show this button, so the array here is never the temporary
                    // wrapper.
                    items.asList().add(index + 1, item.deepCopy());
                    rebuild();
                    changed.run();
                }));
        }
        row.addChild(JsonForm.icon("eq_ic_remove", "embersquesting.editor.remove", () -> {
            open.remove(item);
            // The index was captured when the row was built; each change rebuilds every row, so
            // the captured indices stay current.
            items.remove(index);
            store(items);
            rebuild();
            changed.run();
        }));
        entry.addChild(row);
        if (open.contains(item)) {
            UIElement body = new UIElement().addClass("eq_entry_body");
            // Extra fields, such as the "at" choice, come after the type's own fields.
            List<EditorSchema.Field> fields = extra.isEmpty() ? types.getOrDefault(type, List.of()) : Stream.concat(types.getOrDefault(type, List.of()).stream(), extra.stream()).toList();
            if (!fields.isEmpty()) body.addChild(JsonForm.build(item, fields));
            // Every task gets its own "while" conditions; target-driven tasks also offer an "at" choice there.
            if (types == EditorSchema.TASKS) body.addChild(new EntryList(item, "while", EditorSchema.CONDITIONS, changed, TARGETED.contains(type) ? AT : List.of()));
            // Child condition lists pass their extra fields on, so "at" stays available inside
            // any, all and not.
            if (types == EditorSchema.CONDITIONS && (type.equals("any") || type.equals("all"))) body.addChild(new EntryList(item, "conditions", EditorSchema.CONDITIONS, changed, extra));
            else if (types == EditorSchema.CONDITIONS && type.equals("not")) body.addChild(new EntryList(item, "condition", EditorSchema.CONDITIONS, changed, extra));
            else if (types == EditorSchema.TRIGGERS && type.equals("leave")) body.addChild(new EntryList(item, "condition", EditorSchema.CONDITIONS, changed));
            else if (types == EditorSchema.TRIGGERS && (type.equals("any") || type.equals("all"))) body.addChild(new EntryList(item, "on", EditorSchema.TRIGGERS, changed));
            if (types == EditorSchema.REWARDS && type.equals("choice")) body.addChild(new EntryList(item, "options", EditorSchema.OPTIONS, changed));
            else if (types == EditorSchema.REWARDS && type.equals("random")) body.addChild(new EntryList(item, "options", EditorSchema.RANDOM_OPTIONS, changed));
            // An expanded entry with nothing to edit adds no empty body.
            if (!body.getChildren().isEmpty()) entry.addChild(body);
        }
        return entry;
    }

    /**
     * Parses the entry with the codec for this list and sets the row icon as it goes. On success
     * it returns the parsed description. On failure it returns the type's name in red, with a hint
     * when a required child list or object is missing.
     */
    private Component summarize(JsonObject item, String type, UIElement icon) {
        Component summary;
        ItemStack stack;
        if (types == EditorSchema.TASKS) {
            DataResult<Task> task = Tasks.CODEC.parse(JsonOps.INSTANCE, item);
            // This reads the client level's registries, so it expects a world to be loaded.
            summary = task.result().map(found -> found.describe(Minecraft.getInstance().level.registryAccess())).orElse(null);
            stack = task.result().map(found -> found.icon(Minecraft.getInstance().level.registryAccess())).orElse(ItemStack.EMPTY);
        } else if (types == EditorSchema.CONDITIONS) {
            summary = Conditions.CODEC.parse(JsonOps.INSTANCE, item).result().map(QuestPanel::condition).orElse(null);
            stack = EditorSchema.icon(type);
        } else if (types == EditorSchema.TRIGGERS) {
            summary = FailTriggers.CODEC.parse(JsonOps.INSTANCE, item).result().map(QuestPanel::trigger).orElse(null);
            stack = EditorSchema.icon(type);
        } else {
            DataResult<Reward> reward = Rewards.CODEC.parse(JsonOps.INSTANCE, item);
            summary = reward.result().map(QuestPanel::rewardText).orElse(null);
            stack = reward.result().map(found -> found.icon(Minecraft.getInstance().level.registryAccess())).orElse(ItemStack.EMPTY);
        }
        // An empty stack clears the icon overlay instead of drawing an empty item.
        icon.style(style -> style.overlayTexture(stack.isEmpty() ? IGuiTexture.EMPTY : new ItemStackTexture(stack)));
        if (summary != null) {
            int total = total();
            // In a random-options list with weights 1 and 3 and no "empty" weight, the total is 4
            // and the second option's chance comes from RandomReward.percent(3, 4).
            return types == EditorSchema.RANDOM_OPTIONS && total > 0 ? Component.translatable("embersquesting.reward.random.chance", summary, RandomReward.percent(weight(item), total)) : summary;
        }
        boolean options = (type.equals("choice") || type.equals("random")) && (!(item.get("options") instanceof JsonArray array) || array.isEmpty());
        // "not" needs an object under "condition"; "any" and "all" need a non-empty "conditions"
        // array.
        boolean inner = types == EditorSchema.CONDITIONS && (type.equals("not") ? !(item.get("condition") instanceof JsonObject) : (type.equals("any") || type.equals("all")) && (!(item.get("conditions") instanceof JsonArray array) || array.isEmpty()));
        boolean triggers = types == EditorSchema.TRIGGERS && (type.equals("any") || type.equals("all")) && (!(item.get("on") instanceof JsonArray array) || array.isEmpty());
        var name = Component.translatable(EditorSchema.names(types) + type);
        return (options
            ? Component.translatable("embersquesting.editor.needs_option", name)
            : inner
                ? Component.translatable("embersquesting.editor.needs_condition", name)
                : triggers
                    ? Component.translatable("embersquesting.editor.needs_trigger", name)
                    : name).withStyle(ChatFormatting.RED);
    }

    private int total() {
        if (types != EditorSchema.RANDOM_OPTIONS) return 0;
        // The owner's "empty" weight, clamped at 0, counts toward the total with the option
        // weights; lists that are not random options always give 0, so their tick snapshots do not
        // change.
        int total = owner.get("empty") instanceof JsonPrimitive empty && empty.isNumber() ? Math.max(0, empty.getAsInt()) : 0;
        for (JsonElement item : items()) total += item instanceof JsonObject option ? weight(option) : 0;
        return total;
    }

    private static int weight(JsonObject option) {
        // A missing or non-numeric weight counts as 1, and a negative one is clamped to 0, so
        // weight -2 adds nothing.
        return option.get("weight") instanceof JsonPrimitive weight && weight.isNumber() ? Math.max(0, weight.getAsInt()) : 1;
    }

    /** Index of the first entry under {@code key} that fails to parse, or {@code -1}. */
    static int invalid(JsonObject owner, String key, java.util.Map<String, List<EditorSchema.Field>> types) {
        // A single-object value is not an array, so it is never reported as invalid here.
        if (!(owner.get(key) instanceof JsonArray items)) return -1;
        // Any type map not named here, including the option maps, is checked with the rewards
        // codec.
        com.mojang.serialization.Codec<?> codec = types == EditorSchema.TASKS ? Tasks.CODEC : types == EditorSchema.CONDITIONS ? Conditions.CODEC : types == EditorSchema.TRIGGERS ? FailTriggers.CODEC : Rewards.CODEC;
        for (int index = 0; index < items.size(); index++) {
            if (codec.parse(com.mojang.serialization.JsonOps.INSTANCE, items.get(index)).isError()) return index;
        }
        return -1;
    }

    /**
     * Swaps the entry with its neighbour; moving the first row up or the last row down does
     * nothing.
     */
    private void move(JsonArray items, int from, int to) {
        if (to < 0 || to >= items.size()) return;
        JsonElement moved = items.get(from);
        items.set(from, items.get(to));
        items.set(to, moved);
        rebuild();
        changed.run();
    }
}
