/*
 * Finds and renders recipes through JEI in two ways. byOutput asks JEI for categories matching an
 * output focus, then for each category's recipes under that same focus. byId looks the recipe up
 * in an index of every recipe keyed by JEI identifier, built lazily and rebuilt whenever the
 * runtime instance changes. Both paths end in entry, which builds an unfocused layout drawable and
 * wraps it in Layout. Layout then handles drawing, tooltips, clicks that go to RecipeLookup, and
 * opening the recipe in JEI's own screen.
 */
package dev.pellatec.embersquesting.compat.jei;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.event.HoverTooltips;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;

import dev.pellatec.embersquesting.client.RecipeLookup;
import dev.pellatec.embersquesting.client.RecipeViews;
import dev.pellatec.embersquesting.client.content.RecipeElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** JEI-backed {@link RecipeViews.Viewer}: renders JEI's own category layouts through the
 * {@link EqJeiPlugin#runtime} JEI stores. Recipes are identified by their JEI recipe identifier.
 * Without a runtime, every lookup comes back empty. */
public final class JeiRecipes implements RecipeViews.Viewer {

    /** A recipe paired with the JEI category that shows it. */
    private record Found<T>(IRecipeCategory<T> category, T recipe) {}

    /** Recipe id → its categories and recipes, rebuilt when the runtime changes. */
    @Nullable private IJeiRuntime indexed;
    /**
     * Starts empty with indexed null, so the first byId call always builds the map.
     */
    private Map<Identifier, List<Found<?>>> index = Map.of();

    @Override public String id() { return "jei"; }

    @Override
    public List<RecipeViews.Entry> byOutput(ItemStack output) {
        var runtime = EqJeiPlugin.runtime;
        // An empty output stack returns no entries rather than querying JEI.
        if (runtime == null || output.isEmpty()) return List.of();
        List<IFocus<?>> focus = List.of(runtime.getJeiHelpers().getFocusFactory()
                .createFocus(RecipeIngredientRole.OUTPUT, VanillaTypes.ITEM_STACK, output));
        // Categories whose recipes all fail to produce a layout add nothing to the result.
        return runtime.getRecipeManager().createRecipeCategoryLookup().limitFocus(focus).get()
                .<RecipeViews.Entry>flatMap(category -> entries(runtime, category, focus))
                .toList();
    }

    @Override
    public Optional<RecipeViews.Entry> byId(Identifier id, @Nullable Identifier category) {
        var runtime = EqJeiPlugin.runtime;
        if (runtime == null) return Optional.empty();
        // If the id matches recipes in several categories, one whose type uid equals the requested
        // category wins. Otherwise the first in index order is used, which is also what happens
        // when category is null, since equals(null) is false.
        var found = index(runtime).getOrDefault(id, List.of());
        return found.stream()
                .filter(f -> f.category().getRecipeType().getUid().equals(category))
                .findFirst()
                .or(() -> found.stream().findFirst())
                .flatMap(f -> entry(runtime, f));
    }

    @Override
    public UIElement view(RecipeViews.Entry entry, @Nullable String questId) {
        // The handle cast assumes the entry came from this viewer, whose entries always carry a
        // Layout.
        return new RecipeElement((Layout) entry.handle(), entry.id().toString());
    }

    /** Recipes of every category, hidden ones included, grouped by id once per runtime. */
    private Map<Identifier, List<Found<?>>> index(IJeiRuntime runtime) {
        // Compares runtimes by identity, so a new runtime after a reload triggers a full rebuild.
        // The new map is only swapped in once it is complete.
        if (indexed != runtime) {
            Map<Identifier, List<Found<?>>> map = new HashMap<>();
            IRecipeManager manager = runtime.getRecipeManager();
            manager.createRecipeCategoryLookup().includeHidden().get()
                    .forEach(category -> add(manager, category, map));
            index = map;
            indexed = runtime;
        }
        return index;
    }

    private static <T> void add(IRecipeManager manager, IRecipeCategory<T> category,
                                Map<Identifier, List<Found<?>>> map) {
        manager.createRecipeLookup(category.getRecipeType()).includeHidden().get().forEach(recipe -> {
            Identifier id = category.getIdentifier(recipe);
            // Recipes without an identifier are left out. Several recipes sharing an id accumulate
            // in one list, in category lookup order.
            if (id != null) map.computeIfAbsent(id, key -> new ArrayList<>()).add(new Found<>(category, recipe));
        });
    }

    /** Entries for one focus-matching category. */
    private <T> Stream<RecipeViews.Entry> entries(IJeiRuntime runtime, IRecipeCategory<T> category,
                                                  List<IFocus<?>> focus) {
        return runtime.getRecipeManager().createRecipeLookup(category.getRecipeType()).limitFocus(focus)
                .get().flatMap(recipe -> entry(runtime, category, recipe).stream());
    }

    private <T> Optional<RecipeViews.Entry> entry(IJeiRuntime runtime, Found<T> found) {
        return entry(runtime, found.category(), found.recipe());
    }

    private <T> Optional<RecipeViews.Entry> entry(IJeiRuntime runtime, IRecipeCategory<T> category, T recipe) {
        Identifier id = category.getIdentifier(recipe);
        // Entries are keyed by id, so a recipe without one cannot become an entry.
        if (id == null) return Optional.empty();
        // The empty focus group means no slot is highlighted. If JEI cannot build a drawable for
        // the recipe, the result is empty.
        return runtime.getRecipeManager()
                .createRecipeLayoutDrawable(category, recipe, runtime.getJeiHelpers().getFocusFactory().getEmptyFocusGroup())
                .map(drawable -> {
                    // the first output stack represents the recipe
                    ItemStack output = drawable.getRecipeSlotsView()
                            .getSlotViews(RecipeIngredientRole.OUTPUT).stream()
                            .flatMap(IRecipeSlotView::getItemStacks)
                            .findFirst().orElse(ItemStack.EMPTY);
                    // The output stays ItemStack.EMPTY when the recipe has no item in any output
                    // slot.
                    return new RecipeViews.Entry(id, category.getRecipeType().getUid(), category.getTitle(),
                            output, this, new Layout(drawable));
                });
    }

    /** A JEI layout drawable shifted so its border starts at the origin, with JEI's slot tooltips plus a
     * lookup hint, slot clicks forwarded to the recipe lookup, and {@link #open()} showing the recipe in JEI. */
    private static final class Layout implements RecipeViews.Layout {
        private final IRecipeLayoutDrawable<?> recipe;
        private final int width, height;
        /**
         * Holds the last 50 ms bucket in which the layout was ticked.
         */
        private long ticked;

        Layout(IRecipeLayoutDrawable<?> recipe) {
            this.recipe = recipe;
            Rect2i border = recipe.getRectWithBorder();
            // Moves the drawable so its border sits at the origin. For example, a rect at x 10
            // with its border at x 6 is set to x 4, putting the border at 0.
            recipe.setPosition(recipe.getRect().getX() - border.getX(), recipe.getRect().getY() - border.getY());
            this.width = border.getWidth();
            this.height = border.getHeight();
        }

        @Override public int width() { return width; }
        @Override public int height() { return height; }

        @Override
        public void draw(GUIContext ctx, float mouseX, float mouseY) {
            // tick the layout at most once per 50 ms game tick
            long tick = Util.getMillis() / 50;
            // Frames within the same bucket skip the tick: at 1230 ms the bucket is 24, and it
            // stays 24 until 1250 ms. This keeps animations from speeding up with frame rate.
            if (tick != ticked) {
                ticked = tick;
                recipe.tick();
            }
            recipe.drawRecipe(ctx.graphics, (int) mouseX, (int) mouseY);
        }

        @Override
        @Nullable public HoverTooltips tooltip(float mouseX, float mouseY) {
            return recipe.getSlotUnderMouse(mouseX, mouseY).map(hit -> {
                // Copied into a new list so the hint can be appended without altering the slot's
                // own tooltip list.
                List<Component> tip = new ArrayList<>(hit.slot().getTooltip());
                ItemStack stack = hit.slot().getDisplayedItemStack().orElse(null);
                // The hint is added only when the slot shows an item and a recipe lookup viewer is
                // present.
                if (stack != null && RecipeLookup.present())
                    tip.add(Component.translatable("embersquesting.ui.lookup_hint").withStyle(ChatFormatting.DARK_GRAY));
                return new HoverTooltips(List.copyOf(tip), null, null, null, stack);
            }).orElse(null);
        }

        @Override
        public boolean click(float mouseX, float mouseY, int button) {
            ItemStack stack = recipe.getSlotUnderMouse(mouseX, mouseY)
                    .flatMap(hit -> hit.slot().getDisplayedItemStack()).orElse(ItemStack.EMPTY);
            // A left click asks for recipes and a right click for uses; any other button returns
            // false.
            return button == 0 ? RecipeLookup.recipes(stack) : button == 1 && RecipeLookup.uses(stack);
        }

        @Override
        public void open() {
            var runtime = EqJeiPlugin.runtime;
            // Does nothing while JEI's runtime is unavailable.
            if (runtime != null) show(runtime, recipe);
        }

        /**
         * The type parameter ties category and recipe to the same T, which showRecipes requires.
         */
        private static <T> void show(IJeiRuntime runtime, IRecipeLayoutDrawable<T> drawable) {
            runtime.getRecipesGui().showRecipes(drawable.getRecipeCategory(), List.of(drawable.getRecipe()), List.of());
        }
    }
}
