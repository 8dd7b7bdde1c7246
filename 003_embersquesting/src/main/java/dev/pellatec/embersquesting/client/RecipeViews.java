package dev.pellatec.embersquesting.client;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.event.HoverTooltips;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;

import dev.pellatec.embersquesting.client.content.VanillaRecipes;
import dev.pellatec.embersquesting.quest.content.RecipeContent;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The recipe library used by the {@code recipe} content: the vanilla recipes are always present,
 * and an installed viewer, once set, is asked first with vanilla as the fallback.
 */
public final class RecipeViews {
    public static final VanillaRecipes VANILLA = new VanillaRecipes();

    /**
     * Never null: set replaces null with VANILLA, so callers can use the viewer without checking.
     */
    private static Viewer viewer = VANILLA;

    /**
     * One recipe: its id, the category it is filed under and that category's display name, the item
     * it produces, the viewer that supplied it and that viewer's own handle on the recipe.
     */
    public record Entry(
            Identifier id,
            Identifier category,
            Component categoryName,
            ItemStack output,
            Viewer viewer,
            Object handle) {

        /** The recipe drawn by the viewer that supplied it. */
        public UIElement view(@Nullable String questId) {
            return viewer.view(this, questId);
        }

        /** The persisted reference; only non-vanilla entries carry their category. */
        public RecipeContent.Ref ref() {
            // Vanilla refs store only the id; entries from an external viewer add the category so
            // its byId can find them again.
            return viewer == VANILLA
                    ? RecipeContent.Ref.of(id.toString())
                    : new RecipeContent.Ref(id.toString(), Optional.of(category.toString()));
        }
    }

    /**
     * One recipe as drawn by a viewer: its size, drawing, tooltips, clicks, and opening it.
     */
    public interface Layout {
        int width();

        int height();

        /** Draws the layout with its top-left corner at the given position. */
        void draw(GUIContext gui, float x, float y);

        @Nullable
        HoverTooltips tooltip(float mouseX, float mouseY);

        /** Handles a click; {@code true} when something answered. */
        boolean click(float mouseX, float mouseY, int button);

        void open();
    }

    /**
     * A recipe library: which recipes produce an item, lookup by id, and drawing a recipe.
     * {@code id} identifies the provider.
     */
    public interface Viewer {
        String id();

        /** Every recipe producing this item. */
        List<Entry> byOutput(ItemStack output);

        /** One recipe by its id and, where known, its category. */
        Optional<Entry> byId(Identifier id, @Nullable Identifier category);

        /** The recipe drawn in this viewer's own way. */
        UIElement view(Entry entry, @Nullable String questId);
    }

    private RecipeViews() {}

    /** Installs a viewer, or the vanilla library when handed null. */
    public static void set(@Nullable Viewer next) {
        viewer = next == null ? VANILLA : next;
    }

    public static Viewer viewer() {
        return viewer;
    }

    /** Whether a viewer other than the vanilla library is installed. */
    public static boolean external() {
        return viewer != VANILLA;
    }

    /**
     * One recipe by its persisted reference. The installed viewer answers first; a ref it does not
     * recognize falls back to the vanilla library.
     */
    public static Optional<Entry> find(RecipeContent.Ref ref) {
        var id = Identifier.tryParse(ref.id());
        if (id == null) return Optional.empty();
        // A category that fails to parse becomes null and the lookup goes on by id alone, while an
        // id that fails to parse finds nothing.
        var category = ref.category().map(Identifier::tryParse).orElse(null);
        // Vanilla is asked only when a different viewer is installed and finds nothing, so vanilla
        // is never asked twice.
        return viewer.byId(id, category).or(() -> viewer == VANILLA ? Optional.empty() : VANILLA.byId(id, category));
    }

    /**
     * Every recipe producing this item: the installed viewer's entries first, merged with the
     * vanilla ones.
     */
    public static List<Entry> byOutput(ItemStack output) {
        return viewer == VANILLA
                ? VANILLA.byOutput(output)
                : RecipeIndex.merge(viewer.byOutput(output), VANILLA.byOutput(output));
    }
}
