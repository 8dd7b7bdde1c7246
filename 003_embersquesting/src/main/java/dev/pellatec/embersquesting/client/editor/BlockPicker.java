/*
 * Presents a modal picker that lets the user choose a block, a block with chosen state properties,
 * or a block tag, and passes the chosen spec string to a callback. The constructor builds one
 * entry list per tab, restores the incoming spec, and sets up the search bar, a virtualised result
 * grid and a side rail. Search edits, tab switches and viewport width changes only set a dirty
 * flag. A tick handler then rebuilds the filtered, optionally colour-sorted rows. Clicking an
 * entry runs select, which fills the rail and the shared props map; result assembles the spec from
 * selected and props, and use closes the layer before calling the callback.
 */
package dev.pellatec.embersquesting.client.editor;

import com.lowdragmc.lowdraglib2.gui.texture.DynamicTexture;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.texture.SDFRectTexture;
import com.lowdragmc.lowdraglib2.gui.texture.SpriteTexture;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ColorSelector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ItemSlot;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Tab;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TabView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.elements.VirtualScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.event.HoverTooltips;
import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;

import dev.pellatec.embersquesting.client.SceneGrab;
import dev.pellatec.embersquesting.client.ui.CycleTexture;
import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.client.ui.Scrollers;
import dev.pellatec.embersquesting.mixin.SpriteContentsAccessor;
import dev.vfyjxf.taffy.style.TaffyDimension;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.util.ARGB;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.jetbrains.annotations.Nullable;

/**
 * Searchable block browser. Tabs: {@code all} and {@code tags}. Yields a block spec
 * ({@code modid:name}, optionally with properties) or a {@code #tag}.
 *
 * <p>Selection is previewed in the side rail; {@code Use Block} hands the spec back. Results are
 * shown in a {@link VirtualScrollerView}. "From World" selects the block reported by
 * {@link SceneGrab}. When states are enabled, a selected block also gets property selectors.
 */
public class BlockPicker extends Layer {
    /**
     * Tab indices: 0 lists blocks and 1 lists tags; sources, tabs and the tab field all use these
     * same indices.
     */
    private static final String[] TABS = { "all", "tags" };

    /**
     * Slot size and gap in pixels, used to work out how many slots fit in one grid row.
     */
    private static final int SLOT = 18;
    private static final int GAP = 2;

    private final Consumer<String> onPick;
    private final boolean states;

    /**
     * Entry lists per tab, filled once in the constructor; rebuild filters sources.get(tab).
     */
    private final List<List<Entry>> sources = new ArrayList<>();
    /**
     * The slot stays null when its tab is not created, which happens for the tags tab when tags
     * are disabled.
     */
    private final Tab[] tabs = new Tab[TABS.length];
    private final TextField search = new TextField();
    private final TabView view = new TabView();
    private final VirtualScrollerView<List<Entry>> grid = new VirtualScrollerView<>();
    private final ItemSlot preview = new ItemSlot();
    /**
     * Shows a selected tag's member blocks in the rail, using the same static slot factory as the
     * grid.
     */
    private final SlotGrid<Entry> contents = new SlotGrid<>(BlockPicker::slot);
    private final UIElement image = ItemPicker.cover(2f);
    private final Label name = new Label();
    private final Label id = new Label();
    private final Label total = new Label();
    private final Label empty = new Label();
    private final UIElement swatch = new UIElement().addClass("eq_theme_chip");
    private final UIElement hexChip = new UIElement().addClass("eq_theme_chip");
    private final Label hex = new Label();
    private final UIElement hexRow = new UIElement().addClass("eq_block_hex_row");
    private final UIElement properties = new UIElement().addClass("eq_block_states");
    private final ScrollerView propertyView = Scrollers.contain(new ScrollerView());
    /**
     * Property overrides for the selected block, keyed by property name, holding the chosen
     * value's name; a property left at its default has no entry.
     */
    private final Map<String, String> props = new LinkedHashMap<>();
    private final Button world;
    private final Button use;
    /**
     * Extra text carried over from the incoming spec; an empty string when there was none.
     */
    private final String nbt;

