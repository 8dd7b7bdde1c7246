package dev.pellatec.embersquesting.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Merging, searching and grouping of recipe entries, without any client widgets.
 */
import org.jetbrains.annotations.Nullable;

public final class RecipeIndex {
    private RecipeIndex() {}

    /**
     * Joins two entry lists, dropping duplicates by recipe id; on a clash the entry seen first wins,
     * so {@code first} takes precedence over {@code rest}.
     */
    public static List<RecipeViews.Entry> merge(List<RecipeViews.Entry> first, List<RecipeViews.Entry> rest) {
        var out = new LinkedHashMap<Identifier, RecipeViews.Entry>();
        // Duplicate ids within first also keep their earliest entry, and the result keeps
        // insertion order.
        first.forEach(e -> out.putIfAbsent(e.id(), e));
        rest.forEach(e -> out.putIfAbsent(e.id(), e));
        return List.copyOf(out.values());
    }

    /**
     * The entries matching every term of the query, optionally limited to one category. A term
     * prefixed with {@code @} matches the start of the recipe id's namespace.
     */
    public static List<RecipeViews.Entry> filter(
            List<RecipeViews.Entry> entries,
            String query,
            @Nullable Identifier category) {
        // A blank query splits into a single empty term, which matches skips, so every entry in
        // the category passes.
        String[] terms = query.trim().toLowerCase(Locale.ROOT).split("\\s+");
        var out = new ArrayList<RecipeViews.Entry>();
        for (var entry : entries) {
            if (category != null && !entry.category().equals(category)) continue;
            if (matches(entry, terms)) out.add(entry);
        }
        return out;
    }

    /**
     * The categories present in the entries, sorted by display name and then by id. The first entry
     * naming a category supplies its label.
     */
    public static Map<Identifier, Component> categories(
            List<RecipeViews.Entry> entries) {
        var out = new LinkedHashMap<Identifier, Component>();
        entries.stream()
                .sorted(Comparator.<RecipeViews.Entry, String>comparing(
                                e -> e.categoryName().getString().toLowerCase(Locale.ROOT))
                        .thenComparing(e -> e.category().toString()))
                .forEach(e -> out.putIfAbsent(e.category(), e.categoryName()));
        return out;
    }

    private static boolean matches(RecipeViews.Entry entry, String[] terms) {
        var id = entry.id().toString();
        // Resolved at most once, and only when a term doesn't already match the id.
        String output = null;
        String category = null;
        for (var term : terms) {
            if (term.isEmpty()) continue;
            if (term.startsWith("@")) {
                // An "@" term on its own is an empty prefix, which matches every namespace.
                if (!entry.id().getNamespace().startsWith(term.substring(1))) return false;
            } else if (!id.contains(term)) {
                if (output == null) {
                    output = entry.output().getHoverName().getString().toLowerCase(Locale.ROOT);
                    category = entry.categoryName().getString().toLowerCase(Locale.ROOT);
                }
                // Every term must match somewhere, so "iron @mymod" needs both a match for iron
                // and a namespace starting with mymod.
                if (!output.contains(term) && !category.contains(term)) return false;
            }
        }
        return true;
    }
}
