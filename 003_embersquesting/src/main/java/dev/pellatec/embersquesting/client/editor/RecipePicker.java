/*
 * Keeps a source list, either every vanilla recipe view or only the views producing the chosen
 * output item, and narrows it by search text and category tab into the results shown in the
 * scroller. Search edits, tab switches and output changes only set the dirty flag; the tick
 * listener then runs one rebuild, so several edits in one tick cost a single pass. Clicking a row
 * fills the side preview and enables the use button, and confirm pops the layer before handing the
 * selected ref to the callback. The output filter comes from a pushed ItemPicker whose answer
 * returns through output.
 */
package dev.pellatec.embersquesting.client.editor;

import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Tab;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TabView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.elements.VirtualScrollerView;

import dev.pellatec.embersquesting.client.RecipeIndex;
import dev.pellatec.embersquesting.client.RecipeViews;
import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.client.ui.Scrollers;
import dev.pellatec.embersquesting.quest.content.RecipeContent;
import dev.pellatec.embersquesting.quest.text.ItemRef;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** Browser over vanilla recipe views, with category tabs, an output filter and a text search. Confirming
 *  hands back the chosen view's ref. */
public class RecipePicker extends Layer {

    private final Consumer<RecipeContent.Ref> onPick;
    /** Every vanilla recipe view; the source whenever no output filter is set. */
    private final List<RecipeViews.Entry> all;
    private final TextField search = new TextField();
    private final TabView view = new TabView();
    private final VirtualScrollerView<RecipeViews.Entry> list = new VirtualScrollerView();
    /** Rebuilt on every select. */
    private final UIElement preview = new UIElement().addClass("eq_recipe_list");
    private final Label name = new Label();
    private final Label id = new Label();
    private final Label total = new Label();
    private final Label empty = new Label();
    private final Button output;
    private final Button clearOutput;
    private final Button use;
    /**
     * Both tabs() and rebuild() read this, so output reassigns it before rebuilding the tab strip.
     */
    private List<RecipeViews.Entry> source;
    /**
     * Empty until the constructor's first rebuild; exposed through results().
     */
    private List<RecipeViews.Entry> results = List.of();
    private ItemStack filter = ItemStack.EMPTY;
    /** Current output filter id, preselected when the output picker is reopened. */
    private String filterId = "";
    /**
     * Null stands for the all-recipes tab; set by the tab listeners and reset to null whenever the
     * strip is rebuilt.
     */
    @Nullable
    private Identifier category;
    @Nullable
    private RecipeViews.Entry selected;
    /**
     * The row currently tinted, kept so highlight can untint it when another row is chosen.
     */
    @Nullable
    private UIElement selectedRow;
    private boolean dirty;

    public RecipePicker(String target, Consumer<RecipeContent.Ref> onPick) {
        super("eq_layer_centered", Component.translatable("embersquesting.editor.select_recipe"));
        this.onPick = onPick;
        this.all = RecipeViews.VANILLA.all();
        this.source = all;

        // Each tab gets an empty content element, so the tab view acts only as a category strip
        // and its content area stays hidden.
        view.tabContentContainer.setDisplay(false);
        Scrollers.contain(view.tabScroller); // let the tab strip scroll rather than spill

        UIElement bar = RefPicker.bar(search, () -> dirty = true);
        search.textFieldStyle(st -> st.placeholder(
                Component.translatable("embersquesting.editor.search_recipes").withStyle(ChatFormatting.GRAY)));
        // Filters the list to recipes producing the chosen item.
        output = JsonForm.button("embersquesting.editor.recipe_output", () -> QuestScreen.layers()
                .push(new ItemPicker(false, true, filterId, this::output).withoutData()));
        output.setId("eq_recipe_output");
        output.style(st -> st.tooltips(Component.translatable("embersquesting.editor.recipe_output.tip")));
        clearOutput = JsonForm.glyph("×", "embersquesting.editor.recipe_output_clear", () -> output(""));
        clearOutput.setDisplay(false);
        bar.addChildren(output, clearOutput, view, RefPicker.counter(total));

        float width = size(560f);
        RefPicker.list(list, e -> row(e));
        // The list leaves 216 units for the side column but never drops below 160: a width of 560
        // gives 344, while 300 would give 84 and is raised to 160.
        list.layout(l -> l.width(Math.max(160f, width - 216f)).height(room(200f, 100f)));
        UIElement results = RefPicker.results(list, empty, "embersquesting.editor.empty.recipes");

        UIElement side = new UIElement().addClass("eq_picker_side");
        preview.layout(l -> l.widthPercent(100f).minHeight(36f));
        id.addClass("eq_hint");
        use = primary("embersquesting.editor.use_recipe", this::confirm);
        use.setActive(false);
        side.addChildren(preview, name, id, use);

        noFooter();
        UIElement columns = new UIElement().addClass("eq_columns");
        columns.addChildren(results, side);
        body.addChildren(bar, columns);

        // The strip is built from the source before the first rebuild, with category reset to
        // null.
        tabs();
        // A preset target is selected up front, so the preview and use button are ready before any
        // click; the row tint follows in row() once the list holds that entry.
        if (!target.isEmpty())
            RecipeViews.find(RecipeContent.Ref.of(target)).ifPresent(this::select);
        // Runs directly so the list is filled on the first frame rather than after a tick.
        rebuild();
        addEventListener("tick", e -> { if (dirty) rebuild(); });
    }

