/*
 * Edits an item filter expression in two linked views, a tree of rows and a free text box, and
 * previews which items from a catalog snapshot the current filter accepts. Tree edits replace the
 * root node and then rewrite the box through sync, which raises the syncing flag so the box's
 * validator and responder do not feed the change back. Typed text goes through accepts, which
 * records it and sets the lock, and then through typed, which rebuilds the rows when the text
 * parses. The dirty flag and the settle countdown defer error display, button state and the
 * preview to the tick handler.
 */
package dev.pellatec.embersquesting.client.editor;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ItemSlot;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Toggle;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;
import com.lowdragmc.lowdraglib2.gui.util.TreeNode;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.pellatec.embersquesting.client.ui.Confirm;
import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.client.ui.Scrollers;
import dev.pellatec.embersquesting.quest.ItemFilter;
import dev.pellatec.embersquesting.quest.tasks.Names;
import dev.pellatec.embersquesting.quest.text.ItemRef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;

import org.jetbrains.annotations.Nullable;

/**
 * Editor for composite item filters: a tree of groups over leaf predicates (item, tag, mod,
 * enchantment, potion, rarity, name, comparisons, components, custom and scripted filters) with a
 * live preview of every item the whole expression accepts.
 *
 * <p>The tree is a flat list of rows; depth shows as a left indent.
 *
 * <p>The text box holds the filter text and is editable at all times: typing valid text re-derives
 * the tree, and any edit to the tree rewrites the text. While the text does not parse, the tree is
 * locked and the preview shows nothing.
 */
public final class FilterBuilder extends Layer {
    private final Consumer<String> onDone;
    private final String initial;
    private final ScrollerView tree = Scrollers.contain(new ScrollerView());
    private final SlotGrid<ItemStack> grid = new SlotGrid<>(FilterBuilder::slot);
    private final Label matches = new Label();
    private final TextField text = new TextField();
    private final Label error = new Label();
    private final Label note = new Label();
    private final Label loose = new Label();
    private final Button done;
    /**
     * Taken once when the builder opens; each preview filters this list rather than the live
     * registries.
     */
    private final List<ItemStack> catalog = Refs.itemSnapshot();
    /** Per-row label refreshers, re-run after each value edit. */
    private final List<Runnable> marks = new ArrayList<>();
    /**
     * The filter the rows are drawn from and that done hands back; it is replaced whole on every
     * edit, never changed in place.
     */
    private ItemFilter root;
    /** The exact text as typed, valid or not. */
    private String raw = "";
    /**
     * Set only around sync's own retype, so that the box echoing root.toString() neither changes
     * the lock nor triggers a rebuild from typed.
     */
    private boolean syncing;
    /** The edit box is ahead of the nodes: a broken filter cannot restructure the tree. */
    private boolean locked;
    /**
     * Marks that tick must refresh the tree state, error label, buttons and preview; set by every
     * edit path and cleared once tick has handled it.
     */
    private boolean dirty = true;
    /**
     * Ticks left before the preview runs; 0 means no preview is pending.
     */
    private int settle;
    /**
     * Size of the last preview result, returned by matchCount.
     */
    private int count;

