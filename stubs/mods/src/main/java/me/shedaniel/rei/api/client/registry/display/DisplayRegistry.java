// Stand-in for REI's DisplayRegistry: the displays REI holds, by category.
package me.shedaniel.rei.api.client.registry.display;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.shedaniel.rei.api.common.category.CategoryIdentifier;
import me.shedaniel.rei.api.common.display.Display;

public final class DisplayRegistry {
    private static final DisplayRegistry INSTANCE = new DisplayRegistry();

    private final Map<CategoryIdentifier<?>, List<Display>> displays = new LinkedHashMap<>();

    public static DisplayRegistry getInstance() {
        return INSTANCE;
    }

    public List<Display> get(CategoryIdentifier<?> category) {
        return displays.getOrDefault(category, List.of());
    }

    public Map<CategoryIdentifier<?>, List<Display>> getAll() {
        return displays;
    }
}