    /**
     * Block named by the incoming spec, or null for a tag or an empty spec.
     */
    @Nullable private final Block initial;
    @Nullable private Entry selected;
    /**
     * The element that currently carries the selected highlight; it is reset on each rebuild
     * because the rows are recreated.
     */
    @Nullable private UIElement selectedSlot;
    /**
     * The last filtered and sorted list, in display order, read by shown.
     */
    private List<Entry> order = List.of();
    /**
     * RGB value of the last colour term in the search, or null when there is none.
     */
    @Nullable private Integer target;
    private int tab;
    /**
     * Starting guess for the row width in slots; the viewport layout listener replaces it.
     */
    private int columns = 14;
    /**
     * Set by anything that changes the list; the tick handler rebuilds once and then clears it.
     */
    private boolean dirty;

    /** @param tags blocks plus block tags, otherwise blocks only */
    public BlockPicker(boolean tags, boolean states, String current, Consumer<String> onPick) {
        // The title key depends on whether tags can be picked.
        super("eq_layer_centered", Component.translatable(tags
                ? "embersquesting.editor.select_ref.block_or_tag"
                : "embersquesting.editor.select_ref.block"));
        addClass("eq_block_picker");
        this.onPick = onPick;
        this.states = states;

        // Sources are built once; a tag's member blocks are resolved only when needed.
        sources.add(BuiltInRegistries.BLOCK.stream()
                .filter(b -> !b.defaultBlockState().isAir())
                .map(BlockPicker::block).toList());
        // Tag entries are sorted by their location; when tags are disabled the second list is
        // empty, so index 1 still exists.
        sources.add(tags ? BuiltInRegistries.BLOCK.listTagIds()
                .map(TagKey::location).sorted().map(BlockPicker::tag).toList() : List.of());

        // The TabView serves only as a tab strip: its content area is hidden and each tab gets an
        // empty placeholder element.
        view.tabContentContainer.setDisplay(false);
        Scrollers.contain(view.tabScroller);
        for (int i = 0; i < TABS.length; i++) {
            // Without tags, only the blocks tab is created.
            if (i != 0 && !tags) continue;
            var t = new Tab();
            t.setText(Component.translatable("embersquesting.editor.tab." + TABS[i]));
            tabs[i] = t;
            view.addTab(t, new UIElement());
        }
        // A separate loop copies i into index so each lambda captures its own value; tabs that
        // were never created get no callback.
        for (int i = 0; i < TABS.length; i++) {
            int index = i;
            if (tabs[i] != null) tabs[i].setOnTabSelected(() -> mode(index));
        }

        // Search bar: text field, colour search button, tabs and result counter.
        var bar = RefPicker.bar(search, () -> dirty = true);
        search.textFieldStyle(st -> st.placeholder(Component.translatable("embersquesting.editor.search_placeholder.blocks")
                .withStyle(ChatFormatting.GRAY)));
        var color = JsonForm.icon("eq_theme_swatch", "embersquesting.editor.color_search", this::pickColor);
        color.setId("eq_block_color");
        swatch.setAllowHitTest(false);
        color.addChild(swatch);
        RefPicker.counter(total);
        bar.addChildren(color, view, total);

        RefPicker.list(grid, entries -> row(entries));
        float width = size(560f);
        // The grid takes what is left beside the 200-wide rail, capped at 292. For example, a
        // computed width of 500 gives min(292, 252) = 252.
        grid.layout(l -> l.width(Math.min(292f, width - 248)).height(room(200f, 100f)));
        // Recompute how many slots fit a row whenever the viewport is laid out again.
        grid.viewPort.addEventListener("layoutChanged", e -> {
            // n slots with n-1 gaps need 20n-2 pixels, so adding one GAP and dividing by 20 gives
            // n. For example, a content width of 278 fits 14 slots. The floor of 1 keeps the
            // chunking loop in rebuild advancing.
            int fit = Math.max(1, (int) ((grid.viewPort.getContentWidth() + GAP) / (SLOT + GAP)));
            if (fit != columns) {
                columns = fit;
                dirty = true;
            }
        });
        var results = RefPicker.results(grid, empty, "embersquesting.editor.empty.blocks");

        // Fixed-width side rail with the preview, details and actions.
        var side = new UIElement().addClass("eq_picker_side");
        side.layout(l -> l.width(200));
        preview.layout(l -> l.width(36).height(36));
        preview.addChild(image);
        id.addClass("eq_hint");
        id.setId("eq_block_spec");
        hex.addClass("eq_hint");
        hex.setId("eq_block_hex");
        hexRow.addChildren(hexChip, hex);
        // Hidden until a block with a sampled colour is selected.
        hexRow.setDisplay(false);
        // The property list scrolls on its own so it cannot push the buttons out of the rail.
        propertyView.layout(l -> l.widthPercent(100).flexGrow(1).flexShrink(1).minHeight(0));
        propertyView.addScrollViewChild(properties);
        properties.layout(l -> l.widthPercent(100).gapAll(GAP));
        world = JsonForm.button("embersquesting.editor.pick_from_world", this::fromWorld);
        world.setId("eq_block_from_world");
        world.addEventListener("hoverTooltips", e -> e.hoverTooltips = new HoverTooltips(
                List.of(Component.translatable("embersquesting.editor.pick_from_world.tip")), null, null, null, null));
        // The guard keeps the button inert while nothing is selected, even if it were somehow
        // activated.
        use = primary("embersquesting.editor.use_block", () -> { if (selected != null) use(); });
        use.setId("eq_block_use");
        use.setActive(false);
        // Only shown while a tag is selected.
        contents.view.setDisplay(false);
        side.addChildren(preview, name, id, hexRow, contents.view, propertyView, world, use);

        noFooter();
        var columns = new UIElement().addClass("eq_columns");
        columns.addChildren(results, side);
        body.addChildren(bar, columns);

        // Restore the current spec: a tag opens the tags tab, a block is selected with its properties.
        var spec = current.isEmpty() ? null : BlockSpec.parse(current);
        this.initial = spec == null ? null : spec.block();
        // Kept to append back when the result is still the block the picker was opened with.
        this.nbt = spec == null ? "" : spec.nbt();
        // A tag spec switches to the tags tab, which does nothing when that tab does not exist,
        // and then selects the tag with the same id if it is listed.
        if (spec != null && spec.tag()) {
            selectTab(1);
            sources.get(1).stream().filter(e -> e.id.equals(spec.id())).findFirst()
                    .ifPresent(e -> select(e, Map.of()));
        } else if (initial != null) {
            sources.get(0).stream().filter(e -> e.block == initial).findFirst()
                    .ifPresent(e -> select(e, spec.props()));
        }
        // Puts the rail into its empty state when the spec matched nothing or was absent.
        if (selected == null) clear();

        rebuild();
        // Rebuilding is deferred to the tick so that several changes within one frame cost a
        // single rebuild.
        addEventListener("tick", e -> {
            if (dirty) rebuild();
            // "From World" is only usable while a block is being looked at.
            world.setActive(SceneGrab.looked().isPresent());
        });
    }