    public FilterBuilder(String current, Consumer<String> onDone) {
        super("eq_layer_full", Component.translatable("embersquesting.editor.filter_title"));
        addClass("eq_layer_split");
        addClass("eq_filter_builder");
        this.onDone = onDone;
        var parsed = FilterTree.read(current);
        root = parsed.result().orElseGet(() -> new ItemFilter.Any(List.of()));
        // The baseline that back and presets compare against: unparseable seed text is kept
        // trimmed, anything else is normalised by printing the parsed tree, so a seed of "  " and
        // an empty filter both compare as root.toString().
        initial = parsed.result().isEmpty() && !current.isBlank() ? current.trim() : root.toString();

        tree.addClass("eq_desc_view");
        tree.addClass("eq_filter_tree");
        tree.layout(layout -> layout.flexGrow(3).flexShrink(1).minWidth(0).heightPercent(100));
        var preview = new UIElement().addClass("eq_desc_view").addClass("eq_filter_preview");
        preview.layout(layout ->
                layout.flexGrow(2).flexShrink(1).minWidth(0).heightPercent(100));
        grid.view.layout(layout -> layout.flexGrow(1).widthPercent(100));
        note.addClass("eq_hint");
        note.setText(Component.translatable("embersquesting.editor.filter_custom_note"));
        note.setDisplay(false);
        note.textStyle(style -> style.textWrap(TextWrap.WRAP).adaptiveHeight(true));
        loose.addClass("eq_hint");
        loose.textStyle(style -> style.textWrap(TextWrap.WRAP).adaptiveHeight(true));
        loose.setText(Component.translatable("embersquesting.editor.filter_loose")
                .withStyle(ChatFormatting.GOLD));
        loose.setDisplay(false);
        preview.addChildren(grid.view, note, loose);

        var treeTitle = new Label();
        treeTitle.setText(Component.translatable("embersquesting.editor.filter_tree"));
        treeTitle.addClass("eq_pane_title");
        treeTitle.layout(layout -> layout.flexGrow(3));
        matches.addClass("eq_pane_title");
        matches.layout(layout -> layout.flexGrow(2));
        var titles = new UIElement().addClass("eq_pane_titles");
        titles.addChildren(treeTitle, matches);

        var split = new UIElement().addClass("eq_desc_split");
        split.addChildren(tree, preview);

        text.addClass("eq_filter_text");
        text.textFieldStyle(field -> field.placeholder(Component.translatable("embersquesting.editor.filter_hint")
                .withStyle(ChatFormatting.GRAY)));
        text.setTextValidator(this::accepts);
        text.setTextResponder(this::typed);
        error.addClass("eq_form_error");
        error.setDisplay(false);
        body.addChildren(
                titles,
                split,
                JsonForm.row(Component.translatable("embersquesting.editor.filter_text"), text),
                error);

        var presets = JsonForm.button("embersquesting.editor.filter_preset", () -> {});
        presets.setOnClick(this::presets);
        presets.addClass("eq_filter_presets");
        done = primary("embersquesting.editor.done", this::done);
        footer.addChildren(
                presets, JsonForm.button("embersquesting.editor.cancel", this::back), done);

        // Unparseable seed text is kept as typed; otherwise the text is rewritten from the tree.
        if (parsed.result().isEmpty() && !current.isBlank()) {
            JsonForm.retype(text, current.trim());
        } else {
            sync();
        }
        rebuild();
        // Preview, error display and button state are all driven from this listener rather than
        // from the edit handlers.
        addEventListener("tick", ignored -> tick());
    }

    @Override
    public void back() {
        // Compares the exact typed text, so an edit that was typed and then undone back to the
        // baseline closes without asking.
        if (text().equals(initial)) {
            pop();
        } else {
            Confirm.dialog(
                            Component.translatable("embersquesting.editor.discard_title"),
                            Component.translatable("embersquesting.editor.discard_confirm"),
                            "embersquesting.editor.discard",
                            this::pop)
                    .show(getModularUI());
        }
    }

    public void setText(String value) {
        JsonForm.retype(text, value);
    }

    public String text() {
        // Returns the box contents as last seen by the validator, which may not parse; done sends
        // root.toString() instead.
        return raw;
    }

    public int matchCount() {
        return count;
    }

    public boolean ready() {
        // Reflects the state set on the last dirty tick, so it can lag an edit by one tick.
        return done.isActive();
    }

    public void preset(String name) {
        // A preset replaces the whole tree and goes through structure, so the rows are rebuilt and
        // the text rewritten.
        structure(FilterTree.preset(name));
    }

    public void move(int[] path, int delta) {
        // Delta -1 moves the node one place toward the front of its siblings and +1 one place
        // toward the back; the row buttons pass exactly these.
        structure(ItemFilter.move(root, path, delta));
    }

    /** Adds a child of {@code kind}, opening the ref picker for kinds that need data first. */
    public void add(int[] parent, String kind) {
        // For picked kinds nothing is added until the picker returns an id that forms a valid
        // leaf; a pick that does not parse leaves the tree unchanged.
        if (FilterTree.PICKED.contains(kind)) {
            ref(kind, "", id -> FilterTree.leaf(kind, id)
                            .result()
                            .ifPresent(node -> structure(FilterTree.add(root, parent, node))))
                    .open();
        } else {
            structure(FilterTree.add(root, parent, FilterTree.blank(kind)));
        }
    }

