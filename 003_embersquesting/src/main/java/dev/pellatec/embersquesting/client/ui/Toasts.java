package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;

import dev.pellatec.embersquesting.client.ClientSettings;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The mod's own toasts: quest news and editor notices, drawn by {@link QuestHud} into its
 * {@code eq_hud_toasts} slot. A few show at once; the rest wait their turn.
 */
public final class Toasts {
    /** Most toasts on screen at once. */
    private static final int SHOWN = 4;

    /**
     * push() adds at the tail and tick() takes from the head, so toasts show in the order they
     * were pushed.
     */
    private static final Deque<Toast> waiting = new ArrayDeque<>();
    /**
     * Holds at most SHOWN entries; tick() keeps the stack's children in step with it.
     */
    private static final List<Toast> showing = new ArrayList<>();

    private Toasts() {
    }

    /** A toast with an item icon; the empty stack gives a toast without one. */
    public static void push(Component title, Component text, ItemStack icon) {
        // The empty texture also hides the icon slot in refresh().
        push(title, text, icon.isEmpty() ? IGuiTexture.EMPTY : new ItemStackTexture(icon));
    }

    public static void push(Component title, Component text, IGuiTexture icon) {
        // A notice already on screen starts its time again instead of showing twice, so a burst
        // of "busy" refusals gives one toast; one still in line needs nothing.
        for (var toast : showing) {
            if (toast.same(title, text)) {
                // The display time restarts, counted from this call.
                toast.until = until();
                return;
            }
        }
        if (waiting.stream().anyMatch(toast -> toast.same(title, text))) return;
        // The fixed text is kept twice: as the key repeats are matched on, and as the supplier
        // refresh() reads.
        waiting.add(new Toast(title, text, () -> text, () -> icon));
    }

    /** A toast whose text and icon are read again every tick, so later edits to a quest show. */
    public static void push(Component title, Supplier<Component> text, Supplier<IGuiTexture> icon) {
        // With no fixed text, same() never matches this toast, so every call queues a new one.
        waiting.add(new Toast(title, null, text, icon));
    }

    /** Whether a toast is showing or waiting, which keeps the HUD layer up. */
    public static boolean active() {
        return !showing.isEmpty() || !waiting.isEmpty();
    }

    /**
     * Retires toasts whose time is up, brings waiting ones in, and makes {@code stack}'s children
     * match the toasts showing.
     */
    public static void tick(UIElement stack) {
        // Time is kept in wall-clock millis, so a toast still leaves on time while its UI is not
        // ticked, as when the HUD is hidden.
        long now = Util.getMillis();
        // Retired first, so slots freed now are filled in this same tick.
        showing.removeIf(toast -> toast.until <= now);
        while (showing.size() < SHOWN && !waiting.isEmpty()) {
            var next = waiting.poll();
            // The display time starts when a toast reaches the screen, so time spent waiting is
            // not counted.
            next.until = until();
            showing.add(next);
        }
        // Children of retired or cleared toasts go, even those left over from before a clear().
        for (var child : List.copyOf(stack.getChildren())) {
            if (showing.stream().noneMatch(toast -> toast.element == child)) stack.removeChild(child);
        }
        for (var toast : showing) {
            // Added once; an element already in the stack keeps its place, and newcomers go at the
            // end.
            if (toast.element.getParent() != stack) stack.addChild(toast.element);
            // Runs every tick, but only changed text or icons reach the UI.
            toast.refresh();
        }
    }

    /** Drops every toast, shown or waiting, as when leaving a world. */
    public static void clear() {
        waiting.clear();
        // Elements already in a stack stay there until the next tick() removes them.
        showing.clear();
    }

    /** When a toast shown now is due to go, from the player's display-time setting. */
    private static long until() {
        // The setting is in ticks of 50 ms.
        return Util.getMillis() + ClientSettings.get().alerts().ticks() * 50L;
    }

    private static final class Toast {
        private final Component title;
        /** The text of a fixed notice, which is what repeats are matched on; null when supplied. */
        @Nullable
        private final Component fixed;
        private final Supplier<Component> text;
        private final Supplier<IGuiTexture> icon;
        private final UIElement element = new UIElement().addClass("eq_toast");
        private final UIElement picture = new UIElement().addClass("eq_toast_icon");
        private final Label line = QuestHud.label("eq_toast_text", Component.empty());
        @Nullable
        private Component shownText;
        @Nullable
        private IGuiTexture shownIcon;
        private long until;

        private Toast(Component title, @Nullable Component fixed, Supplier<Component> text, Supplier<IGuiTexture> icon) {
            this.title = title;
            this.fixed = fixed;
            this.text = text;
            this.icon = icon;
            var heading = QuestHud.label("eq_toast_title", title);
            // Long titles are cut at the toast's edge rather than widening it.
            heading.textStyle(s -> s.textWrap(TextWrap.HIDE));
            line.textStyle(s -> s.textWrap(TextWrap.HIDE));
            var body = new UIElement().addClass("eq_toast_body");
            body.addChildren(heading, line);
            element.addChildren(picture, body);
            element.setAllowHitTest(false);
        }

        private boolean same(Component title, Component text) {
            // Supplied toasts have no fixed text and never match.
            return fixed != null && this.title.equals(title) && fixed.equals(text);
        }

        private void refresh() {
            var now = text.get();
            // shownText starts as null, so the first refresh always sets the text.
            if (!now.equals(shownText)) {
                shownText = now;
                line.setText(now);
                // An empty text leaves the title alone on the toast.
                line.setDisplay(!now.getString().isEmpty());
            }
            var texture = icon.get();
            // shownIcon starts as null, so the first refresh always sets the icon.
            if (!texture.equals(shownIcon)) {
                shownIcon = texture;
                picture.style(s -> s.backgroundTexture(texture));
                // An identity check against IGuiTexture.EMPTY, the texture push() passes for an
                // empty item stack.
                picture.setDisplay(texture != IGuiTexture.EMPTY);
            }
        }
    }
}
