// Stand-in for REI's ViewSearchBuilder: finds the displays for entries and categories and opens them.
package me.shedaniel.rei.api.client.view;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import me.shedaniel.rei.api.client.registry.display.DisplayRegistry;
import me.shedaniel.rei.api.common.category.CategoryIdentifier;
import me.shedaniel.rei.api.common.display.Display;
import me.shedaniel.rei.api.common.entry.EntryStack;
import me.shedaniel.rei.impl.display.DisplaySpec;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class ViewSearchBuilder {
    private final List<EntryStack<?>> recipesFor = new ArrayList<>();
    private final List<EntryStack<?>> usagesFor = new ArrayList<>();
    private final List<CategoryIdentifier<?>> categories = new ArrayList<>();
    private final List<CategoryIdentifier<?>> filter = new ArrayList<>();
    // Which category a view opens on; read by the host's recipe screen.
    @Nullable
    private CategoryIdentifier<?> preferred;

    public static ViewSearchBuilder builder() {
        return new ViewSearchBuilder();
    }

    public ViewSearchBuilder addRecipesFor(EntryStack<?> stack) {
        recipesFor.add(stack);
        return this;
    }

    public ViewSearchBuilder addUsagesFor(EntryStack<?> stack) {
        usagesFor.add(stack);
        return this;
    }

    public ViewSearchBuilder addCategory(CategoryIdentifier<?> category) {
        categories.add(category);
        return this;
    }

    public ViewSearchBuilder filterCategory(CategoryIdentifier<?> category) {
        filter.add(category);
        return this;
    }

    public ViewSearchBuilder setPreferredOpenedCategory(CategoryIdentifier<?> category) {
        preferred = category;
        return this;
    }

    /** The displays of the added categories, those making the recipe entries and those using the usage entries. */
    public Stream<DisplaySpec> streamDisplays() {
        return DisplayRegistry.getInstance().getAll().entrySet().stream()
                .filter(e -> filter.isEmpty() || filter.contains(e.getKey()))
                .flatMap(e -> e.getValue().stream().filter(d -> categories.contains(e.getKey())
                        || holds(d.getOutputEntries(), recipesFor) || holds(d.getInputEntries(), usagesFor)))
                .map(Display.class::cast);
    }

    /** Whether a view would show anything; the host draws no screen. */
    public boolean open() {
        return streamDisplays().findAny().isPresent();
    }

    private static boolean holds(List<List<EntryStack<?>>> slots, List<EntryStack<?>> wanted) {
        return slots.stream().flatMap(Collection::stream)
                .anyMatch(entry -> wanted.stream().anyMatch(w -> same(entry, w)));
    }

    private static boolean same(EntryStack<?> a, EntryStack<?> b) {
        return a.getValue() instanceof ItemStack x && b.getValue() instanceof ItemStack y
                ? ItemStack.isSameItemSameComponents(x, y) : Objects.equals(a.getValue(), b.getValue());
    }
}
