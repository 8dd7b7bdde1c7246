// Stand-in for EMI's EmiRegistry: keeps the drag-drop handlers, hidden stacks and exclusion areas plugins register.
package dev.emi.emi.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import dev.emi.emi.api.stack.EmiStack;

import net.minecraft.client.gui.screens.Screen;

public class EmiRegistry {
    private final Map<Class<?>, List<EmiDragDropHandler<?>>> dragDropHandlers = new LinkedHashMap<>();
    private final List<EmiStack> removedStacks = new ArrayList<>();
    private final List<EmiExclusionArea<Screen>> exclusionAreas = new ArrayList<>();

    public <T extends Screen> void addDragDropHandler(Class<T> clazz, EmiDragDropHandler<T> handler) {
        dragDropHandlers.computeIfAbsent(clazz, key -> new ArrayList<>()).add(handler);
    }

    /**
     * Only keeps the stack in a list nothing here reads; EMI hides such stacks from its index.
     */
    public void removeEmiStacks(EmiStack stack) {
        removedStacks.add(stack);
    }

    public void addGenericExclusionArea(EmiExclusionArea<Screen> area) {
        exclusionAreas.add(area);
    }
}
