// Stand-in for LDLib2's VirtualScrollerView: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.jetbrains.annotations.Nullable;

/** A scroller view over a list of items, one row element made per item by the item provider. */
public class VirtualScrollerView<T> extends ScrollerView {
    /** How row heights are found. */
    public static class VirtualScrollerViewStyle {
        private VirtualItemHeightMode itemHeightMode = VirtualItemHeightMode.FIXED;
        private float estimatedItemHeight = 18;

        public VirtualScrollerViewStyle itemHeightMode(VirtualItemHeightMode mode) { itemHeightMode = mode; return this; }
        public VirtualItemHeightMode itemHeightMode() { return itemHeightMode; }
        public VirtualScrollerViewStyle estimatedItemHeight(float height) { estimatedItemHeight = height; return this; }
        public float estimatedItemHeight() { return estimatedItemHeight; }
    }

    private final VirtualScrollerViewStyle style = new VirtualScrollerViewStyle();
    private List<T> items = List.of();
    @Nullable private UIElementProvider<T> provider;

    public VirtualScrollerView<T> setItems(List<T> items) {
        this.items = new ArrayList<>(items);
        rebuild();
        return this;
    }

    public List<T> getItems() {
        return items;
    }

    public VirtualScrollerView<T> setItemUIProvider(UIElementProvider<T> provider) {
        this.provider = provider;
        rebuild();
        return this;
    }

    private void rebuild() {
        clearAllScrollViewChildren();
        if (provider != null) items.forEach(item -> addScrollViewChild(provider.apply(item)));
    }

    public VirtualScrollerView<T> virtualScrollerViewStyle(Consumer<VirtualScrollerViewStyle> edit) {
        edit.accept(style);
        return this;
    }
}