    public void setLeaf(int[] path, String value) {
        // Keeps the kind of the node already at path and builds a new leaf of that kind from
        // value; if value does not form a valid leaf the call does nothing.
        FilterTree.leaf(FilterTree.kind(FilterTree.at(root, path)), value)
                .result()
                .ifPresent(node -> structure(ItemFilter.replace(root, path, node)));
    }

    private void done() {
        // Sends the printed tree, not the raw text; the button is only active while the text is
        // unlocked, when the two agree.
        onDone.accept(root.toString());
        pop();
    }

    /** Validates typed text against the filter reader; invalid typed text locks the tree. */
    private boolean accepts(String value) {
        // Raw is stored for every edit, so it holds unparseable text too; back, presets and text()
        // compare against this exact string.
        raw = value;
        // The text is parsed once here and again in typed for a valid edit.
        var ok = FilterTree.read(value).result().isPresent();
        if (!syncing) {
            // While syncing the text comes from the tree and always parses, so the lock is left as
            // sync sets it.
            locked = !ok;
        }
        dirty = true;
        // The box accepts any text so a filter can be typed through unparseable states; the lock
        // keeps the tree in step instead.
        return true;
    }

    /** Typed valid text becomes the displayed structure. */
    private void typed(String value) {
        // Sync's own rewrite already matches root, so rebuilding here would only discard the rows.
        if (syncing) {
            return;
        }
        FilterTree.read(value).result().ifPresent(parsed -> {
            root = parsed;
            locked = false;
            // A rebuild is needed because typed text can change the shape of the tree, not just a
            // value.
            rebuild();
        });
    }

    /** Rewrites the edit box from the nodes and unlocks restructuring. */
    private void sync() {
        syncing = true;
        JsonForm.retype(text, root.toString());
        syncing = false;
        // The text now mirrors root, so whatever was locking the tree is gone.
        locked = false;
        dirty = true;
    }

    /** A value edit: the text is rewritten, the tree rows stay put. */
    private void set(int[] path, ItemFilter node) {
        root = ItemFilter.replace(root, path, node);
        sync();
        // Rows are kept so the control being edited keeps its state; only the red incomplete marks
        // are recomputed.
        marks.forEach(Runnable::run);
    }

    /** A structural edit swaps the row set, so rows rebuild rather than sync in place. */
    private void structure(ItemFilter next) {
        root = next;
        sync();
        // Paths captured in the old rows may no longer point at the same nodes, so every row is
        // recreated.
        rebuild();
    }

    /** Debounced preview plus field feedback, on the UI tick. */
    private void tick() {
        // The preview runs on the tick where the countdown reaches 0; a countdown set to 4 on one
        // tick fires four ticks later, and each new dirty tick starts it again at 4.
        if (settle > 0 && --settle == 0) {
            preview();
        }
        if (!dirty) {
            return;
        }
        dirty = false;
        tree.setActive(!locked);
        // When locked the error comes from the typed text; otherwise the tree's printed form is
        // read again, which reports nodes that are still incomplete.
        var check = FilterTree.read(locked ? raw : root.toString());
        var problem = check.error().map(error -> error.message()).orElse("");
        error.setDisplay(!problem.isEmpty());
        if (!problem.isEmpty()) {
            error.setText(locked
                    ? Component.literal(problem)
                    : Component.translatable("embersquesting.editor.filter_incomplete", problem));
        }
        // Done needs parseable text, no reported problem and every referenced id known to the
        // client's data.
        done.setActive(!locked && problem.isEmpty() && known(root));
        note.setDisplay(!locked && FilterTree.scripted(root));
        loose.setDisplay(!locked && FilterTree.loose(root));
        if (locked) {
            // Clears any pending countdown so a preview of the last valid tree does not run after
            // the text went bad.
            settle = 0;
            matches.setText(Component.translatable("embersquesting.editor.filter_invalid")
                    .withStyle(ChatFormatting.RED));
        } else {
            settle = 4; // re-run the predicate a few ticks after the last change
        }
    }

    private void preview() {
        // Reads the registries of the client's current level, which is where the filters are
        // tested.
        var access = Minecraft.getInstance().level.registryAccess();
        var passing = catalog.stream()
                .filter(stack -> root.test(stack, access))
                .toList();
        count = passing.size();
        grid.show(passing);
        // The header label shows the count of matching catalog items.
        matches.setText(RefPicker.count("embersquesting.editor.filter_matches", count));
    }

