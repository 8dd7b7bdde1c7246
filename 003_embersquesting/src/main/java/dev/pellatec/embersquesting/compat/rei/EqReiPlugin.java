/*
 * Registers REI client hooks: a focused-stack probe and a drag-and-drop visitor for the quest UI
 * screens, a rule that hides the checkmark item, and exclusion zones over the inventory areas of
 * container screens. Each hook hands the real lookup to the mod's client classes and converts
 * between REI's entry stacks and rectangles and Minecraft item stacks and areas. The static item
 * helper also unwraps entry stacks for the other REI classes.
 */
package dev.pellatec.embersquesting.compat.rei;

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;

import dev.architectury.event.CompoundEventResult;
import dev.pellatec.embersquesting.client.editor.DropTargets;
import dev.pellatec.embersquesting.client.editor.HoverStacks;
import dev.pellatec.embersquesting.client.inventory.InventoryEntries;
import dev.pellatec.embersquesting.quest.CheckmarkTask;

import java.util.List;
import java.util.stream.Stream;

import me.shedaniel.math.Point;
import me.shedaniel.math.Rectangle;
import me.shedaniel.rei.api.client.entry.filtering.base.BasicFilteringRule;
import me.shedaniel.rei.api.client.gui.drag.DraggableStack;
import me.shedaniel.rei.api.client.gui.drag.DraggableStackVisitor;
import me.shedaniel.rei.api.client.gui.drag.DraggedAcceptorResult;
import me.shedaniel.rei.api.client.gui.drag.DraggingContext;
import me.shedaniel.rei.api.client.plugins.REIClientPlugin;
import me.shedaniel.rei.api.client.registry.screen.ExclusionZones;
import me.shedaniel.rei.api.client.registry.screen.ScreenRegistry;
import me.shedaniel.rei.api.common.entry.EntryStack;
import me.shedaniel.rei.api.common.util.EntryStacks;
import me.shedaniel.rei.forge.REIPluginClient;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

/**
 * REI hooks for the quest UI: {@link HoverStacks} answers REI's focused-stack probes,
 * and {@link DropTargets} receives stacks dragged out of REI and supplies their bounds.
 */
@REIPluginClient
public class EqReiPlugin implements REIClientPlugin {
    /**
     * Reports the stack under the cursor in the quest UI as REI's focused stack,
     * and accepts REI stacks dropped onto the UI's drop targets.
     */
    @Override
    public void registerScreens(ScreenRegistry registry) {
        registry.registerFocusedStack((screen, mouse) -> {
            ItemStack probed = HoverStacks.under(mouse.x, mouse.y);
            // An empty stack means nothing is hovered, so the probe passes and REI can ask other
            // providers; a real stack interrupts with that stack as the focus.
            return probed.isEmpty() ? CompoundEventResult.pass()
                    : CompoundEventResult.interruptTrue(EntryStacks.of(probed));
        });
        registry.registerDraggableStackVisitor(new DraggableStackVisitor<ModularUIScreen>() {
            @Override
            public <R extends Screen> boolean isHandingScreen(R screen) {
                // Only ModularUIScreen instances are handled, which is what keeps the visitor's
                // generic screen type correct.
                return screen instanceof ModularUIScreen;
            }

            @Override
            public DraggedAcceptorResult acceptDraggedStack(DraggingContext<ModularUIScreen> context, DraggableStack stack) {
                Point at = context.getCurrentPosition();
                // Non-item entries become an empty stack before the drop; CONSUMED tells REI the
                // drag ended here, and PASS lets it fall through.
                return DropTargets.drop(item(stack.getStack()), at.x, at.y)
                        ? DraggedAcceptorResult.CONSUMED : DraggedAcceptorResult.PASS;
            }

            @Override
            public Stream<BoundsProvider> getDraggableAcceptingBounds(DraggingContext<ModularUIScreen> context, DraggableStack stack) {
                // Non-item drags get no accepting bounds, so no target is offered for them.
                if (item(stack.getStack()).isEmpty()) return Stream.empty();
                // Target areas use floats and are truncated to ints; for example, x 10.7 and width
                // 20.9 give a rectangle at 10 with width 20.
                return DropTargets.targets().stream()
                        .map(t -> BoundsProvider.ofRectangle(new Rectangle(
                                (int) t.area().x(), (int) t.area().y(),
                                (int) t.area().width(), (int) t.area().height())));
            }
        });
    }

    /** The checkmark item is hidden from REI's item list. */
    @Override
    public void registerBasicEntryFiltering(BasicFilteringRule<?> rule) {
        // The registry lookup by the checkmark icon id happens inside the supplier, so it runs
        // only when REI applies the rule.
        rule.hide(() -> List.of(EntryStacks.of(BuiltInRegistries.ITEM.getValue(CheckmarkTask.ICON))));
    }

    /** Keeps REI's overlay out of the inventory areas reported for container screens. */
    @Override
    public void registerExclusionZones(ExclusionZones zones) {
        zones.register(AbstractContainerScreen.class, screen -> InventoryEntries.areas(screen).stream()
                .map(r -> new Rectangle(r.getX(), r.getY(), r.getWidth(), r.getHeight())).toList());
    }

    static ItemStack item(EntryStack<?> stack) {
        // Maps every non-item entry to ItemStack.EMPTY, so callers test with isEmpty instead of
        // checking for null.
        return stack.getValue() instanceof ItemStack item ? item : ItemStack.EMPTY;
    }
}
