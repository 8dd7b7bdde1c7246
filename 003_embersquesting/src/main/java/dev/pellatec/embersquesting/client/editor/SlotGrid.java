package dev.pellatec.embersquesting.client.editor;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.VirtualScrollerView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** A virtual grid that reflows to the viewport width: the row scroller, the column count
 * re-measured whenever the viewport lays out, and a tick that refills only when that count
 * changed. The first column count guess (7) covers the frames before the first layout pass. */
final class SlotGrid<T> {
    /**
     * Each slot is 18 wide with 2 between slots, so a column costs 20.
     */
    private static final int SLOT = 18, GAP = 2;

    final VirtualScrollerView<List<T>> view = new VirtualScrollerView<>();
    private List<T> items = List.of();
    private int columns = 7;
    private boolean dirty;

    SlotGrid(Function<T, UIElement> slot) {
        RefPicker.list(this.view, row -> {
            UIElement out = new UIElement().addClass("eq_slot_row");
            row.forEach(t -> out.addChild(slot.apply(t)));
            return out;
        });
        this.view.addClass("eq_tag_items");
        this.view.viewPort.addEventListener("layoutChanged", e -> {
            // Adding one gap covers the missing trailing gap: width 138 gives (138+2)/20 = 7
            // columns. Never below 1, so the row loop always advances.
            var fit = Math.max(1, (int) ((this.view.viewPort.getContentWidth() + GAP) / (SLOT + GAP)));
            if (fit != this.columns) {
                this.columns = fit;
                // The refill waits for the next tick rather than running inside the layout event.
                this.dirty = true;
            }
        });
        this.view.addEventListener("tick", e -> {
            // Refills with the same items under the new column count.
            if (this.dirty) this.show(this.items);
        });
    }

    void show(List<T> items) {
        this.items = items;
        this.dirty = false;
        var rows = new ArrayList<List<T>>();
        for (int i = 0; i < items.size(); i += this.columns) {
            // Rows are views onto the given list, so it must not change while shown; the last row
            // may be short.
            rows.add(items.subList(i, Math.min(items.size(), i + this.columns)));
        }
        this.view.setItems(rows);
    }
}
