/*
 * Builds a modal picker that gathers entries from five sources (registry items, player inventory,
 * item tags, texture files and favourites). It filters the active source by the search terms into
 * grid rows and hands the chosen reference to a callback. The sources list and the tab array share
 * the TABS index order. The constructor fills all five sources and then creates tabs only for the
 * enabled ones. Search edits, tab switches and column resizes only set a dirty flag, and a tick
 * listener rebuilds the rows and re-checks whether the use button may be pressed. The selected
 * entry drives the side panel, where a plain item's data text is validated by fits, and use joins
 * it to the item id before closing.
 */
package dev.pellatec.embersquesting.client.editor;

import com.lowdragmc.lowdraglib2.gui.texture.DynamicTexture;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.texture.SpriteTexture;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ItemSlot;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Tab;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TabView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.elements.VirtualScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.event.HoverTooltips;

import dev.pellatec.embersquesting.client.RecipeLookup;
import dev.pellatec.embersquesting.client.content.Cycle;
import dev.pellatec.embersquesting.client.image.Images;
import dev.pellatec.embersquesting.client.ui.CycleTexture;
import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.client.ui.QuestNode;
import dev.pellatec.embersquesting.client.ui.Scrollers;
import dev.pellatec.embersquesting.quest.text.ItemRef;
import dev.vfyjxf.taffy.style.TaffyPosition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Picker for quest item refs: one searchable grid over several sources, split into tabs.
 * Items save as {@code "id"} / {@code "id{nbt}"}, tags as {@code #id}.
 */
public class ItemPicker extends Layer {

    /**
     * Indices are hard-coded elsewhere: 2 is tags, 3 is textures and 4 is favourites, matching
     * both the sources list and the tabs array.
     */
    private static final String[] TABS = {"all", "inventory", "tags", "textures", "favorites"};
    /**
     * Folders under textures/ scanned in this order. Entries are grouped per folder and sorted
     * only within each folder.
     */
    private static final String[] TEXTURE_DIRS = {"quest_icons", "imported", "item", "block", "mob_effect", "gui"};
    /**
     * Pixel size of a slot and the gap between slots, used to work out how many columns fit. For
     * example, a viewport 118 wide gives (118 + 2) / 20 = 6 columns.
     */
    private static final int SLOT = 18, GAP = 2;

    private final Consumer<String> onPick;
    @Nullable private final IntConsumer count;
    /**
     * One list per tab, in TABS order. A disabled source holds an empty list so the later indices
     * stay aligned.
     */
    private final List<List<Entry>> sources = new ArrayList<>();
    /**
     * Slots stay null for tabs that were not created, so every lookup checks for null first.
     */
    private final Tab[] tabs = new Tab[TABS.length];
    private final TextField search = new TextField();
    private final TabView view = new TabView();
    private final VirtualScrollerView<List<Entry>> grid = new VirtualScrollerView<>();
    private final ItemSlot preview = new ItemSlot();
    /**
     * Shows the member stacks of a selected tag, one slot per stack built by member.
     */
    private final SlotGrid<ItemStack> contents = new SlotGrid<>(ItemPicker::member);
    /**
     * Overlay inside the preview slot that paints a selected texture, inset 2 on each side.
     */
    private final UIElement image = cover(2);
    private final Label name = new Label();
    private final Label id = new Label();
    private final Label total = new Label();
    private final Label empty = new Label();
    private final TextField amount = new TextField();
    private final TextField data = new TextField();
    private final UIElement dataRow;
    private final Button use;

    /**
     * The entry shown in the side panel. Rows compare entries by identity, so it must be an
     * instance taken from a source list to be highlighted.
     */
    @Nullable private Entry selected;
    /**
     * The grid element currently carrying the eq_selected class. It is reset on every rebuild
     * because the old row elements are discarded.
     */
    @Nullable private UIElement selectedSlot;
    private int tab;
    /**
     * Fallback column count until the first layoutChanged event measures the viewport.
     */
    private int columns = 14;
    /**
     * dirty requests a rebuild on the next tick. dataless, set by withoutData, keeps the data row
     * hidden through later select and clear calls.
     */
    private boolean dirty, dataless;

    public ItemPicker(boolean tags, boolean inventory, String current, Consumer<String> onPick) {
        this(tags, inventory, current, onPick, null);
    }

    public ItemPicker(boolean tags, boolean inventory, String current, Consumer<String> onPick, @Nullable IntConsumer count) {
        this(tags, inventory, false, current, onPick, count);
    }

    /** Icon picker: items, tags, inventory and textures. */
    public static ItemPicker icon(String current, Consumer<String> onPick) {
        return new ItemPicker(true, true, true, current, onPick, null);
    }

    /**
     * Reads the client level's registry access and, when inventory is true, the local player, so
     * it must run while both exist.
     */
    private ItemPicker(boolean tags, boolean inventory, boolean textures, String current,
                       Consumer<String> onPick, @Nullable IntConsumer count) {
        // The title prefers the icon wording, then the item-or-tag wording, then the plain item
        // wording.
        super("eq_layer_centered", Component.translatable(textures ? "embersquesting.editor.select_icon"
                : tags ? "embersquesting.editor.select_ref.item_or_tag" : "embersquesting.editor.select_item"));
        this.onPick = onPick;
        this.count = count;

        // Registry items are kept only if ItemRef.saved yields a value for them.
        sources.add(Refs.itemSnapshot().stream()
                .filter(item -> ItemRef.saved(item, Minecraft.getInstance().level.registryAccess()).isPresent())
                .map(ItemPicker::item).toList());
        sources.add(inventory ? inventory() : List.of());
        sources.add(tags ? Refs.tagSnapshot(RefField.Kind.ITEM_OR_TAG).stream().map(ItemPicker::tag).toList() : List.of());
        sources.add(textures ? textures() : List.of());
        sources.add(favorites());
        // The favourites tab is created only when the list is non-empty at opening time.
        boolean favorites = !sources.get(4).isEmpty();

        // The TabView serves only as a tab strip. Its content container stays hidden and the
        // results live in the grid.
        view.tabContentContainer.setDisplay(false);
        Scrollers.contain(view.tabScroller);
        for (int i = 0; i < TABS.length; i++) {
            if (i == 0 || (i == 1 && inventory) || (i == 2 && tags) || (i == 3 && textures) || (i == 4 && favorites)) {
                var t = new Tab();
                t.setText(Component.translatable("embersquesting.editor.tab." + TABS[i]));
                tabs[i] = t;
                view.addTab(t, new UIElement());
            }
        }
        for (int i = 0; i < TABS.length; i++) {
            int index = i;
            // index is copied per iteration so each callback switches to its own tab.
            if (tabs[i] != null) tabs[i].setOnTabSelected(() -> mode(index));
        }

        // search bar holding the tabs and the result counter
        UIElement bar = RefPicker.bar(search, () -> dirty = true);
        search.textFieldStyle(st -> st.placeholder(Component.translatable("embersquesting.editor.search_placeholder").withStyle(ChatFormatting.GRAY)));
        RefPicker.counter(total);

        bar.addChild(view);
        // Jumps to the textures tab and searches by the icon path prefix, which matches through
        // the id substring test in Entry.matches.
        if (textures) bar.addChild(JsonForm.button("embersquesting.editor.icon_library",
                () -> { selectTab(3); search("embersquesting:textures/gui/icons/"); }));
        bar.addChild(total);

        RefPicker.list(grid, this::row);
        float width = size(520);
        // For example, a dialog width of 480 gives a grid width of min(292, 252) = 252.
        grid.layout(l -> l.width(Math.min(292f, width - 228f)).height(room(172f, 100f)));
        grid.viewPort.addEventListener("layoutChanged", e -> {
            // Math.max keeps at least one column. A rebuild is requested only when the fitted
            // count actually changes.
            int fit = Math.max(1, (int) ((grid.viewPort.getContentWidth() + GAP) / (SLOT + GAP)));
            if (fit != columns) {
                columns = fit;
                dirty = true;
            }
        });
        var results = RefPicker.results(grid, empty, "embersquesting.editor.empty.items");

        var side = new UIElement().addClass("eq_picker_side");
        preview.layout(l -> l.width(36f).height(36f));
        preview.addChild(image);
        id.addClass("eq_hint");
        contents.view.setDisplay(false);
        side.addChildren(preview, name, id, contents.view);
        // item data editor, validated against the selected item
        data.setTextValidator(this::fits);
        data.textFieldStyle(st -> st.placeholder(Component.translatable("embersquesting.editor.icon_data_hint").withStyle(ChatFormatting.GRAY)));
        data.style(st -> st.tooltips(Component.translatable("embersquesting.editor.icon_data_tip")));
        // Every keystroke refreshes the preview, name and id with the typed data applied.
        data.setTextResponder(s -> showData());
        data.setActive(false);
        dataRow = JsonForm.row(Component.translatable("embersquesting.editor.field.item_data"), data);
        side.addChild(dataRow);
        DropTargets.track(side, this::dropped);
        if (count != null) {
            // The count row exists only when a count callback was passed. Its field accepts
            // integers from 1 upward.
            amount.setNumbersOnlyInt(1, Integer.MAX_VALUE);
            amount.setText("1");
            var row = new UIElement().addClass("eq_form_row");
            row.addChildren(JsonForm.label(Component.translatable("embersquesting.editor.field.count")), amount,
                    step("-", "embersquesting.editor.less", -1), step("+", "embersquesting.editor.more", 1));
            side.addChild(row);
        }
        use = primary("embersquesting.editor.use_item", () -> {
            if (selected != null) use(selected);
        });
        use.setActive(false);
        if (textures) side.addChild(JsonForm.button("embersquesting.editor.import",
                () -> ResourcePicker.importTexture(this::imported, msg -> Description.fit(id, msg, id))));
        side.addChild(use);
        noFooter();
        // Local layout container, separate from the columns field used for grid width.
        var columns = new UIElement().addClass("eq_columns");
        columns.addChildren(results, side);
        body.addChildren(bar, columns);

        // Restores the current value: first an exact match against any source, then a registry
        // item whose id equals the id part of current. That second case covers an item with data
        // that is not listed as such.
        sources.stream().flatMap(List::stream).filter(e -> e.result().equals(current)).findFirst()
                .or(() -> sources.get(0).stream().filter(e -> e.result().equals(ItemRef.id(current))).findFirst())
                .ifPresent(entry -> {
                    select(entry);
                    if (entry.tag) selectTab(2);
                    if (holds(entry)) {
                        // For a plain item, the data field gets current's own data rather than the
                        // listed entry's data.
                        fill(ItemRef.parse(current, 1).nbt());
                        showData();
                    }
                });
        // A texture value opens the textures tab even when no listed entry matched it.
        if (textures && QuestNode.isTexture(current)) selectTab(3);
        // The first rebuild runs immediately so the grid is filled before the first tick.
        rebuild();
        addEventListener("tick", e -> {
            if (dirty) rebuild();
            // Use is allowed for any selection, except a plain item whose data field reports an
            // error.
            use.setActive(selected != null && (!holds(selected) || !data.isError()));
        });
    }

    /** Hides every tab but the tags tab and switches to it. */
    ItemPicker tagsOnly() {
        // The tags tab must exist for selectTab(2) to take effect. Otherwise the tabs are hidden
        // and the selection stays unchanged.
        for (int i = 0; i < TABS.length; i++) {
            if (i != 2 && tabs[i] != null) tabs[i].setDisplay(false);
        }
        selectTab(2);
        return this;
    }

    /** Hides the item data row. */
    public ItemPicker withoutData() {
        dataless = true;
        dataRow.setDisplay(false);
        return this;
    }

    @Override
    public Dialog show(ModularUI ui) {
        var panel = super.show(ui);
        // Focus goes to the search field only after the dialog has been shown.
        search.focus();
        return panel;
    }

    @Override
    public void back() {
        pop();
    }

    /** Reloads the textures and selects the freshly imported {@code texture}. */
    private void imported(String texture) {
        // Rescans the texture folders, then filters by the file name without its extension. For
        // example, ".../icons/flame.png" searches "flame". Selection comes after selectTab, whose
        // mode call may clear it, and before the deferred rebuild, so pick highlights the new
        // entry.
        sources.set(3, textures());
        selectTab(3);
        search(texture.substring(texture.lastIndexOf('/') + 1, texture.lastIndexOf('.')));
        sources.get(3).stream().filter(e -> e.result().equals(texture)).findFirst().ifPresent(this::select);
    }

    public void search(String text) {
        // The dirty flag is set here directly instead of relying on the field's own notification.
        search.setText(text, false);
        dirty = true;
    }

    public void selectTab(int index) {
        if (tabs[index] != null) {
            view.selectTab(tabs[index]);
            mode(index);
        }
    }

    private void mode(int index) {
        // The selection survives a tab switch only when the new tab lists the same result string.
        // Otherwise the side panel is reset.
        if (index == 4) sources.set(4, favorites()); // favourites may have changed since the picker opened
        tab = index;
        if (selected == null || sources.get(index).stream().noneMatch(e -> e.result().equals(selected.result()))) clear();
        dirty = true;
    }

    // ---- grid ----

    private void rebuild() {
        dirty = false;
        // Splits the search on whitespace. A blank search yields one empty term, which matches
        // everything because empty terms are skipped.
        String[] terms = search.getText().trim().toLowerCase(Locale.ROOT).split("\\s+");
        // The tags tab puts one entry per row so that row renders it as a full-width tag row.
        int per = tab == 2 ? 1 : columns;
        var rows = new ArrayList<List<Entry>>();
        List<Entry> row = null;
        int found = 0;
        for (var entry : sources.get(tab)) {
            if (!entry.matches(terms)) continue;
            // Chunks matches into rows of per entries. For example, 30 matches with 14 columns
            // give rows of 14, 14 and 2.
            if (row == null || row.size() == per) {
                row = new ArrayList<>(per);
                rows.add(row);
            }
            row.add(entry);
            found++;
        }
        selectedSlot = null;
        grid.setItems(rows);
        total.setText(RefPicker.count(tab == 2 ? "embersquesting.editor.count.tags"
                : tab == 3 ? "embersquesting.editor.count.textures" : "embersquesting.editor.count.items", found));
        grid.setDisplay(found > 0);
        empty.setDisplay(found == 0);
    }

    private UIElement row(List<Entry> entries) {
        // A row holding one tag entry becomes a tag row. Any other row becomes a strip of item
        // slots.
        if (entries.size() == 1 && entries.get(0).tag) return tagRow(entries.get(0));

        var row = new UIElement().addClass("eq_slot_row");
        for (var entry : entries) {
            var slot = new ItemSlot();
            slot.setItem(entry.stack, false);
            // Texture entries carry an empty stack, so the sprite is drawn over the blank slot and
            // the tooltip shows the resource id instead.
            if (entry.sprite != null) {
                // texture painted over the empty slot
                slot.addChild(cover(1).style(s -> s.background(entry.sprite)));
                slot.addEventListener("hoverTooltips", e -> e.hoverTooltips = new HoverTooltips(
                        List.of(Component.literal(entry.id)), null, null, null, null));
            }
            pick(slot, entry);
            row.addChild(slot);
        }
        return row;
    }

    /** A tag entry on its own row, its icon cycling through the tag's members. */
    private UIElement tagRow(Entry entry) {
        // Member stacks are resolved once per entry and reused by the cycling icon, the count and
        // the tooltip.
        var items = entry.members();
        var icon = CycleTexture.of(items.stream().map(stack ->
                (IGuiTexture) new ItemStackTexture(stack)).toList());
        var row = RefPicker.tagRow(icon, entry.result(), items.size());
        row.addEventListener("hoverTooltips", e -> e.hoverTooltips = new HoverTooltips(
                List.copyOf(RefPicker.tagTooltip(entry.result(), items, ItemStack::getHoverName)), null, null, null, null));
        pick(row, entry);
        return row;
    }

    private void pick(UIElement element, Entry entry) {
        // Re-applies the highlight when rows are recreated after a rebuild. A double click uses
        // the entry immediately.
        if (entry == selected) highlight(element);
        element.addEventListener("mouseClick", e -> {
            select(entry);
            highlight(element);
        });
        element.addEventListener("doubleClick", e -> use(entry));
    }

    /** A slot showing one member of the selected tag. */
    private static UIElement member(ItemStack stack) {
        var slot = new ItemSlot();
        slot.setItem(stack, false);
        return slot;
    }

    private void highlight(UIElement slot) {
        // Moves the single highlight: the previous element loses the class before the new one
        // gains it.
        if (selectedSlot != null) selectedSlot.removeClass("eq_selected");
        (selectedSlot = slot).addClass("eq_selected");
    }

    // ---- selection ----

    private void select(Entry entry) {
        selected = entry;
        preview.setItem(entry.stack, false);
        // Tags show their member grid instead of the preview slot. The data row appears only for
        // plain items when data editing is allowed.
        preview.setDisplay(!entry.tag);
        contents.view.setDisplay(entry.tag);
        dataRow.setDisplay(!dataless && !entry.tag && entry.sprite == null);
        if (entry.tag) contents.show(entry.members());
        image.style(s -> s.background(entry.sprite == null ? IGuiTexture.EMPTY : entry.sprite));
        // Textures show their lowercased file name and tags show "#id". Items show their stack's
        // display name.
        name.setText(entry.sprite != null || entry.tag ? Component.literal(entry.tag ? entry.result() : entry.name) : entry.stack.getHoverName());
        Description.fit(id, entry.tag ? RefPicker.count("embersquesting.editor.count.items", entry.members().size())
                : Component.literal(entry.result()), id);
        use.setText(Component.translatable(entry.sprite != null ? "embersquesting.editor.use_texture"
                : entry.tag ? "embersquesting.editor.use_tag" : "embersquesting.editor.use_item"));
        use.setActive(true);
        // A plain item's data field starts with that entry's own data, and every other kind
        // empties it.
        fill(holds(entry) ? ItemRef.parse(entry.result(), 1).nbt() : "");
        data.setActive(holds(entry));
    }

    private void fill(String text) {
        data.setText(text, false);
        data.insertText("");
    }

    private static boolean holds(Entry entry) {
        // Only plain items carry editable data. Tags and texture entries never do.
        return !entry.tag && entry.sprite == null;
    }

    /** Accepts blank text, the selected item's own data, or data that applies to the selected item. */
    private boolean fits(String text) {
        // Blank text is always valid. Non-blank text is rejected when nothing is selected or the
        // selection is not a plain item.
        if (text.isBlank() || selected == null || !holds(selected)) return text.isBlank();
        var ref = ItemRef.parse(selected.result(), 1);
        // Otherwise the text is valid if it equals the item's own data, or if the item id plus the
        // text parses and applies in the current registries.
        return text.trim().equals(ref.nbt())
                || ItemRef.parse(ref.item() + text.trim(), 1).applies(Minecraft.getInstance().level.registryAccess());
    }

    private String result(Entry entry) {
        // Only the selected plain item takes the typed data. For example, id "ns:a" with data
        // "{x:1}" yields "ns:a{x:1}", while every other entry returns its own result unchanged.
        return entry == selected && holds(entry) ? ItemRef.id(entry.result()) + data.getText().trim() : entry.result();
    }

    /** Shows the selected item with the typed data applied. */
    private void showData() {
        if (selected == null || !holds(selected)) return;
        var spec = result(selected);
        var stack = ItemRef.parse(spec, 1).stack(Minecraft.getInstance().level.registryAccess());
        preview.setItem(stack, false);
        name.setText(stack.getHoverName());
        Description.fit(id, Component.literal(spec), id);
    }

    /**
     * Rebuilds the empty panel for the current tab. The tags tab hides the preview, and both the
     * tags and textures tabs hide the data row.
     */
    private void clear() {
        selected = null;
        preview.setItem(ItemStack.EMPTY, false);
        preview.setDisplay(tab != 2);
        contents.view.setDisplay(false);
        dataRow.setDisplay(!dataless && tab != 2 && tab != 3);
        image.style(s -> s.background(IGuiTexture.EMPTY));
        name.setText(Component.empty());
        Description.fit(id, Component.empty(), id);
        fill("");
        data.setActive(false);
        use.setText(Component.translatable(tab == 2 ? "embersquesting.editor.use_tag"
                : tab == 3 ? "embersquesting.editor.use_texture" : "embersquesting.editor.use_item"));
        use.setActive(false);
    }

    private void dropped(ItemStack stack) {
        String key = id(stack);
        // Prefers the listed registry entry with the same spec, so it can be highlighted.
        // Otherwise it wraps the dropped stack in a new entry.
        select(sources.get(0).stream().filter(e -> e.id.equals(key)).findFirst().orElseGet(() -> item(stack)));
        dirty = true;
    }

    private void use(Entry entry) {
        // Keeps the picker open while the typed data fails validation.
        if (entry == selected && holds(entry) && data.isError()) return; // unparsable data is rejected, never silently dropped
        String result = result(entry);
        // The picker closes first, then the count callback runs, then onPick receives the
        // reference.
        pop();
        if (count != null) count.accept(amount());
        onPick.accept(result);
    }

    private int amount() {
        String text = amount.getText();
        // An empty count field means 1. The field's numbers-only setting keeps the text parseable.
        return text.isEmpty() ? 1 : Integer.parseInt(text);
    }

    private Button step(String text, String tip, int delta) {
        // Clamps at 1. For example, an amount of 1 with a delta of -1 gives max(1, 0) = 1.
        return JsonForm.glyph(text, tip, () -> amount.setText(String.valueOf(Math.max(1, amount() + delta))));
    }

    // ---- sources ----

    private static List<Entry> inventory() {
        var inv = Minecraft.getInstance().player.getInventory();
        var stacks = new ArrayList<ItemStack>();
        // Collects every container slot, including empty ones, which unique then drops.
        for (int i = 0; i < inv.getContainerSize(); i++) stacks.add(inv.getItem(i));
        return unique(stacks);
    }

    /** The favourited items, one entry each. */
    private static List<Entry> favorites() {
        return unique(RecipeLookup.favorites());
    }

    private static List<Entry> unique(List<ItemStack> stacks) {
        // Keyed by spec so duplicates merge. The first occurrence and the original order are kept.
        var out = new LinkedHashMap<String, Entry>();
        for (var stack : stacks) {
            if (!stack.isEmpty()) {
                // The count is normalised to 1, so stacks of the same item with different counts
                // produce one entry.
                var entry = item(stack.copyWithCount(1));
                out.putIfAbsent(entry.id, entry);
            }
        }
        return List.copyOf(out.values());
    }

    static String id(ItemStack stack) {
        return ItemRef.spec(stack, Minecraft.getInstance().level.registryAccess());
    }

    private static Entry item(ItemStack stack) {
        return new Entry(stack, id(stack), stack.getHoverName().getString(), false);
    }

    private static Entry tag(String ref) {
        // Tag refs arrive with a leading '#', which is stripped here and added back by
        // Entry.result.
        String id = ref.substring(1);
        return new Entry(Refs.icon(RefField.Kind.ITEM_OR_TAG, ref), id, id, true);
    }

    /** Numbered frame files ({@code _01.png} to {@code _99.png}) stay out of the texture list. */
    private static final Pattern FRAME = Pattern.compile("_(0[1-9]|[1-9]\\d)\\.png$");

    private static List<Entry> textures() {
        var out = new ArrayList<Entry>();
        for (var dir : TEXTURE_DIRS) {
            // Keeps .png and .webp files except numbered frame files like "flame_03.png". It also
            // keeps .mcmeta files, which are used only to detect animation and are filtered out
            // next.
            var found = Minecraft.getInstance().getResourceManager()
                    .listResources("textures/" + dir, rl -> ((rl.getPath().endsWith(".png") || rl.getPath().endsWith(".webp"))
                            && !FRAME.matcher(rl.getPath()).find()) || rl.getPath().endsWith(".png.mcmeta"))
                    .keySet();
            found.stream().filter(rl -> rl.getPath().endsWith(".png") || rl.getPath().endsWith(".webp")).sorted().forEach(rl -> {
                String path = rl.getPath();
                // The id is the full resource location string, and the name is the file name
                // without its extension.
                var entry = new Entry(ItemStack.EMPTY, rl.toString(), path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.')), false);
                // animated when a .mcmeta sits beside it or it is a .webp, a plain sprite otherwise
                entry.sprite = found.contains(rl.withSuffix(".mcmeta")) || path.endsWith(".webp")
                        ? animated(rl) : SpriteTexture.of(rl);
                out.add(entry);
            });
        }
        return out;
    }

    /** Loads the animated image lazily on first paint, falling back to a plain sprite. */
    private static IGuiTexture animated(Identifier id) {
        // A one-element array caches the loaded texture across paint calls. A null image falls
        // back to a plain sprite.
        IGuiTexture[] loaded = new IGuiTexture[1];
        return DynamicTexture.of(() -> {
            if (loaded[0] == null) {
                var image = Images.get(id);
                loaded[0] = image != null ? image.asTexture() : SpriteTexture.of(id);
            }
            return loaded[0];
        });
    }

    /** An absolute, click-through child filling its parent minus {@code inset} on every side. */
    static UIElement cover(float inset) {
        var cover = new UIElement();
        // Hit testing is off so clicks pass through to the slot underneath.
        cover.setAllowHitTest(false);
        return cover.layout(l -> {
            l.positionType(TaffyPosition.ABSOLUTE);
            l.left(inset);
            l.top(inset);
            l.right(inset);
            l.bottom(inset);
        });
    }

    /**
     * One pickable row item: a registry or inventory item, a tag, or a texture file. Tags and
     * member lists are resolved lazily.
     */
    private static final class Entry {
        final ItemStack stack;
        /**
         * ns is the text before the first ':', so every id must contain a colon. name is stored
         * lowercased for case-insensitive search.
         */
        final String id, ns, name;
        final boolean tag;
        /**
         * Set only for texture entries. Its presence marks an entry as a texture.
         */
        @Nullable IGuiTexture sprite;
        @Nullable private String tags;
        @Nullable private List<ItemStack> members;

        Entry(ItemStack stack, String id, String name, boolean tag) {
            this.stack = stack;
            this.id = id;
            this.ns = id.substring(0, id.indexOf(':'));
            this.name = name.toLowerCase(Locale.ROOT);
            this.tag = tag;
        }

        String result() {
            return tag ? "#" + id : id;
        }

        boolean matches(String[] terms) {
            for (var term : terms) {
                if (term.isEmpty()) continue;
                // Every non-empty term must hit. "@x" tests the namespace prefix, "#x" searches
                // the tag id or the item's tag list, and anything else searches the id or the
                // lowercased name.
                boolean hit = term.startsWith("@") ? ns.startsWith(term.substring(1))
                        : term.startsWith("#") ? (tag ? id : tags()).contains(term.substring(1))
                        : id.contains(term) || name.contains(term);
                if (!hit) return false;
            }
            return true;
        }

        /** The tag's member stacks, resolved once on first use. */
        List<ItemStack> members() {
            return members == null ? members = Cycle.stacks(result(), 1) : members;
        }

        private String tags() {
            // Joins the item's tag ids with spaces so a "#" term can substring-match any of them,
            // computed once per entry.
            return tags == null ? tags = stack.typeHolder().tags()
                    .map(tag -> tag.location().toString()).collect(Collectors.joining(" ")) : tags;
        }
    }
}