    private void rebuild() {
        // The refresh list is cleared with the rows, because its runnables refer to labels that no
        // longer exist.
        tree.clearAllScrollViewChildren();
        marks.clear();
        // Starts at the root with an empty path and depth 0; the rows come out in pre-order, each
        // node followed by its subtree.
        rows(root, new int[0], 0);
        dirty = true;
    }

    private void rows(ItemFilter node, int[] path, int depth) {
        var kind = FilterTree.kind(node);
        var row = new UIElement().addClass("eq_picker_row").addClass("eq_filter_row");
        row.addClass(FilterTree.group(node) ? "eq_filter_group" : "eq_filter_leaf");
        // Indent grows 12 per level from a base of 4, so a node two levels down gets 4 + 12 * 2 =
        // 28.
        row.layout(layout -> layout.paddingLeft(4 + 12 * depth));
        // Switchable groups share one label; everything else is named by its kind.
        var name = Component.translatable(
                FilterTree.SWITCHED.contains(kind) ? "embersquesting.editor.filter_match" : "embersquesting.filter.kind."
                        + kind);
        var label = JsonForm.label(name);
        // Red only when this node itself is incomplete, not when the problem lies in a child.
        Runnable mark = () -> {
            var now = FilterTree.at(root, path);
            // allMatch on an empty child list is true, so a leaf turns red exactly when it is
            // incomplete, while a group turns red only if all its children are complete.
            var bad = !FilterTree.complete(now)
                    && ItemFilter.children(now).stream().allMatch(FilterTree::complete);
            Description.fit(
                    label,
                    bad ? name.copy().withStyle(ChatFormatting.RED) : name,
                    label);
        };
        mark.run();
        marks.add(mark);
        row.addChildren(label, value(node, path));
        // Nodes that accept more children, and a lone root leaf, get an add button.
        if (FilterTree.takesMore(node) || path.length == 0 && !FilterTree.group(node)) {
            var add = JsonForm.glyph("+", "embersquesting.editor.filter_add", () -> {});
            add.setOnClick(event -> menu(event, path));
            add.addClass("eq_filter_add");
            row.addChild(add);
        }
        if (path.length > 0) {
            // A row's own index is the last path step; its parent is found by dropping that step.
            int index = path[path.length - 1];
            var parent = FilterTree.at(root, Arrays.copyOf(path, path.length - 1));
            int siblings = ItemFilter.children(parent).size();
            var up = JsonForm.glyph("\u2191", "embersquesting.editor.filter_up", () -> move(path, -1));
            var down = JsonForm.glyph("\u2193", "embersquesting.editor.filter_down", () -> move(path, 1));
            // The first sibling cannot move up and the last cannot move down; a lone child gets
            // both disabled.
            up.setActive(index > 0);
            down.setActive(index < siblings - 1);
            up.addClass("eq_filter_up");
            down.addClass("eq_filter_down");
            var remove = JsonForm.glyph(
                    "x", "embersquesting.editor.filter_remove", () -> structure(ItemFilter.remove(root, path)));
            // Whether a node may be removed is decided by FilterTree.removable on the whole tree,
            // not by this row.
            remove.setActive(FilterTree.removable(root, path));
            row.addChildren(up, down, remove);
        }
        // The row is added before its children so every group shows above its members.
        tree.addScrollViewChild(row);
        var children = ItemFilter.children(node);
        for (int i = 0; i < children.size(); i++) {
            rows(children.get(i), FilterTree.child(path, i), depth + 1);
        }
    }

