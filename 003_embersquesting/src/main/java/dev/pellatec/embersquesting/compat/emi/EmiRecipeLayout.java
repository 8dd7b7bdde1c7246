/*
 * Adapts one EMI recipe to the quest book's recipe layout by acting as the widget holder that the
 * recipe fills with its own widgets. The widget list is built lazily on the first draw, tooltip or
 * click, and is then reused for drawing, hit testing, tooltips and clicks. Slot clicks and the
 * open action call EMI through EmiViewer.show so EMI's history can lead back to the current
 * screen.
 */
package dev.pellatec.embersquesting.compat.emi;

import com.lowdragmc.lowdraglib2.gui.ui.event.HoverTooltips;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;

import dev.emi.emi.api.EmiApi;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.widget.SlotWidget;
import dev.emi.emi.api.widget.Widget;
import dev.emi.emi.api.widget.WidgetHolder;
import dev.pellatec.embersquesting.client.RecipeViews;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** An EMI recipe as a layout. */
final class EmiRecipeLayout implements RecipeViews.Layout, WidgetHolder {

    private final EmiRecipe recipe;
    /**
     * Null until widgets() first runs; add relies on being called only while the recipe fills the
     * list there.
     */
    private List<Widget> widgets;

    EmiRecipeLayout(EmiRecipe recipe) {
        this.recipe = recipe;
    }

    @Override
    public int width() {
        return recipe.getDisplayWidth();
    }

    @Override
    public int height() {
        return recipe.getDisplayHeight();
    }

    /**
     * Holder sizes for EMI's widgets, the same values the layout reports.
     */
    @Override
    public int getWidth() {
        return recipe.getDisplayWidth();
    }

    @Override
    public int getHeight() {
        return recipe.getDisplayHeight();
    }

    @Override
    public <T extends Widget> T add(T widget) {
        widgets.add(widget);
        return widget;
    }

    private List<Widget> widgets() {
        if (widgets == null) {
            widgets = new ArrayList<>();
            // The recipe calls add for each widget it creates, which fills the list just created
            // above.
            recipe.addWidgets(this);
        }
        return widgets;
    }

    private @Nullable Widget at(int x, int y) {
        var all = widgets();
        // Widgets are searched from last to first, so the one added last wins where bounds
        // overlap.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).getBounds().contains(x, y)) return all.get(i);
        }
        return null;
    }

    @Override
    public void draw(GUIContext ctx, float mouseX, float mouseY) {
        for (var widget : widgets()) {
            widget.render(ctx.graphics, (int) mouseX, (int) mouseY, ctx.partialTick);
        }
    }

    @Override
    public @Nullable HoverTooltips tooltip(float mouseX, float mouseY) {
        var widget = at((int) mouseX, (int) mouseY);
        if (widget == null) return null;
        if (widget instanceof SlotWidget slot) {
            // Only slots with exactly one possible stack get the item tooltip with the lookup
            // hint; other widgets, and slots with several options, fall through to the widget's
            // own tooltip.
            var stack = single(slot.getStack());
            if (!stack.isEmpty()) {
                var tip = new ArrayList<>(Screen.getTooltipFromItem(Minecraft.getInstance(), stack));
                tip.add(Component.translatable("embersquesting.ui.lookup_hint").withStyle(ChatFormatting.DARK_GRAY));
                return new HoverTooltips(tip, null, null, stack);
            }
        }
        var parts = widget.getTooltip((int) mouseX, (int) mouseY);
        return parts.isEmpty() ? null : components(parts);
    }

    @Override
    public boolean click(float mouseX, float mouseY, int button) {
        // Button 0 shows recipes for the stack and button 1 shows its uses; other buttons are not
        // handled and return false.
        if (at((int) mouseX, (int) mouseY) instanceof SlotWidget slot
            && !slot.getStack().isEmpty()
            && button <= 1) {
            var stack = slot.getStack();
            EmiViewer.show(() -> {
                if (button == 0) EmiApi.displayRecipes(stack);
                else EmiApi.displayUses(stack);
            });
            return true;
        }
        return false;
    }

    @Override
    public void open() {
        EmiViewer.show(() -> EmiApi.displayRecipe(recipe));
    }

    /**
     * Returns the single stack of the ingredient, or empty when it has none or several options.
     */
    private static ItemStack single(EmiIngredient ingredient) {
        var stacks = ingredient.getEmiStacks();
        return stacks.size() == 1 ? stacks.get(0).getItemStack() : ItemStack.EMPTY;
    }

    private static HoverTooltips components(List<ClientTooltipComponent> parts) {
        // The parts go in as lines, which LDLib draws in their place, as with REI's tooltips.
        return new HoverTooltips(parts, null, null, null);
    }
}
