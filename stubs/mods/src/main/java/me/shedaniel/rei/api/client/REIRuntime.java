// Stand-in for REI's REIRuntime: keeps the tooltips widgets queue while drawing.
package me.shedaniel.rei.api.client;

import java.util.ArrayList;
import java.util.List;

import me.shedaniel.rei.api.client.gui.widgets.Tooltip;

public final class REIRuntime {
    private static final REIRuntime INSTANCE = new REIRuntime();

    private final List<Tooltip> tooltips = new ArrayList<>();

    public static REIRuntime getInstance() {
        return INSTANCE;
    }

    public void clearTooltips() {
        tooltips.clear();
    }
}
