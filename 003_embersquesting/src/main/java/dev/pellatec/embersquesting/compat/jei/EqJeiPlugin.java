/*
 * Connects the mod's screens to JEI. Dragging an item from JEI over a ModularUIScreen offers the
 * current DropTargets as drop zones. JEI's "show recipe" keys work over any stack that HoverStacks
 * reports under the mouse. Container screens report the InventoryEntries areas so JEI's overlay
 * stays clear of them. The JEI runtime is kept in a static field that JeiRecipes and JeiViewer
 * read, so it is only usable between onRuntimeAvailable and onRuntimeUnavailable. The check mark
 * item is also hidden from JEI's ingredient list.
 */
package dev.pellatec.embersquesting.compat.jei;

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;

import dev.pellatec.embersquesting.client.editor.DropTargets;
import dev.pellatec.embersquesting.client.editor.HoverStacks;
import dev.pellatec.embersquesting.client.inventory.InventoryEntries;
import dev.pellatec.embersquesting.quest.CheckmarkTask;

import java.util.List;
import java.util.Optional;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.IClickableIngredientFactory;
import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.gui.handlers.IGlobalGuiHandler;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.runtime.IClickableIngredient;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

@JeiPlugin
public class EqJeiPlugin implements IModPlugin {
    private static final Identifier UID = Identifier.fromNamespaceAndPath("embersquesting", "jei");

    /**
     * Set by JEI when its runtime comes up and cleared when it goes away; readers must treat null
     * as "JEI not ready" and do nothing.
     */
    @Nullable
    static IJeiRuntime runtime;

    @Override
    public Identifier getPluginUid() {
        return UID;
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        registration.addGhostIngredientHandler(ModularUIScreen.class, new IGhostIngredientHandler<>() {
            @Override
            public <I> List<Target<I>> getTargetsTyped(ModularUIScreen gui, ITypedIngredient<I> ingredient,
                                                       boolean doStart) {
                // Ingredients that carry no item stack get no targets, so only items can be
                // dropped on the mod's screens.
                if (ingredient.getItemStack().isEmpty()) return List.of();
                // Targets are rebuilt from the live DropTargets list on every call, and doStart is
                // ignored, so each drag sees the current set.
                return DropTargets.targets().stream().map(EqJeiPlugin::<I>target).toList();
            }

            // Nothing to clean up here; each drop is delivered through the target's own accept.
            @Override
            public void onComplete() {
            }
        });
        registration.addGlobalGuiHandler(new IGlobalGuiHandler() {
            @Override
            public Optional<? extends IClickableIngredient<?>> getClickableIngredientUnderMouse(
                    IClickableIngredientFactory factory, double mouseX, double mouseY) {
                // A null result means no stack is hovered, and JEI then falls back to its other
                // handlers.
                var hover = HoverStacks.at(mouseX, mouseY);
                if (hover == null) return Optional.empty();
                // The float area is truncated by the int casts, so an x of 10.7 becomes 10.
                var r = hover.area();
                return factory.createBuilder(hover.stack())
                        .buildWithArea((int) r.x(), (int) r.y(), (int) r.width(), (int) r.height());
            }
        });
        registration.addGenericGuiContainerHandler(AbstractContainerScreen.class,
                new IGuiContainerHandler<AbstractContainerScreen<?>>() {
                    @Override
                    public List<Rect2i> getGuiExtraAreas(AbstractContainerScreen<?> screen) {
                        // These rectangles are exclusion zones that JEI's side panels avoid
                        // covering.
                        return InventoryEntries.areas(screen);
                    }
                });
    }

    private static <I> IGhostIngredientHandler.Target<I> target(DropTargets.Target target) {
        var r = target.area();
        // The area is captured once, when the target is built; a target that moves during the same
        // drag keeps its old rectangle.
        var area = new Rect2i((int) r.x(), (int) r.y(), (int) r.width(), (int) r.height());
        return new IGhostIngredientHandler.Target<>() {
            @Override
            public Rect2i getArea() {
                return area;
            }

            @Override
            public void accept(I ingredient) {
                // Dropped ingredients that are not ItemStacks are ignored without any effect.
                if (ingredient instanceof ItemStack stack) target.accept().accept(stack);
            }
        };
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
        runtime = jeiRuntime;
        // keep the check mark item out of JEI's ingredient list
        jeiRuntime.getIngredientManager().removeIngredientsAtRuntime(VanillaTypes.ITEM_STACK,
                List.of(new ItemStack(BuiltInRegistries.ITEM.getValue(CheckmarkTask.ICON))));
    }

    @Override
    public void onRuntimeUnavailable() {
        runtime = null;
    }
}
