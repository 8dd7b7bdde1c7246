package dev.pellatec.embersquesting.client;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Access to an installed recipe viewer, if any: opening it on an item's recipes or uses, telling
 * whether a screen belongs to it, and reading its favorites.
 */
public final class RecipeLookup {
    /**
     * A recipe viewer. {@link #recipes} and {@link #uses} open the viewer on the item and answer
     * {@code false} when it has nothing to show. {@link #favorites()} lists the viewer's bookmarked
     * items, or nothing where it keeps none.
     */
    public interface Viewer {
        boolean recipes(ItemStack output);

        boolean uses(ItemStack input);

        boolean owns(Screen screen);

        default List<ItemStack> favorites() {
            return List.of();
        }
    }

    @Nullable
    private static Viewer viewer;

    private static boolean looking;

    private RecipeLookup() {}

    public static void set(@Nullable Viewer next) {
        viewer = next;
    }

    public static boolean present() {
        return viewer != null;
    }

    /** Opens the viewer on this item's recipes. */
    public static boolean recipes(ItemStack stack) {
        // When no viewer is set, or the stack is empty, the lookup never runs and the answer is
        // false.
        return viewer != null && !stack.isEmpty() && look(() -> viewer.recipes(stack));
    }

    /** Opens the viewer on this item's uses. */
    public static boolean uses(ItemStack stack) {
        return viewer != null && !stack.isEmpty() && look(() -> viewer.uses(stack));
    }

    /** Whether this screen is the viewer's, or a lookup is opening it right now. */
    public static boolean viewing(@Nullable Screen screen) {
        // While a lookup is opening, every screen counts as the viewer's, including null.
        return looking || viewer != null && screen != null && viewer.owns(screen);
    }

    /** Runs a lookup with {@link #viewing} reporting true while it opens the viewer. */
    private static boolean look(BooleanSupplier lookup) {
        // Reset in finally, so a lookup that throws does not leave viewing stuck at true.
        looking = true;
        try {
            return lookup.getAsBoolean();
        } finally {
            looking = false;
        }
    }

    public static List<ItemStack> favorites() {
        return viewer == null ? List.of() : viewer.favorites();
    }
}
