// Stand-in for LDLib2's TabView: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import java.util.LinkedHashMap;
import java.util.Map;
import org.jetbrains.annotations.Nullable;

/** A strip of tabs, each showing its own content when selected. */
public class TabView extends UIElement {
    public final ScrollerView tabScroller = new ScrollerView();
    public final UIElement tabContentContainer = new UIElement();
    private final Map<Tab, UIElement> tabs = new LinkedHashMap<>();
    @Nullable private Tab selected;

    public TabView() {
        addChildren(tabScroller, tabContentContainer);
    }

    public TabView addTab(Tab tab, UIElement content) {
        tabs.put(tab, content);
        tabScroller.addScrollViewChild(tab);
        tab.addEventListener("mouseClick", e -> selectTab(tab));
        return this;
    }

    public void selectTab(Tab tab) {
        if (!tabs.containsKey(tab)) return;
        selected = tab;
        tabContentContainer.clearAllChildren();
        tabContentContainer.addChild(tabs.get(tab));
        tab.selected();
    }

    @Nullable
    public Tab getSelectedTab() {
        return selected;
    }

    public void clear() {
        tabs.clear();
        selected = null;
        tabScroller.clearAllScrollViewChildren();
        tabContentContainer.clearAllChildren();
    }
}
