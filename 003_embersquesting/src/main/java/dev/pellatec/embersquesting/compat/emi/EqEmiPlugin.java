/*
 * Hooks the quest UI into EMI when EMI loads the plugin. It registers a drag-and-drop handler for
 * ModularUIScreen that passes dragged single items to DropTargets and highlights each drop area
 * while dragging. It also hides the checkmark item from EMI's index and keeps EMI's overlay out of
 * the areas that InventoryEntries reports.
 */
package dev.pellatec.embersquesting.compat.emi;

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;

import dev.emi.emi.api.EmiDragDropHandler;
import dev.emi.emi.api.EmiEntrypoint;
import dev.emi.emi.api.EmiPlugin;
import dev.emi.emi.api.EmiRegistry;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.api.widget.Bounds;
import dev.pellatec.embersquesting.client.editor.DropTargets;
import dev.pellatec.embersquesting.client.inventory.InventoryEntries;
import dev.pellatec.embersquesting.quest.CheckmarkTask;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

@EmiEntrypoint
public class EqEmiPlugin implements EmiPlugin {

    @Override
    public void register(EmiRegistry registry) {
        registry.addDragDropHandler(ModularUIScreen.class, new EmiDragDropHandler<>() {
            @Override
            public boolean dropStack(ModularUIScreen screen, EmiIngredient stack, int x, int y) {
                // Ingredients with several options become an empty stack here, and the result of
                // DropTargets.drop decides whether EMI treats the drop as handled.
                return DropTargets.drop(item(stack), x, y);
            }

            @Override
            public void render(ModularUIScreen screen, EmiIngredient dragged, GuiGraphicsExtractor draw,
                    int mouseX, int mouseY, float delta) {
                // Drop areas are highlighted only while a single item stack is being dragged.
                if (item(dragged).isEmpty()) return;
                for (var target : DropTargets.targets()) {
                    var r = target.area();
                    // Area bounds are truncated to whole pixels for the fill.
                    draw.fill((int) r.x(), (int) r.y(),
                        (int) (r.x() + r.width()), (int) (r.y() + r.height()), 0x8822BB33);
                }
            }
        });

        // Hide the checkmark item from EMI's index.
        registry.removeEmiStacks(EmiStack.of(BuiltInRegistries.ITEM.getValue(CheckmarkTask.ICON)));

        // Keep EMI's overlay out of the inventory entries' areas.
        registry.addGenericExclusionArea((screen, consumer) ->
            InventoryEntries.areas(screen)
                .forEach(r -> consumer.accept(new Bounds(r.getX(), r.getY(), r.getWidth(), r.getHeight()))));
    }

    /**
     * Returns the ingredient's single stack, or empty when it has none or several options, as with
     * a tag ingredient.
     */
    static ItemStack item(EmiIngredient ingredient) {
        var stacks = ingredient.getEmiStacks();
        return stacks.size() == 1 ? stacks.getFirst().getItemStack() : ItemStack.EMPTY;
    }
}