    @Override
    public Dialog show(ModularUI ui) {
        // The search field gets focus only after the dialog has been shown.
        var d = super.show(ui);
        search.focus();
        return d;
    }

    @Override
    public void back() {
        pop();
    }

    /**
     * Replaces the query; the list follows on the next tick through the dirty flag.
     */
    public void search(String text) {
        search.setText(text, false);
        dirty = true;
    }

    public List<String> shown(int n) {
        // The first n ids of the current display order; a tag id here has no '#' prefix.
        return order.stream().limit(n).map(e -> e.id).toList();
    }

    /** Selects the tab at an index, if that tab exists. */
    public void selectTab(int index) {
        // Ignores the index of a tab that was never created, so the current tab is kept.
        if (tabs[index] == null) return;
        view.selectTab(tabs[index]);
        mode(index);
    }

    /**
     * The handed-back spec: bare block, block with {@code [properties]}, or {@code #tag}. Properties
     * are walked in block order.
     */
    public String result() {
        // An empty result tells use that there is nothing to hand back.
        if (selected == null) return "";
        if (selected.block == null) return selected.result();
        // Overrides are re-ordered to follow the block's property definition, and names the block
        // does not define are dropped, so stale entries from the incoming spec cannot leak into
        // the result.
        var ordered = new LinkedHashMap<String, String>();
        for (var property : selected.block.getStateDefinition().getProperties()) {
            String value = props.get(property.getName());
            if (value != null) ordered.put(property.getName(), value);
        }
        // The carried-over extra text is kept only while the picked block is still the one the
        // picker opened with.
        return BlockSpec.of(selected.id, ordered) + (selected.block == initial ? nbt : "");
    }

