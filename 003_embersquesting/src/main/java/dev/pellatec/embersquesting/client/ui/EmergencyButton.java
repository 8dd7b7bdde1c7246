/*
 * Drives a button that claims the emergency items of the book whose id the supplier returns,
 * through Emergency.claim. refresh must be called to keep it in sync. It looks up the book in
 * ClientQuests, shows the button only when that book has emergency items, and enables it only once
 * Emergency.remaining reports zero. The hover tooltip lists the items and the cooldown state, and
 * is cached in tips until the remaining time or the book changes.
 */
package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.event.HoverTooltips;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.Emergency;
import dev.pellatec.embersquesting.quest.Book;
import dev.pellatec.embersquesting.reward.ItemReward;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** The emergency claim for the current book: its emergency items, gated on their cooldown.
 *  Hidden for books that have no emergency items. */
final class EmergencyButton {

    private final Button button;
    private final UIElement icon = new UIElement();
    private final Supplier<String> book;
    @Nullable private Book shown;
    private boolean ready;
    @Nullable private HoverTooltips tips;
    private long tipped = -1;

    EmergencyButton(Button button, Supplier<String> book) {
        this.button = button;
        this.book = book;
        // The icon fills the button's height and stays square; inserting it at index 0 places it
        // ahead of the button's other children.
        icon.layout(l -> l.heightPercent(100).setAspectRatio(1.0f))
                .addClasses("__icon__", "__button_pre-icon__");
        button.addChildAt(icon, 0);
        button.setOnClick(e -> Emergency.claim(book.get()));
        // built on hover and rebuilt whenever the remaining cooldown changes
        button.addEventListener("hoverTooltips", e -> e.hoverTooltips = tooltips());
        // Stays hidden until refresh finds emergency items for the book.
        button.setDisplay(false);
    }

    void refresh() {
        Book current = ClientQuests.book().books().get(book.get());
        List<ItemReward> items = current == null ? List.<ItemReward>of() : current.emergency().items();
        // With no items, ready is true, so a missing book leaves the button hidden but active.
        boolean now = items.isEmpty() || Emergency.remaining(current.id()) == 0;
        // Compares by reference, so a new Book object counts as a change even when its id is the
        // same.
        if (current == shown && now == ready) {
            return;
        }
        if (current != shown && !items.isEmpty()) {
            // the first item stands for the whole set on the icon
            icon.style(s -> s.backgroundTexture(new ItemStackTexture(new ItemStack[] {items.getFirst().icon()})));
        }
        shown = current;
        ready = now;
        // Clearing the cache makes the next hover rebuild the tooltip for the new book or state.
        tips = null;
        button.setDisplay(!items.isEmpty());
        button.setActive(now);
    }

    @Nullable
    private HoverTooltips tooltips() {
        if (shown == null || shown.emergency().items().isEmpty()) {
            return null;
        }
        long remaining = Emergency.remaining(shown.id());
        // The tooltip is rebuilt whenever the cooldown reading differs from the one it was built
        // with, for example when it goes from 40 to 39.
        if (tips == null || remaining != tipped) {
            List<Component> lines = new ArrayList<>();
            lines.add(Component.translatable("embersquesting.ui.emergency.title"));
            shown.emergency().items().forEach(item -> lines.add(item.describe(Minecraft.getInstance().level.registryAccess())));
            lines.add(remaining == 0
                    ? Component.translatable("embersquesting.ui.emergency.ready")
                    : Component.translatable("embersquesting.ui.emergency.wait", QuestPanel.duration(remaining)));
            tips = HoverTooltips.create(lines.toArray());
            tipped = remaining;
        }
        return tips;
    }
}
