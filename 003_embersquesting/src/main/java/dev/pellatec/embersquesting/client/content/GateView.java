/*
 * Builds the info shown beside a gated button: a cycling slot for each resolvable cost item,
 * labels for positive level and point costs, and a wait label for the cooldown. refresh asks
 * ClickActions.blocked whether the gate is blocked and reads the cooldown from the supplier. wrap
 * ties this to a button through a tick listener that refreshes and keeps the button active only
 * while nothing blocks it.
 */
package dev.pellatec.embersquesting.client.content;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.event.HoverTooltips;

import dev.pellatec.embersquesting.client.ui.ClickActions;
import dev.pellatec.embersquesting.quest.Cost;
import dev.pellatec.embersquesting.quest.Gate;
import dev.pellatec.embersquesting.quest.content.ItemContent;

import java.util.List;
import java.util.function.LongSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The client half of a gate.
 *
 * <p>Shows a gate's cost as item slots and level or point labels, its cooldown as a countdown, and
 * the reason it is blocked.
 */
final class GateView extends UIElement {

    private final String slot;
    private final Gate gate;
    private final boolean once;
    private final LongSupplier cooling;
    private final boolean timer;

    private final Label wait = new Label();

    /**
     * block is null while the gate is open; left starts at -1 so a first cooldown of 0 or more
     * differs from it and writes the wait label.
     */
    private @Nullable Gate.Block block;
    private long left = -1;
    private int ticks;

    GateView(String slot, Gate gate, boolean once, LongSupplier cooling, boolean timer) {
        this.slot = slot;
        this.gate = gate;
        this.once = once;
        this.cooling = cooling;
        this.timer = timer;
        addClass("eq_click_info");

        Cost cost = gate.cost();
        for (ItemContent.Stack item : cost.items()) {
            List<ItemStack> stacks = Cycle.stacks(item.item(), item.count());
            if (stacks.isEmpty()) continue;
            // A null quest id means shift-clicking a cost item excludes no quest.
            addChild(Cycle.slot(stacks, 16, Component.translatable("embersquesting.click.cost").withStyle(ChatFormatting.GRAY), null));
        }
        if (cost.levels() > 0) addChild(text(Component.translatable("embersquesting.click.cost.levels", cost.levels())));
        if (cost.points() > 0) addChild(text(Component.translatable("embersquesting.click.cost.points", cost.points())));

        wait.addClass("eq_click_wait");
        addChild(wait);
        // ticks is 0 here, so this refresh evaluates at once and block is set before wrap reads
        // it.
        refresh();
    }

    /** Wraps the button with its gate info, inactive while the gate is blocked. */
    static UIElement wrap(Button button, String slot, Gate gate, boolean once, LongSupplier cooling) {
        GateView info = new GateView(slot, gate, once, cooling, true);
        info.tip(button);
        button.setActive(info.block == null);
        UIElement cell = new UIElement().addClass("eq_click").addChildren(button, info);
        cell.addEventListener("tick", e -> {
            info.refresh();
            button.setActive(info.block == null);
        });
        return cell;
    }

    /** Names the gate's reason on hover. */
    void tip(Button button) {
        button.addEventListener("hoverTooltips", e -> {
            if (block == null) return;
            e.hoverTooltips = new HoverTooltips(List.of(block.reason(left).withStyle(ChatFormatting.RED)), null, null, null, null);
        });
    }

    @Nullable Gate.Block block() {
        return block;
    }

    /** Re-evaluates the gate on every tenth call. */
    void refresh() {
        // Calls 0, 10, 20 and so on evaluate, so with one call per tick the gate is checked every
        // tenth tick.
        if (ticks++ % 10 != 0) return;
        long now = cooling.getAsLong();
        block = ClickActions.blocked(slot, gate, once, now);
        // The label is rewritten only when the cooldown has changed, and it shows only when timer
        // is set and time remains.
        if (now != left) {
            left = now;
            wait.setText(Component.translatable("embersquesting.click.wait", Gate.duration(now)));
            wait.setDisplay(timer && now > 0);
        }
        // Hides the whole element when the wait label is its only child and is not showing, such
        // as for a gate with no cost and no cooldown left.
        setDisplay(!getChildren().stream().allMatch(c -> c == wait) || (timer && now > 0));
    }

    private static Label text(Component component) {
        Label label = new Label();
        label.addClass("eq_click_xp");
        label.setText(component);
        return label;
    }
}