    private void fromWorld() {
        // Does nothing when no block is being looked at.
        SceneGrab.looked().ifPresent(pos -> {
            var state = Minecraft.getInstance().level.getBlockState(pos);
            // The entry is found by block identity; air never matches because the blocks list
            // excludes it.
            sources.get(0).stream().filter(e -> e.block == state.getBlock()).findFirst().ifPresent(e -> {
                // Blocks are only listed in the first tab.
                if (tab != 0) selectTab(0);
                // Only the values that differ from the defaults.
                var found = new LinkedHashMap<String, String>();
                // Compares each property with the default state, so a state that differs only in
                // lit yields {lit=true}.
                var plain = state.getBlock().defaultBlockState();
                for (var property : state.getProperties()) {
                    if (!state.getValue(property).equals(plain.getValue(property))) {
                        found.put(property.getName(), value(state, property));
                    }
                }
                select(e, found);
                // Marks the list dirty so the grid is rebuilt, and pick re-highlights the slot of
                // the newly selected entry.
                dirty = true;
            });
        });
    }

    /** Keeps the selection only when the new mode's list still contains it. */
    private void mode(int index) {
        tab = index;
        // Block results are bare ids and tag results start with '#', so a selection survives only
        // when the index names the list it came from.
        if (selected == null || sources.get(index).stream().noneMatch(e -> e.result().equals(selected.result()))) {
            clear();
        }
        dirty = true;
    }

    private void rebuild() {
        dirty = false;
        // An empty query splits into a single empty term, which matches skips, so every entry is
        // listed.
        var terms = search.getText().trim().toLowerCase(Locale.ROOT).split("\\s+");
        target = null;
        // When several colour terms are present, the last one sets the target.
        for (var term : terms) {
            var parsed = ColorSearch.parse(term);
            if (parsed != null) target = anchor(term, parsed);
        }
        // The swatch shows the colour being searched for, or an empty outline.
        paint(swatch, target == null ? -1 : target);

        // With a colour term, blocks are sorted by closeness to it.
        var matches = new java.util.ArrayList<>(sources.get(tab).stream().filter(e -> e.matches(terms)).toList());
        // Colour sorting applies only to the blocks tab; tags keep their sorted order. List.sort
        // is stable, so entries at equal distance keep registry order.
        if (target != null && tab == 0) {
            int goal = target;
            // Blocks without a colour sort last.
            matches.sort(Comparator.comparingInt(e -> e.color() < 0 ? Integer.MAX_VALUE
                    : ColorSearch.distance(e.color(), goal)));
        }
        order = matches;

        // Each tag gets a row of its own; blocks are chunked by columns. For example, 30 matches
        // at 14 columns give rows of 14, 14 and 2.
        int per = tab == 1 ? 1 : columns;
        var rows = new java.util.ArrayList<List<Entry>>();
        for (int i = 0; i < matches.size(); i += per) {
            rows.add(matches.subList(i, Math.min(i + per, matches.size())));
        }
        int found = matches.size();
        // The old row elements are discarded; pick highlights the selected entry again when its
        // new element is built.
        selectedSlot = null;
        grid.setItems(rows);
        total.setText(RefPicker.count(tab == 1 ? "embersquesting.editor.count.tags" : "embersquesting.editor.count.blocks", found));
        grid.setDisplay(found > 0);
        empty.setDisplay(found == 0);
    }

    /** Colour picker dialog that writes a {@code ~rrggbb} term into the search. */
    private void pickColor() {
        var dialog = new Dialog();
        dialog.addClass("eq_theme_picker");
        dialog.setTitle(Component.translatable("embersquesting.editor.color_search.title").getString());
        dialog.setClickOutsideClose(true);
        dialog.width(TaffyDimension.length(170f));

        var selector = new ColorSelector();
        selector.layout(l -> {
            l.widthPercent(100);
            l.paddingAll(4);
        });
        // Seeds the picker with the active colour, forced opaque.
        if (target != null) selector.setColor(0xff000000 | target, false);
        dialog.addContent(selector);

        // Clearing removes every colour term from the search.
        var clear = JsonForm.button("embersquesting.editor.color_search.clear", () -> {
            colorTerm("");
            dialog.close();
        });
        var back = JsonForm.button("embersquesting.theme.dock.cancel", dialog::close);
        var done = JsonForm.button("embersquesting.theme.dock.done", () -> {
            // Writes six lowercase hex digits without alpha; for example, 0xff3366cc becomes
            // "~3366cc".
            colorTerm(String.format(Locale.ROOT, "~%06x", selector.getColor() & 0xffffff));
            dialog.close();
        });
        done.addClass("__confirm-button__");
        dialog.addButton(clear);
        dialog.addButton(back);
        dialog.addButton(done);
        QuestScreen.showDialog(dialog);
    }

