// Stand-in for Minecraft's RecipeMap: recipes by id.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public final class RecipeMap {
    public static final RecipeMap EMPTY = new RecipeMap(Map.of());
    private final Map<ResourceKey<Recipe<?>>, RecipeHolder<?>> byKey;

    private RecipeMap(Map<ResourceKey<Recipe<?>>, RecipeHolder<?>> byKey) { this.byKey = byKey; }

    public static RecipeMap create(Iterable<RecipeHolder<?>> recipes) {
        Map<ResourceKey<Recipe<?>>, RecipeHolder<?>> byKey = new LinkedHashMap<>();
        for (RecipeHolder<?> holder : recipes) byKey.put(holder.id(), holder);
        return new RecipeMap(byKey);
    }

    public Collection<RecipeHolder<?>> values() { return byKey.values(); }
    /** The recipes of the type; inputs are not matched here. */
    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> Stream<RecipeHolder<T>> getRecipesFor(RecipeType<T> type, I input, Level level) {
        return byKey.values().stream().filter(h -> h.value().getType() == type).map(h -> (RecipeHolder<T>) h);
    }
    public @Nullable RecipeHolder<?> byKey(ResourceKey<Recipe<?>> key) { return byKey.get(key); }
}