    /** Per-kind value controls. Every write rewrites the text box through {@link #set}. */
    private UIElement value(ItemFilter node, int[] path) {
        var box = new UIElement().addClass("eq_filter_value");
        var kind = FilterTree.kind(node);
        // Switchable groups show only the kind selector; their members get rows of their own.
        if (FilterTree.SWITCHED.contains(kind)) {
            box.addChild(switcher(kind, path));
            return box;
        }
        switch (node) {
            // Item picks go through ItemRef.id before becoming a leaf, while the other pickers
            // pass the picked string as is.
            case ItemFilter.Is is -> box.addChild(ref("item", is.id().toString(), id -> FilterTree.leaf("item", ItemRef.id(id))
                    .result()
                    .ifPresent(leaf -> set(path, leaf))));
            // The tag is shown with a leading # because that is the form the tag picker reads and
            // returns.
            case ItemFilter.InTag in -> box.addChild(ref("item_tag", "#" + in.tag().location(), id -> FilterTree.leaf(
                            "item_tag", id)
                    .result()
                    .ifPresent(leaf -> set(path, leaf))));
            case ItemFilter.FromMod ns -> box.addChild(
                    ref("mod", ns.namespace(), id -> FilterTree.leaf("mod", id).result().ifPresent(leaf -> set(
                            path, leaf))));
            case ItemFilter.Brewed brewed ->
                box.addChild(ref(
                        "potion", brewed.id().toString(), id -> FilterTree.leaf("potion", id)
                                .result()
                                .ifPresent(leaf -> set(path, leaf))));
            case ItemFilter.Enchanted enchanted -> {
                // An empty level means any level; the operator only applies once a level is typed.
                var op = ops(enchanted.anyLevel() ? ItemFilter.Op.GE : enchanted.op());
                var level = number(enchanted.anyLevel() ? "" : String.valueOf(enchanted.level()));
                level.textFieldStyle(style -> style.placeholder(Component.translatable(
                                "embersquesting.editor.filter_any_level")
                        .withStyle(ChatFormatting.GRAY)));
                Runnable apply = () -> {
                    // Looked up fresh by path so an enchantment picked after this row was built is
                    // kept.
                    var now = (ItemFilter.Enchanted) FilterTree.at(root, path);
                    var typed = level.getText().trim();
                    // Emptying the level resets the operator to GE and disables it, storing GE 1,
                    // which means any level.
                    if (typed.isEmpty()) {
                        op.setSelected(ItemFilter.Op.GE, false);
                    }
                    op.setActive(!typed.isEmpty());
                    set(
                            path,
                            typed.isEmpty()
                                    ? new ItemFilter.Enchanted(now.id(), ItemFilter.Op.GE, 1)
                                    : new ItemFilter.Enchanted(now.id(), op.getValue(), Integer.parseInt(typed)));
                };
                op.setActive(!enchanted.anyLevel());
                op.setOnValueChanged(ignored -> apply.run());
                level.setTextResponder(ignored -> apply.run());
                box.addChildren(
                        ref("enchantment", enchanted.id().toString(), id -> Identifier.read(id)
                                .result()
                                .ifPresent(location -> {
                                    // Reads the node again so the operator and level already
                                    // chosen in this row are not lost when the enchantment
                                    // changes.
                                    var now = (ItemFilter.Enchanted) FilterTree.at(root, path);
                                    set(path, new ItemFilter.Enchanted(location, now.op(), now.level()));
                                })),
                        op,
                        level);
            }
            case ItemFilter.Compare compare -> {
                var op = ops(compare.op());
                var value = number(String.valueOf(compare.value()));
                var percent = new Toggle();
                percent.setText("%", false);
                percent.setOn(compare.percent());
                Runnable apply = () -> {
                    var typed = value.getText().trim();
                    // An emptied value box is stored as 0 rather than left unparsed.
                    var amount = typed.isEmpty() ? 0 : Integer.parseInt(typed);
                    // Percent only applies to durability.
                    set(
                            path,
                            new ItemFilter.Compare(
                                    compare.stat(),
                                    op.getValue(),
                                    amount,
                                    compare.stat() == ItemFilter.Stat.DURABILITY && percent.isOn()));
                };
                op.setOnValueChanged(ignored -> apply.run());
                value.setTextResponder(ignored -> apply.run());
                percent.setOnToggleChanged(ignored -> apply.run());
                box.addChildren(op, value);
                // The percent toggle is created for every comparison but only shown for
                // durability, matching the check in apply.
                if (compare.stat() == ItemFilter.Stat.DURABILITY) {
                    box.addChild(percent);
                }
            }
            case ItemFilter.Named named -> {
                // Accepts any text; the name is stored trimmed, so trailing spaces never reach the
                // filter.
                var field = JsonForm.text(named.text(), ".*");
                field.layout(layout ->
                        layout.flexGrow(1).flexShrink(1).minWidth(0));
                field.setTextResponder(typed -> set(path, new ItemFilter.Named(typed.trim())));
                box.addChild(field);
            }
            case ItemFilter.Components components -> {
                var field = JsonForm.text(components.tag().toString(), ".*");
                field.layout(layout ->
                        layout.flexGrow(1).flexShrink(1).minWidth(0));
                // Text that snbt cannot parse is rejected by the validator, which keeps snbt's
                // null result out of the responder below.
                field.setTextValidator(typed -> snbt(typed) != null);
                var fuzzy = new Toggle();
                fuzzy.setText("embersquesting.editor.filter_fuzzy", true);
                fuzzy.setOn(components.fuzzy());
                fuzzy.style(style -> style.tooltips(
                        Component.translatable("embersquesting.editor.filter_fuzzy.tip")));
                field.setTextResponder(typed -> set(path, new ItemFilter.Components(snbt(typed), fuzzy.isOn())));
                fuzzy.setOnToggleChanged(
                        on -> set(path, new ItemFilter.Components(((ItemFilter.Components) FilterTree.at(root, path))
                                .tag(), on)));
                box.addChildren(field, fuzzy);
            }
            case ItemFilter.OfRarity rarity -> {
                var choice = new Selector<net.minecraft.world.item.Rarity>();
                choice.setCandidates(List.of(net.minecraft.world.item.Rarity.values()));
                choice.setCandidateUIProvider(UIElementProvider.text(FilterBuilder::rarity));
                choice.setSelected(rarity.rarity(), false);
                // Choosing a rarity is a value edit, so the row keeps its selector.
                choice.setOnValueChanged(value -> set(path, new ItemFilter.OfRarity(value)));
                choice.addClass("eq_filter_choice");
                box.addChild(choice);
            }
            // Custom and scripted filters have no editor, only a read-only hint with their text or
            // name.
            case ItemFilter.Custom custom -> box.addChild(hint(custom.toString()));
            case ItemFilter.Expression scripted -> box.addChild(hint(scripted.name()));
            default -> {}
        }
        return box;
    }