    /** Swap the ~term, keeping whatever else is in the search. */
    private void colorTerm(String color) {
        // Drops every term starting with '~' and rejoins the rest with single spaces. For example,
        // "stone ~ff0000 @minecraft" with "~00ff00" becomes "stone @minecraft ~00ff00".
        String kept = java.util.stream.Stream.of(search.getText().trim().split("\\s+"))
                .filter(term -> !term.isEmpty() && !term.startsWith("~"))
                .collect(java.util.stream.Collectors.joining(" "));
        // Adds a separating space only when both parts are non-empty, so no leading or trailing
        // space appears.
        search(kept.isEmpty() || color.isEmpty() ? kept + color : kept + " " + color);
    }

    /** Fills a chip with a colour, or draws an empty outline for a negative value. */
    private static void paint(UIElement chip, int rgb) {
        // Builds a new rounded texture on each call and sets it as the chip's background.
        var fill = new SDFRectTexture();
        fill.setRadius(new org.joml.Vector4f(2f));
        // A negative value draws a transparent fill with a grey one-pixel border.
        if (rgb < 0) {
            fill.setColor(0x00000000);
            fill.setStroke(1);
            fill.setBorderColor(0xff808080);
        } else {
            fill.setColor(0xff000000 | rgb);
        }
        chip.style(s -> s.backgroundTexture(fill));
    }

    /**
     * For a term naming a dye, the sampled colour of that dye's wool; otherwise the parsed colour.
     */
    private int anchor(String term, int parsed) {
        // Drops the term's first character and looks the rest up as a dye name; a name that is not
        // a dye falls back to the parsed colour.
        var dye = DyeColor.byName(term.substring(1).toLowerCase(Locale.ROOT), null);
        if (dye == null) return parsed;
        String wool = "minecraft:" + dye.getName() + "_wool";
        // Uses the sampled colour of the matching wool block when it is listed and has a colour;
        // otherwise keeps the parsed value.
        return sources.get(0).stream().filter(e -> e.id.equals(wool)).mapToInt(Entry::color)
                .filter(color -> color >= 0).findFirst().orElse(parsed);
    }

    private UIElement row(List<Entry> entries) {
        // A row holding one tag entry is drawn as a tag row; block rows become a strip of slots,
        // even when they hold a single block.
        if (entries.size() == 1 && entries.get(0).block == null) return tagRow(entries.get(0));
        var row = new UIElement().addClass("eq_slot_row");
        for (var entry : entries) {
            var slot = slot(entry);
            pick(slot, entry);
            row.addChild(slot);
        }
        return row;
    }

    /** A tag row cycles through its member blocks. */
    private UIElement tagRow(Entry entry) {
        // Resolving the members here caches them on the entry for the later selection display.
        var blocks = entry.members();
        // Cycles through the members' icons: the sprite for blocks with no item, otherwise the
        // item stack.
        var row = RefPicker.tagRow(CycleTexture.of(blocks.stream()
                .map(b -> b.sprite != null ? b.sprite : (IGuiTexture) new ItemStackTexture(b.stack)).toList()),
                entry.result(), blocks.size());
        row.addEventListener("hoverTooltips", e -> e.hoverTooltips = new HoverTooltips(
                List.copyOf(RefPicker.tagTooltip(entry.result(), blocks, b -> b.block.getName())), null, null, null, null));
        pick(row, entry);
        return row;
    }

    private void pick(UIElement element, Entry entry) {
        // Restores the highlight on elements built after a rebuild for the entry that is already
        // selected.
        if (entry == selected) highlight(element);
        // A click selects, a double click uses.
        element.addEventListener("mouseClick", e -> {
            // Clicking the already selected entry keeps its property overrides instead of
            // resetting them to an empty map.
            if (entry != selected) select(entry, Map.of());
            highlight(element);
        });
        // A double click uses whatever is selected; the first click of the pair has already
        // selected this entry.
        element.addEventListener("doubleClick", e -> use());
    }

