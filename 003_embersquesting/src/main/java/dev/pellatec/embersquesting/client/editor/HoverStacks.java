/*
 * Keeps a static list of elements paired with stack suppliers. track adds an element while it
 * belongs to a ModularUI and drops it when its UI changes or it is removed. at keeps only entries
 * from the current UI and hit-tests the cursor. It then lets DropTargets.top choose among entries
 * whose element contains the topmost hit, and reads the stack only at that point. An empty stack
 * counts as no hover, which under turns into ItemStack.EMPTY.
 */
package dev.pellatec.embersquesting.client.editor;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** Tracks which UI elements show which item stack, for lookups by screen position. */
public final class HoverStacks {

    public record Hover(DropTargets.Rect area, ItemStack stack) {}

    private record Registered(UIElement element, Supplier<ItemStack> stack) {}

    private static final List<Registered> REGISTERED = new ArrayList<>();

    private HoverStacks() {}

    public static void track(UIElement element, Supplier<ItemStack> stack) {
        element.addEventListener("muiChanged", e -> {
            // Removing first means a repeated change event never leaves two entries for one
            // element.
            REGISTERED.removeIf(r -> r.element == element);
            if (element.getModularUI() != null) REGISTERED.add(new Registered(element, stack));
        });
        element.addEventListener("removed", e -> REGISTERED.removeIf(r -> r.element == element));
    }

    public static ItemStack under(double x, double y) {
        Hover hover = at(x, y);
        return hover == null ? ItemStack.EMPTY : hover.stack;
    }

    public static @Nullable Hover at(double x, double y) {
        ModularUI ui = DropTargets.current();
        if (ui == null) return null;
        List<Registered> live = REGISTERED.stream().filter(r -> r.element.getModularUI() == ui).toList();
        // Only tracked elements containing the topmost element under the cursor count.
        var under = ui.hitTestAtScreen((float) x, (float) y);
        Registered hit = DropTargets.top(live, r -> DropTargets.rect(ui, r.element),
                r -> r.element.isAncestorOf(under), x, y);
        if (hit == null) return null;
        ItemStack stack = hit.stack.get();
        return stack.isEmpty() ? null : new Hover(DropTargets.rect(ui, hit.element), stack);
    }
}
