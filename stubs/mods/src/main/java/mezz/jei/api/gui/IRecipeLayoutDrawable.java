// Stand-in for JEI's IRecipeLayoutDrawable: a recipe laid out by its category, ready to draw.
package mezz.jei.api.gui;

import java.util.Optional;

import mezz.jei.api.gui.ingredient.IRecipeSlotDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.Rect2i;

public interface IRecipeLayoutDrawable<R> {
    Rect2i getRect();

    Rect2i getRectWithBorder();

    void setPosition(int x, int y);

    void tick();

    void drawRecipe(GuiGraphicsExtractor graphics, int mouseX, int mouseY);

    Optional<SlotUnderMouse> getSlotUnderMouse(double mouseX, double mouseY);

    IRecipeSlotsView getRecipeSlotsView();

    IRecipeCategory<R> getRecipeCategory();

    R getRecipe();

    /** The slot a point falls on. */
    record SlotUnderMouse(IRecipeSlotDrawable slot) {
    }
}