    /**
     * Static so it can serve as the SlotGrid factory; selection handlers are attached separately
     * by pick.
     */
    private static UIElement slot(Entry entry) {
        var slot = new ItemSlot();
        slot.setItem(entry.stack, false);
        // Blocks without an item are drawn with their sprite.
        if (entry.sprite != null) slot.addChild(ItemPicker.cover(1f).style(s -> s.background(entry.sprite)));
        // The tooltip reads entry.block, so this factory is only given block entries.
        slot.addEventListener("hoverTooltips", e -> e.hoverTooltips =
                new HoverTooltips(List.copyOf(tooltip(entry)), null, null, null, null));
        return slot;
    }

    private void highlight(UIElement slot) {
        // Only one element carries the highlight at a time.
        if (selectedSlot != null) selectedSlot.removeClass("eq_selected");
        selectedSlot = slot;
        slot.addClass("eq_selected");
    }

    /** Selects an entry; blocks carry any property values, tags carry none. */
    private void select(Entry entry, Map<String, String> given) {
        selected = entry;
        // Overrides are replaced as a whole before states runs, because the selectors read their
        // starting value from props.
        props.clear();
        props.putAll(given);
        preview.setItem(entry.stack, false);
        // A block shows its preview slot, while a tag shows its member grid instead.
        preview.setDisplay(entry.block != null);
        contents.view.setDisplay(entry.block == null);
        image.style(s -> s.background(entry.sprite == null ? IGuiTexture.EMPTY : entry.sprite));
        name.setText(entry.block == null ? Component.literal(entry.result()) : entry.block.getName());
        use.setText(Component.translatable(entry.block == null
                ? "embersquesting.editor.use_tag" : "embersquesting.editor.use_block"));
        use.setActive(true);
        states(entry);
        // Tags never show a colour; a block whose colour could not be sampled hides the hex row.
        int color = entry.block == null ? -1 : entry.color();
        hexRow.setDisplay(color >= 0);
        if (color >= 0) {
            paint(hexChip, color);
            hex.setText(Component.literal(String.format(Locale.ROOT, "#%06x", color)));
        }
        // A tag has no spec preview to show: it presents its blocks instead.
        if (entry.block == null) {
            contents.show(entry.members());
            // For a tag, the spec label shows the number of member blocks.
            Description.fit(id, RefPicker.count("embersquesting.editor.count.blocks", entry.members().size()), id);
        } else {
            showResult();
        }
    }

    /** Property selectors for the selected block, when states are enabled. */
    private void states(Entry entry) {
        // Selectors are rebuilt on every selection so they reflect the new block's properties and
        // the current overrides.
        properties.clearAllChildren();
        // Shown only when states are enabled, the entry is a block, and the block defines at least
        // one property.
        boolean shown = states && entry.block != null && !entry.block.getStateDefinition().getProperties().isEmpty();
        propertyView.setDisplay(shown);
        if (!shown) return;
        var title = new Label();
        title.setText(Component.translatable("embersquesting.editor.block_state"));
        title.addClass("eq_section_title");
        properties.addChild(title);
        for (var property : entry.block.getStateDefinition().getProperties()) {
            properties.addChild(JsonForm.row(Component.literal(property.getName()), selector(entry.block, property)));
        }
    }

    /** The empty choice leaves the property at its default. */
    private <T extends Comparable<T>> Selector<String> selector(Block block, Property<T> property) {
        // Name of the default value, shown in the label of the empty choice.
        String fallback = property.getName(block.defaultBlockState().getValue(property));
        var selector = new Selector<String>();
        selector.addClass("eq_block_state_" + property.getName());
        // The empty string comes first as the "default" choice, followed by every possible value
        // by name.
        selector.setCandidates(java.util.stream.Stream.concat(java.util.stream.Stream.of(""),
                property.getPossibleValues().stream().map(property::getName)).toList());
        selector.setCandidateUIProvider(UIElementProvider.text(v -> v == null || v.isEmpty()
                ? Component.translatable("embersquesting.editor.block_state.default", fallback)
                : Component.literal(v)));
        // Starts on the override when there is one, otherwise on the default choice.
        selector.setSelected(props.getOrDefault(property.getName(), ""));
        selector.setOnValueChanged(v -> {
            // Choosing the default removes the override, so the result omits that property.
            if (v == null || v.isEmpty()) props.remove(property.getName());
            else props.put(property.getName(), v);
            showResult();
        });
        return selector;
    }

