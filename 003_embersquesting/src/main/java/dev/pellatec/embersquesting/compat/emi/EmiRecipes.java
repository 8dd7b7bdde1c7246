/*
 * Serves recipe queries for the quest book from EMI's recipe manager, wrapping each EMI recipe as
 * an entry whose handle is the recipe itself. Entries found by output or by id are later turned
 * back into views by casting that handle and wrapping it in an EmiRecipeLayout inside a
 * RecipeElement.
 */
package dev.pellatec.embersquesting.compat.emi;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import dev.emi.emi.api.EmiApi;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.stack.EmiStack;
import dev.pellatec.embersquesting.client.RecipeViews;
import dev.pellatec.embersquesting.client.content.RecipeElement;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class EmiRecipes implements RecipeViews.Viewer {

    @Override
    public String id() {
        return "emi";
    }

    @Override
    public List<RecipeViews.Entry> byOutput(ItemStack output) {
        var manager = EmiApi.getRecipeManager();
        return manager.getRecipesByOutput(EmiStack.of(output)).stream()
            .filter(EmiRecipes::stable)
            .map(this::entry)
            .toList();
    }

    @Override
    public Optional<RecipeViews.Entry> byId(Identifier id, @Nullable Identifier category) {
        var manager = EmiApi.getRecipeManager();
        // The category, when given, is searched first; otherwise, or if it has no match, the
        // recipe is looked up by id alone.
        var hinted = category == null
            ? Optional.<EmiRecipe>empty()
            : manager.getCategories().stream()
                .filter(c -> c.getId().equals(category))
                .findFirst()
                .flatMap(c -> manager.getRecipes(c).stream()
                    .filter(r -> id.equals(r.getId()))
                    .findFirst());
        // The id-only lookup runs only when the hinted search finds nothing, and a null result
        // becomes an empty Optional.
        return hinted.or(() -> Optional.ofNullable(manager.getRecipe(id))).map(this::entry);
    }

    @Override
    public UIElement view(RecipeViews.Entry entry, @Nullable String questId) {
        // The handle is cast back to EmiRecipe, which holds for every entry this class builds.
        return new RecipeElement(new EmiRecipeLayout((EmiRecipe) entry.handle()), entry.id().toString());
    }

    private static boolean stable(EmiRecipe recipe) {
        return recipe.getId() != null && !recipe.getId().getPath().startsWith("/");
    }

    private RecipeViews.Entry entry(EmiRecipe recipe) {
        // The entry's output is the first non-empty item stack among the recipe's outputs, or
        // empty if it has none.
        var output = recipe.getOutputs().stream()
            .map(EmiStack::getItemStack)
            .filter(s -> !s.isEmpty())
            .findFirst()
            .orElse(ItemStack.EMPTY);
        return new RecipeViews.Entry(
            recipe.getId(),
            recipe.getCategory().getId(),
            recipe.getCategory().getName(),
            output,
            this,
            recipe);
    }
}
