package dev.pellatec.embersquesting.client.content;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;

import dev.pellatec.embersquesting.client.RecipeViews;
import dev.pellatec.embersquesting.quest.content.RecipeContent;
import dev.vfyjxf.taffy.style.AlignItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.SmithingRecipe;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Builds the element trees for a quest's recipe content, and draws single recipes as result cards
 * made of ingredient slots, an arrow and the result slot.
 */
public final class RecipeView {
    /**
     * Static and shared by every viewer; it stays empty until recipes(...) is called.
     */
    private static RecipeMap recipes = RecipeMap.EMPTY;

    private RecipeView() {}

    /**
     * A vertical list of recipes aligned per the content; refs that resolve to nothing show a
     * placeholder.
     */
    static UIElement build(RecipeContent content, @Nullable String questId) {
        var list = new UIElement().addClass("eq_recipe_list");
        list.layout(l -> l.widthPercent(100));
        list.getLayout().alignItems(switch (content.align()) {
            case LEFT -> AlignItems.FLEX_START;
            case CENTER -> AlignItems.CENTER;
            case RIGHT -> AlignItems.FLEX_END;
        });
        for (var ref : content.recipes()) {
            list.addChild(RecipeViews.find(ref)
                    .map(entry -> entry.view(questId))
                    .orElseGet(() -> missing(ref.id())));
        }
        return list;
    }

    /** Installs {@code map} as the recipe map the viewers read. */
    public static void recipes(RecipeMap map) {
        recipes = map;
    }

    /** The installed recipe map; {@link RecipeMap#EMPTY} until one is installed. */
    public static RecipeMap recipes() {
        return recipes;
    }

    /**
     * What to show when a ref names no recipe. Ids outside the minecraft namespace say a recipe
     * viewer is needed when none is present; everything else reads as unknown.
     */
    static UIElement missing(String id) {
        var rl = Identifier.tryParse(id);
        // An id that does not parse counts as not modded and therefore reads as unknown.
        boolean modded = rl != null && !rl.getNamespace().equals("minecraft");
        return ContentViews.missing(Component.translatable(
                        modded && !RecipeViews.external()
                                ? "embersquesting.content.recipe.needs_viewer"
                                : "embersquesting.content.recipe.unknown",
                        id)
                .withStyle(ChatFormatting.RED));
    }

    /**
     * One recipe as a result card: its ingredients, an arrow (with a flame for cooking and a marker
     * for shapeless crafting), the crafting station, and the result slot.
     */
    static UIElement recipe(Recipe<?> recipe, Level level, @Nullable String questId) {
        var row = new UIElement().addClass("eq_recipe");
        var mid = new UIElement().addClass("eq_recipe_mid");
        switch (recipe) {
            case ShapedRecipe shaped ->
                row.addChild(grid(shaped.getIngredients(), shaped.getWidth(), questId));
            // The guard sends crafting recipes with no placement ingredients to the default
            // branch.
            case CraftingRecipe crafting when !crafting.placementInfo().ingredients().isEmpty() -> {
                // Shapeless has no width of its own; pick a near-square grid.
                var ingredients = crafting.placementInfo().ingredients().stream()
                        .map(Optional::of)
                        .toList();
                int size = ingredients.size();
                // Near-square columns: 1 ingredient gives 1 column, 2 to 4 give 2, 5 to 9 give 3.
                // For example, 5 ingredients fill a 3-wide grid with rows of 3 and 2.
                row.addChild(grid(ingredients, size == 1 ? 1 : size <= 4 ? 2 : 3, questId));
                mid.addChild(icon("eq_recipe_shapeless",
                        Component.translatable("embersquesting.content.recipe.shapeless")));
            }
            case AbstractCookingRecipe cooking -> {
                row.addChild(cell(cooking.input(), questId));
                mid.addChild(icon("eq_recipe_flame", null));
            }
            case SmithingRecipe smithing -> smithing(smithing).forEach(ingredient -> row.addChild(cell(ingredient, questId)));
            default -> recipe.placementInfo().ingredients().forEach(ingredient -> row.addChild(cell(ingredient, questId)));
        }
        mid.addChild(icon("eq_recipe_arrow", null));
        // Cooking time follows the arrow.
        if (recipe instanceof AbstractCookingRecipe cooking) {
            var time = new Label();
            time.setText(Component.translatable("embersquesting.content.recipe.cook_time", seconds(cooking.cookingTime())));
            time.addClass("eq_recipe_time");
            mid.addChild(time);
        }
        var context = SlotDisplayContext.fromLevel(level);
        // Only the first display entry is shown. With no display, the result cell is empty and no
        // station appears.
        var display = recipe.display().isEmpty() ? null : recipe.display().getFirst();
        var station = display == null ? ItemStack.EMPTY : display.craftingStation().resolveForFirstStack(context);
        if (!station.isEmpty()) {
            mid.addChild(Cycle.slot(List.of(station), 16, null, null));
        }
        row.addChild(mid);
        return row.addChild(cell(
                display == null ? List.of() : display.result().resolveForStacks(context),
                questId));
    }

    /** A width-column grid from row-major ingredients, empty cells included so shape survives. */
    private static UIElement grid(List<Optional<Ingredient>> ingredients, int width, @Nullable String questId) {
        var grid = new UIElement().addClass("eq_recipe_grid");
        UIElement line = null;
        for (int i = 0; i < ingredients.size(); i++) {
            // Starts a new row every width cells. A trailing partial row is left short, not
            // padded.
            if (i % width == 0) {
                line = new UIElement().addClass("eq_recipe_grid_row");
                grid.addChild(line);
            }
            line.addChild(ingredients.get(i)
                    .map(ingredient -> cell(ingredient, questId))
                    .orElseGet(() -> cell(List.of(), questId)));
        }
        return grid;
    }

    private static UIElement cell(Ingredient ingredient, @Nullable String questId) {
        return cell(ingredient.items().map(ItemStack::new).toList(), questId);
    }

    /** A slot styled like the scene slots, cycling through {@code stacks}. */
    private static UIElement cell(List<ItemStack> stacks, @Nullable String questId) {
        var cell = new UIElement().addClass("eq_scene_slot").addClass("eq_recipe_slot");
        return cell.addChild(Cycle.slot(stacks, 16, null, questId));
    }

    private static UIElement icon(String type, @Nullable Component tip) {
        var icon = new UIElement().addClass(type);
        if (tip != null) {
            icon.style(s -> s.tooltips(tip));
        }
        return icon;
    }

    /** The cook time in seconds: whole seconds when exact, a decimal otherwise. */
    private static String seconds(int ticks) {
        // At 20 ticks per second, 200 ticks gives "10" and 150 gives "7.5".
        return ticks % 20 == 0 ? String.valueOf(ticks / 20) : String.valueOf(ticks / 20F);
    }

    private static List<Ingredient> smithing(SmithingRecipe recipe) {
        // Order is template, base, addition, and the optional parts are dropped when absent.
        List<Ingredient> ingredients = new ArrayList<>();
        recipe.templateIngredient().ifPresent(ingredients::add);
        ingredients.add(recipe.baseIngredient());
        recipe.additionIngredient().ifPresent(ingredients::add);
        return ingredients;
    }
}