    @Override
    public Dialog show(ModularUI ui) {
        Dialog dialog = super.show(ui);
        search.focus();
        return dialog;
    }

    @Override
    public void back() {
        pop();
    }

    /** Seeds the search query; the list follows on the next tick. */
    public void search(String query) {
        search.setText(query, false);
        dirty = true;
    }

    public void output(String id) {
        // Kept so a reopened output picker starts on the current filter.
        filterId = id;
        // Blank clears the filter; otherwise the id is parsed as an item ref.
        filter = id.isEmpty() ? ItemStack.EMPTY
                : ItemRef.parse(id, 1).stack(Minecraft.getInstance().level.registryAccess());
        source = filter.isEmpty() ? all : RecipeViews.byOutput(filter);
        output.setText(filter.isEmpty() ? Component.translatable("embersquesting.editor.recipe_output")
                : Component.translatable("embersquesting.editor.recipe_output_set", filter.getHoverName()));
        clearOutput.setDisplay(!filter.isEmpty());
        tabs(); // only the categories left in the filtered source get a tab
        // Set after tabs() so the next rebuild sees both the new source and the reset category.
        dirty = true;
    }

    /** The rows currently listed. */
    public List<RecipeViews.Entry> results() {
        return results;
    }

    public void select(RecipeViews.Entry entry) {
        selected = entry;
        preview.clearAllChildren();
        // The registered view for the ref is preferred, and the entry itself is the fallback when
        // none is found.
        preview.addChild(RecipeViews.find(entry.ref()).orElse(entry).view(null));
        // Output name when there is one, otherwise the category name.
        name.setText(entry.output().isEmpty() ? entry.categoryName() : entry.output().getHoverName());
        // The id is fitted to the label, and the tooltip below carries the full id with its
        // category.
        Description.fit(id, Component.literal(entry.id().toString()), id);
        id.style(s -> s.tooltips(Component.literal(entry.id().toString()),
                entry.categoryName().copy().withStyle(ChatFormatting.GRAY)));
        use.setActive(true);
    }

    public void confirm() {
        // With nothing selected, confirm does nothing and the layer stays open.
        if (selected == null) return;
        // The layer is popped before the callback receives the ref.
        pop();
        onPick.accept(selected.ref());
    }

    private void tabs() {
        // Old tabs go and category is cleared, so a category from the previous source is not
        // applied to the new one.
        view.clear();
        category = null;
        Tab first = tab(Component.translatable("embersquesting.editor.tab.all_recipes"), null);
        for (Map.Entry<Identifier, Component> cat : RecipeIndex.categories(source).entrySet())
            tab(cat.getValue(), cat.getKey());
        // The all-recipes tab starts selected, matching the null category set above.
        view.selectTab(first);
    }

    private Tab tab(Component text, @Nullable Identifier id) {
        Tab tab = new Tab();
        tab.setText(text);
        tab.setOnTabSelected(() -> {
            // Null for the all-recipes tab, which lists every category.
            category = id;
            dirty = true;
        });
        view.addTab(tab, new UIElement());
        return tab;
    }

    private void rebuild() {
        dirty = false;
        // The raw search text and the current category are passed to the index filter, which
        // produces the rows.
        results = RecipeIndex.filter(source, search.getText(), category);
        // Dropping the reference stops highlight from untinting a row the scroller has discarded.
        selectedRow = null; // rows are rebuilt, so the old highlight is gone
        list.setItems(results);
        total.setText(RefPicker.count("embersquesting.editor.count.recipes", results.size()));
        list.setDisplay(!results.isEmpty());
        empty.setDisplay(results.isEmpty());
    }

    private UIElement row(RecipeViews.Entry entry) {
        // Rows are titled by their output, or by the recipe path when there is none.
        Component title = entry.output().isEmpty()
                ? Component.literal(entry.id().getPath()) : entry.output().getHoverName();
        UIElement row = RefPicker.row(new ItemStackTexture(entry.output()),
                title, entry.categoryName(), entry.id().toString());
        // A click selects; a double click also confirms.
        if (selected != null && entry.id().equals(selected.id())) highlight(row);
        row.addEventListener("mouseClick", e -> { select(entry); highlight(row); });
        // Selecting first means confirm always has the double-clicked entry, even when no earlier
        // single click landed.
        row.addEventListener("doubleClick", e -> { select(entry); confirm(); });
        return row;
    }

    private void highlight(UIElement row) {
        // Untints the previous row, so only one row carries the selected class.
        if (selectedRow != null) selectedRow.removeClass("eq_selected");
        selectedRow = row;
        row.addClass("eq_selected");
    }

}