    /** A typed picker for a leaf's operand; unknown kinds fall back to the potion picker. */
    private RefField ref(String kind, String value, java.util.function.Consumer<String> onPick) {
        // Item picks drop data, and the tag case only offers tags; mod and enchantment pickers are
        // used plainly.
        return switch (kind) {
            case "item" -> new RefField(RefField.Kind.ITEM, value, onPick).withoutData();
            case "item_tag" ->
                new RefField(RefField.Kind.ITEM_OR_TAG, value, onPick).tagsOnly();
            case "mod" -> new RefField(RefField.Kind.MOD, value, onPick);
            case "enchantment" -> new RefField(RefField.Kind.ENCHANTMENT, value, onPick);
            default -> new RefField(RefField.Kind.POTION, value, onPick);
        };
    }

    /** Swaps a group's kind in place. */
    private Selector<String> switcher(String kind, int[] path) {
        var choice = new Selector<String>();
        choice.setCandidates(FilterTree.SWITCHED);
        choice.setCandidateUIProvider(
                UIElementProvider.text(key -> key == null
                        ? Component.empty()
                        : Component.translatable("embersquesting.filter.kind." + key)));
        choice.setSelected(kind, false);
        // Regrouping goes through set, not structure: the kind changes while the children, and so
        // the rows under it, stay as they are.
        choice.setOnValueChanged(to -> set(path, FilterTree.regroup(FilterTree.at(root, path), to)));
        choice.style(style ->
                style.tooltips(Component.translatable("embersquesting.editor.filter_match.tip")));
        choice.addClass("eq_filter_choice");
        choice.addClass("eq_filter_kind");
        return choice;
    }

    private void menu(UIEvent event, int[] path) {
        // Leaf kinds sit at the top of the menu and group kinds in a submenu; every entry adds
        // under the row that opened it.
        var items = new TreeNode<String, Runnable>("");
        for (var kind : FilterTree.LEAVES) {
            items.addContent(entry(kind), () -> add(path, kind));
        }
        var groups = items.createChild(Component.translatable("embersquesting.editor.filter_group")
                .getString());
        for (var kind : FilterTree.GROUPS) {
            groups.addContent(entry(kind), () -> add(path, kind));
        }
        EditorMenus.open(getModularUI(), event, items);
    }

