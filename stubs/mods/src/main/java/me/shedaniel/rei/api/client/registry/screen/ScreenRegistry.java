// Stand-in for REI's ScreenRegistry: keeps the focused-stack providers and drag visitors plugins register.
package me.shedaniel.rei.api.client.registry.screen;

import java.util.ArrayList;
import java.util.List;

import me.shedaniel.rei.api.client.gui.drag.DraggableStackVisitor;

public class ScreenRegistry {
    private final List<FocusedStackProvider> focusedStackProviders = new ArrayList<>();
    private final List<DraggableStackVisitor<?>> draggableStackVisitors = new ArrayList<>();

    /**
     * Providers and visitors are only stored and never called, unlike REI, which uses them.
     */
    public void registerFocusedStack(FocusedStackProvider provider) {
        focusedStackProviders.add(provider);
    }

    public void registerDraggableStackVisitor(DraggableStackVisitor<?> visitor) {
        draggableStackVisitors.add(visitor);
    }
}
