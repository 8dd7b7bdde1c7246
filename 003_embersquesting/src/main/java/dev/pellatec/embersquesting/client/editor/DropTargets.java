package dev.pellatec.embersquesting.client.editor;

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * Registry of on-screen elements that accept a dropped {@link ItemStack}. Targets register
 * themselves and, when tracked ({@link #track}), unregister again when they leave the UI.
 */
public final class DropTargets {

    /**
     * A drop target as seen by the drag handler: its on-screen area and what to do with a drop.
     * {@code accept} gets a one-item copy.
     */
    public record Target(Rect area, Consumer<ItemStack> accept) {}

    /**
     * An axis-aligned screen rectangle; left and top edges inclusive, right and bottom exclusive.
     */
    public record Rect(float x, float y, float width, float height) {

        /**
         * Half-open bounds let two rectangles that share an edge never both claim the same point.
         */
        public boolean contains(double px, double py) {
            return px >= x && py >= y && px < x + width && py < y + height;
        }
    }

    /**
     * Elements are matched by identity, not equals, so each UI element instance owns at most one
     * entry.
     */
    private record Entry(UIElement element, Consumer<ItemStack> accept) {}

    private static final List<Entry> ENTRIES = new ArrayList<>();

    private DropTargets() {}

    /** Register {@code element} as a target for {@code accept}. Re-registering the same element
        replaces its callback. */
    public static void register(UIElement element, Consumer<ItemStack> accept) {
        // Unregistering first keeps one entry per element, so a re-register moves it to the end of
        // the list and makes it topmost.
        unregister(element);
        ENTRIES.add(new Entry(element, accept));
    }

    /** Drop any registration for {@code element}. Safe to call when none exists. */
    public static void unregister(UIElement element) {
        ENTRIES.removeIf(entry -> entry.element == element);
    }

    /**
     * Keep {@code element} registered for as long as it belongs to a modular UI: registered when
     * its UI appears, unregistered when the UI goes away or the element is removed.
     */
    public static void track(UIElement element, Consumer<ItemStack> accept) {
        // Fires each time the element joins or leaves a modular UI, so the registration follows
        // the element across UIs.
        element.addEventListener("muiChanged", event -> {
            if (element.getModularUI() != null) {
                register(element, accept);
            } else {
                unregister(element);
            }
        });
        // Removal is handled on its own because a removed element may not report a UI change
        // first.
        element.addEventListener("removed", event -> unregister(element));
    }

    /**
     * Offer a one-item copy of {@code stack} to the topmost reachable target under {@code (x, y)}
     * in the current modular UI.
     *
     * @return {@code true} if a target accepted the drop.
     */
    public static boolean drop(ItemStack stack, double x, double y) {
        ModularUI ui = current();
        if (stack.isEmpty() || ui == null) {
            return false;
        }
        // The list is scanned from the end, so the most recently registered target wins among
        // overlapping ones; the hit test then rejects targets covered by another element.
        Entry entry = top(live(ui), e -> rect(ui, e.element), e -> reaches(ui, e.element, x, y), x, y);
        if (entry == null) {
            return false;
        }
        // The callback never gets the caller's stack, only a one-item copy, so the source stack is
        // never changed here.
        entry.accept.accept(stack.copyWithCount(1));
        return true;
    }

    /**
     * The current UI's targets whose centre is not covered by another element, as area + callback
     * pairs, for highlighting while a drag is in flight.
     */
    public static List<Target> targets() {
        ModularUI ui = current();
        if (ui == null) {
            return List.of();
        }
        List<Target> out = new ArrayList<>();
        for (Entry entry : live(ui)) {
            Rect area = rect(ui, entry.element);
            // Reachability is tested only at the centre, so a target whose centre is covered is
            // left out even if its edges are visible.
            if (reaches(ui, entry.element, area.x + area.width / 2, area.y + area.height / 2)) {
                Consumer<ItemStack> accept = entry.accept;
                // The callback is wrapped so highlighting and dropping both hand over a one-item
                // copy.
                out.add(new Target(area, stack -> accept.accept(stack.copyWithCount(1))));
            }
        }
        return out;
    }

    /**
     * Among {@code targets} whose area contains {@code (x, y)} <em>and</em> that {@code reachable}
     * accepts, the last one in the list.
     */
    @Nullable
    static <T> T top(List<T> targets, Function<T, Rect> area, Predicate<T> reachable, double x, double y) {
        // Scanning backwards gives the last match first, which matches registration order as
        // stacking order.
        for (int i = targets.size() - 1; i >= 0; i--) {
            T target = targets.get(i);
            if (area.apply(target).contains(x, y) && reachable.test(target)) {
                return target;
            }
        }
        return null;
    }

    /**
     * The active modular UI, or else that of the open {@link ModularUIScreen}; null when there is
     * none.
     */
    @Nullable
    static ModularUI current() {
        if (ModularUI.active() != null) {
            return ModularUI.active();
        }
        // Falls back to the open screen's UI when no modular UI is marked active; any other screen
        // gives null.
        return Minecraft.getInstance().gui.screen() instanceof ModularUIScreen ui ? ui.modularUI : null;
    }

    private static List<Entry> live(ModularUI ui) {
        // Entries whose element now belongs to another UI, or to none, are skipped but kept in the
        // registry.
        return ENTRIES.stream().filter(entry -> entry.element.getModularUI() == ui).toList();
    }

    private static boolean reaches(ModularUI ui, UIElement element, double x, double y) {
        // True when the element itself, or one of its descendants, is what the hit test finds at
        // the point.
        return element.isAncestorOf(ui.hitTestAtScreen((float) x, (float) y));
    }

    /**
     * The axis-aligned screen rectangle {@code element} occupies, read back through the pose the UI
     * was last drawn with.
     */
    static Rect rect(ModularUI ui, UIElement element) {
        Vector3f a = screen(ui, element.localToWorld(new Vector2f(element.getPositionX(), element.getPositionY())));
        Vector3f b = screen(ui, element.localToWorld(new Vector2f(
                element.getPositionX() + element.getSizeWidth(), element.getPositionY() + element.getSizeHeight())));
        // Min and abs normalise the corners, so a pose that flips an axis still gives a positive
        // width and height.
        return new Rect(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.abs(b.x - a.x), Math.abs(b.y - a.y));
    }

    /** Where a world point lands on screen, through the last-draw pose. */
    private static Vector3f screen(ModularUI ui, Vector2f world) {
        // Reads the pose from the last draw, so the area lags by a frame after a layout or
        // transform change.
        Vector2f at = ui.getLastDrawPose().transformPosition(world.x, world.y, new Vector2f());
        return new Vector3f(at.x, at.y, 0);
    }

}
