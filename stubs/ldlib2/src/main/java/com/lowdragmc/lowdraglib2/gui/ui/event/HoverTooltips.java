// Stand-in for LDLib2's HoverTooltips: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.event;

import com.lowdragmc.lowdraglib2.gui.ui.utils.ModularUITooltipComponent;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

/** A hover tooltip: its lines (text components, or tooltip components shown in their place) and item. */
public class HoverTooltips {
    public final List<Object> lines;
    public ItemStack stack = ItemStack.EMPTY;

    public HoverTooltips(List<?> lines, @Nullable ModularUITooltipComponent component, @Nullable Object unused,
            @Nullable ItemStack stack) {
        this.lines = new ArrayList<>(lines);
        if (component != null) this.lines.add(component);
        if (stack != null) this.stack = stack;
    }

    public HoverTooltips(List<?> lines, @Nullable ModularUITooltipComponent component, @Nullable Object unused,
            @Nullable Object unused2, @Nullable ItemStack stack) {
        this(lines, component, unused, stack);
    }

    public static HoverTooltips create(Object... lines) {
        return new HoverTooltips(List.of(lines), null, null, null);
    }

    public HoverTooltips append(Object component) {
        lines.add(component);
        return this;
    }

    public HoverTooltips stack(ItemStack stack) {
        this.stack = stack;
        return this;
    }
}