    /** Shows the current result spec under the name. */
    private void showResult() {
        Description.fit(id, Component.literal(result()), id);
    }

    private void clear() {
        selected = null;
        props.clear();
        preview.setItem(ItemStack.EMPTY, false);
        // The preview slot stays hidden on the tags tab even when nothing is selected.
        preview.setDisplay(tab != 1);
        contents.view.setDisplay(false);
        image.style(s -> s.background(IGuiTexture.EMPTY));
        name.setText(Component.empty());
        Description.fit(id, Component.empty(), id);
        hexRow.setDisplay(false);
        properties.clearAllChildren();
        propertyView.setDisplay(false);
        use.setActive(false);
    }

    private void use() {
        var spec = result();
        // An empty result, meaning nothing is selected, leaves the picker open.
        if (spec.isEmpty()) return;
        // The layer is closed before the callback runs.
        pop();
        onPick.accept(spec);
    }

    private static List<Component> tooltip(Entry entry) {
        return List.of(entry.block.getName(), Component.literal(entry.id).withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * The type parameter ties the value to its property, so getName accepts it.
     */
    private static <T extends Comparable<T>> String value(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }

    // region sources

    /**
     * A block or block tag in the list. Its tags, members and colour are computed on demand.
     */
    private static final class Entry {
        /**
         * Null for a tag entry; methods branch on this to tell blocks from tags.
         */
        @Nullable final Block block;
        final String id;
        final String name;
        final ItemStack stack;
        @Nullable final IGuiTexture sprite;
        /**
         * Cached tag locations of the block joined by spaces; null until first needed.
         */
        @Nullable private String tags;
        @Nullable private List<Entry> members;
        /**
         * Cached sampled colour; null means not yet computed, while -1 is a cached "no colour".
         */
        @Nullable private Integer color;

        Entry(@Nullable Block block, String id, String name, ItemStack stack, @Nullable IGuiTexture sprite) {
            this.block = block;
            this.id = id;
            // The namespace is the part before the first colon, for example "minecraft" from
            // "minecraft:stone".
            this.ns = id.substring(0, id.indexOf(':'));
            // Lowercased once so that matches can compare it against lowercased terms.
            this.name = name.toLowerCase(Locale.ROOT);
            this.stack = stack;
            this.sprite = sprite;
        }

        /** Blocks are the plain id; a tag is a {@code #}-prefixed reference. */
        String result() {
            return block == null ? "#" + id : id;
        }

        /** Every term must match: {@code @mod} by namespace, {@code #tag} by tag, the rest as id/name substrings. */
        boolean matches(String[] terms) {
            for (var term : terms) {
                // Colour terms only affect the sort order.
                if (term.isEmpty() || term.startsWith("~")) continue;
                // Namespace terms match by prefix. Tag terms match a tag entry's own id, or any of
                // a block's tags, as substrings, so "#logs" hits a block tagged "minecraft:logs".
                // Any other term must appear in the id or the name.
                boolean hit = term.startsWith("@") ? ns.startsWith(term.substring(1))
                        : term.startsWith("#") ? (block == null ? id : tags()).contains(term.substring(1))
                        : id.contains(term) || name.contains(term);
                if (!hit) return false;
            }
            return true;
        }

        final String ns;

        /** The sampled colour, computed once; {@code -1} for a tag. */
        int color() {
            // The result is computed once per entry, including -1, so costly model sampling is not
            // repeated during sorting.
            if (color == null) color = block == null ? -1 : BlockPicker.color(block.defaultBlockState());
            return color;
        }

        /** The member blocks, resolved from the tag on demand. */
        List<Entry> members() {
            if (members == null) {
                // A tag that no longer resolves yields an empty member list; each member is a
                // fresh Entry, separate from those in the blocks list.
                members = BuiltInRegistries.BLOCK.get(TagKey.create(Registries.BLOCK, Identifier.parse(id)))
                        .map(set -> set.stream().map(h -> BlockPicker.block(h.value())).toList())
                        .orElse(List.of());
            }
            return members;
        }

        private String tags() {
            if (tags == null) {
                // Computed lazily on the first "#" search against a block entry.
                tags = BuiltInRegistries.BLOCK.wrapAsHolder(block).tags()
                        .map(t -> t.location().toString()).collect(java.util.stream.Collectors.joining(" "));
            }
            return tags;
        }
    }

    private static Entry block(Block block) {
        // Blocks without an item get their sprite instead.
        boolean item = block.asItem() != Items.AIR;
        return new Entry(block, BuiltInRegistries.BLOCK.getKey(block).toString(),
                block.getName().getString(), item ? new ItemStack(block) : ItemStack.EMPTY,
                item ? null : sprite(block));
    }

    private static Entry tag(Identifier id) {
        // A tag's icon is the item of its first member that has one, or an empty stack when none
        // does.
        var icon = BuiltInRegistries.BLOCK.get(TagKey.create(Registries.BLOCK, id))
                .flatMap(set -> set.stream().map(h -> h.value().asItem())
                        .filter(item -> item != Items.AIR).findFirst())
                .map(ItemStack::new).orElse(ItemStack.EMPTY);
        // For a tag, the searchable name is the same as its id.
        return new Entry(null, id.toString(), id.toString(), icon, null);
    }

    /** The block's particle sprite, looked up when the texture is drawn. */
    static IGuiTexture sprite(Block block) {
        // The lookup runs each time the texture is drawn, so it uses the current model set.
        return DynamicTexture.of(() -> {
            var name = Minecraft.getInstance().getModelManager().getBlockStateModelSet()
                    .get(block.defaultBlockState()).particleMaterial().sprite()
                    .contents().name();
            // Maps the sprite name to its texture file path, for example "minecraft:block/stone"
            // to "minecraft:textures/block/stone.png".
            return SpriteTexture.of(name.withPath(p -> "textures/" + p + ".png")).setSprite(0, 0, 16, 16);
        });
    }

    /**
     * The average colour of the block's up-facing quads, tinted where the quad has a tint; the
     * particle sprite's colour when there are no such quads.
     */
    static int color(BlockState state) {
        var mc = Minecraft.getInstance();
        var model = mc.getModelManager().getBlockStateModelSet().get(state);
        var parts = new java.util.ArrayList<BlockStateModelPart>();
        // A fixed seed makes random model variants choose the same parts on each call, so the
        // sampled colour stays stable.
        model.collectParts(RandomSource.create(42L), parts);
        var quads = parts.stream()
                .flatMap(p -> p.getQuads(Direction.UP).stream()).toList();
        // With no up-facing quads the particle sprite is used, and its result may still be -1.
        if (quads.isEmpty()) return mean(model.particleMaterial().sprite());
        int r = 0, g = 0, b = 0, n = 0;
        for (var quad : quads) {
            int c = mean(quad.materialInfo().sprite());
            // Quads whose sprite is the missing texture are skipped and do not count toward n.
            if (c < 0) continue;
            // A negative tint index marks an untinted quad; a tint of -1 leaves the colour
            // unchanged.
            var tint = quad.materialInfo().tintIndex() < 0 ? -1
                    : tint(mc, state, quad.materialInfo().tintIndex());
            if (tint != -1) c = ColorSearch.tint(c, tint);
            r += c >> 16 & 0xff;
            g += c >> 8 & 0xff;
            b += c & 0xff;
            n++;
        }
        // Integer channel means. For example, quads of (200,100,0) and (100,50,0) give (150,75,0),
        // which is 0x964b00; when every quad was skipped, the result is -1.
        return n == 0 ? -1 : r / n << 16 | g / n << 8 | b / n;
    }

    /** -1 for the missing texture, which would otherwise average to magenta. */
    private static int mean(net.minecraft.client.renderer.texture.TextureAtlasSprite sprite) {
        var contents = sprite.contents();
        // The missing texture is detected by its sprite name.
        if (contents.name().equals(net.minecraft.client.renderer.texture.MissingTextureAtlasSprite.getLocation())) return -1;
        var image = ((SpriteContentsAccessor) contents).eq$originalImage();
        return ColorSearch.mean(contents.width(), contents.height(), (x, y) -> ARGB.toABGR(image.getPixel(x, y)));
    }

    private static int tint(Minecraft mc, BlockState state, int index) {
        BlockTintSource source = mc.getBlockColors().getTintSource(state, index);
        // No tint source for this index means the quad is treated as untinted.
        return source == null ? -1 : source.color(state);
    }

    // endregion
}
