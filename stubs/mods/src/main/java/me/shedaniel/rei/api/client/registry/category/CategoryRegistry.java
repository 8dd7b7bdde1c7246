// Stand-in for REI's CategoryRegistry: the display categories REI holds.
package me.shedaniel.rei.api.client.registry.category;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import me.shedaniel.rei.api.client.registry.display.DisplayCategory;
import me.shedaniel.rei.api.client.registry.display.DisplayCategoryView;
import me.shedaniel.rei.api.common.category.CategoryIdentifier;
import me.shedaniel.rei.api.common.display.Display;

public final class CategoryRegistry {
    private static final CategoryRegistry INSTANCE = new CategoryRegistry();

    private final Map<CategoryIdentifier<?>, CategoryConfiguration<?>> categories = new LinkedHashMap<>();

    public static CategoryRegistry getInstance() {
        return INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public <T extends Display> Optional<CategoryConfiguration<T>> tryGet(CategoryIdentifier<T> category) {
        // No method here adds a category, so this is always empty and get always throws, while
        // REI's registry holds the categories plugins add.
        return Optional.ofNullable((CategoryConfiguration<T>) categories.get(category));
    }

    public <T extends Display> CategoryConfiguration<T> get(CategoryIdentifier<T> category) {
        return tryGet(category).orElseThrow(() -> new IllegalArgumentException("Unknown category " + category.id()));
    }

    /** A registered category. */
    public interface CategoryConfiguration<T extends Display> {
        DisplayCategory<T> getCategory();

        default DisplayCategoryView<T> getView(T display) {
            return getCategory();
        }
    }
}