    private void presets(UIEvent event) {
        var items = new TreeNode<String, Runnable>("");
        for (var name : FilterTree.PRESETS) {
            items.addContent(
                    Component.translatable("embersquesting.editor.filter_preset." + name)
                                    .getString() + "\nembersquesting.editor.filter_preset."
                            + name,
                    () -> {
                        // A preset replaces everything, so confirmation is asked for only when the
                        // text differs from the baseline and is not blank.
                        if (!text().equals(initial) && !text().isBlank()) {
                            Confirm.dialog(
                                            Component.translatable("embersquesting.editor.discard_title"),
                                            Component.translatable("embersquesting.editor.discard_confirm"),
                                            "embersquesting.editor.discard",
                                            () -> preset(name))
                                    .show(getModularUI());
                        } else {
                            preset(name);
                        }
                    });
        }
        EditorMenus.open(getModularUI(), event, items);
    }

    /** Menu entry text: the translated kind name, then its translation key on a new line. */
    private static String entry(String kind) {
        return Component.translatable("embersquesting.filter.kind." + kind).getString()
                + "\nembersquesting.filter.kind."
                + kind;
    }

    private static Selector<ItemFilter.Op> ops(ItemFilter.Op current) {
        var op = new Selector<ItemFilter.Op>();
        // Every operator is offered, shown by its symbol from FilterTree.symbol rather than by its
        // name.
        op.setCandidates(List.of(ItemFilter.Op.values()));
        op.setCandidateUIProvider(UIElementProvider.text(value -> Component.literal(FilterTree.symbol(value))));
        op.setSelected(current, false);
        op.addClass("eq_filter_op");
        return op;
    }

    private static TextField number(String value) {
        // Digits only, up to nine, which keeps every accepted value within int range for the
        // parses above.
        var field = JsonForm.text(value, "\\d{0,9}");
        field.addClass("eq_num");
        field.addClass("eq_filter_number");
        return field;
    }

    private static Label hint(String text) {
        var label = new Label();
        label.addClass("eq_hint");
        label.setText(Component.literal(text));
        return label;
    }

    /** Parses SNBT with the outer braces optional; null when it does not parse. */
    private static @Nullable CompoundTag snbt(String value) {
        var trimmed = value.trim();
        try {
            // Outer braces are added when missing, so Damage:3 is parsed as {Damage:3}; any syntax
            // error gives null instead of throwing.
            return TagParser.parseCompoundFully(trimmed.startsWith("{") ? trimmed : "{" + trimmed + "}");
        } catch (CommandSyntaxException e) {
            return null;
        }
    }

    private static Component rarity(@Nullable Rarity value) {
        // The selector can ask for a label for a null value, which gets an empty one.
        if (value == null) {
            return Component.empty();
        }
        // Rarities without a language entry get a readable name rather than a raw key.
        var name = value.name().toLowerCase(Locale.ROOT);
        var key = "embersquesting.filter.rarity." + name;
        return Language.getInstance().has(key)
                ? Component.translatable(key)
                : Component.literal(Names.humanize(name));
    }

    /** Whether all referenced content is known; gates the done button. */
    private static boolean known(ItemFilter node) {
        // Only the five kinds with a registry operand are checked; any other node is known when
        // all its children are, so a leaf with no children counts as known.
        return switch (node) {
            case ItemFilter.Is is -> Refs.known(RefField.Kind.ITEM, is.id().toString());
            case ItemFilter.InTag in -> Refs.known(RefField.Kind.ITEM_OR_TAG, "#" + in.tag().location());
            case ItemFilter.FromMod ns -> Refs.known(RefField.Kind.MOD, ns.namespace());
            case ItemFilter.Enchanted enchanted ->
                Refs.known(RefField.Kind.ENCHANTMENT, enchanted.id().toString());
            case ItemFilter.Brewed brewed -> Refs.known(RefField.Kind.POTION, brewed.id().toString());
            default -> ItemFilter.children(node).stream().allMatch(FilterBuilder::known);
        };
    }

    private static UIElement slot(ItemStack stack) {
        // Used by the preview grid to draw each matching stack.
        var slot = new ItemSlot();
        slot.setItem(stack, false);
        return slot;
    }
}
