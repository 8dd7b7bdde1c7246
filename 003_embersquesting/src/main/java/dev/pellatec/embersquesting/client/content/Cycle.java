/*
 * Resolves an item id or a '#'-prefixed item tag into stacks and shows them in a square UI slot
 * that moves to the next stack each second. Which stack shows is computed from wall-clock
 * milliseconds rather than stored, and each listener on the slot re-reads it when it fires, so
 * tooltips and clicks act on the stack visible at that moment.
 */
package dev.pellatec.embersquesting.client.content;

import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.event.HoverTooltips;

import dev.pellatec.embersquesting.client.RecipeLookup;
import dev.pellatec.embersquesting.client.editor.ClientEditor;
import dev.pellatec.embersquesting.client.editor.EditorMenus;
import dev.pellatec.embersquesting.client.inventory.QuestItems;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.text.ItemRef;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** Cycles through a list of item stacks, one per second. */
public final class Cycle {

    public static final int TICKS = 20;

    private Cycle() {}

    /**
     * Empty and single lists give 0; otherwise tick 45 with size 3 gives 45 / 20 = 2, and tick 60
     * gives 3, which floorMod wraps to 0.
     */
    public static int index(long tick, int size) {
        return size <= 1 ? 0 : Math.floorMod(tick / TICKS, size);
    }

    public static ItemStack current(List<ItemStack> stacks) {
        // Milliseconds over 50 make a 20-per-second tick, so with TICKS at 20 the stack changes
        // once a second; an empty list gives ItemStack.EMPTY.
        return stacks.isEmpty() ? ItemStack.EMPTY : stacks.get(index(Util.getMillis() / 50, stacks.size()));
    }

    public static List<ItemStack> stacks(String id, int count) {
        // Plain ids resolve through the loaded client level's registries to at most one stack,
        // parsed at count 1 and then copied to count.
        if (!id.startsWith("#")) {
            ItemStack stack = ItemRef.parse(id, 1).stack(Minecraft.getInstance().level.registryAccess());
            return stack.isEmpty() ? List.of() : List.of(stack.copyWithCount(count));
        }
        // An unparsable tag name or an unknown tag gives an empty list; otherwise each item in the
        // tag becomes a stack of count.
        Identifier rl = Identifier.tryParse(id.substring(1));
        if (rl == null) return List.of();
        return BuiltInRegistries.ITEM.get(TagKey.create(Registries.ITEM, rl)).map(set -> set.stream()
                .map(item -> new ItemStack(item, count))
                .toList()).orElse(List.of());
    }

    /** A slot showing the cycling item, with tooltips and clicks for quest links, editor menus and recipe lookup. */
    public static UIElement slot(List<ItemStack> stacks, int size, @Nullable Component note, @Nullable String questId) {
        UIElement slot = new UIElement().addClass("eq_content_slot");
        slot.layout(l -> l.width(size).height(size).flexShrink(0));
        ItemStackTexture texture = new ItemStackTexture(current(stacks));
        slot.style(s -> s.backgroundTexture(texture));
        // With no stacks the slot is a bare square with no tooltip or click handling.
        if (stacks.isEmpty()) return slot;

        if (stacks.size() > 1) {
            slot.addEventListener("tick", e -> texture.setItems(current(stacks)));
        }
        slot.addEventListener("hoverTooltips", e -> {
            ItemStack stack = current(stacks);
            List<Component> tip = new ArrayList<>(Screen.getTooltipFromItem(Minecraft.getInstance(), stack));
            if (note != null) tip.add(note);
            if (RecipeLookup.present()) tip.add(
                    Component.translatable("embersquesting.ui.lookup_hint").withStyle(ChatFormatting.DARK_GRAY));
            e.hoverTooltips = new HoverTooltips(List.copyOf(tip), null, null, null, stack);
        });
        if (RecipeLookup.present()) slot.addClass("eq_lookup");
        slot.addEventListener("mouseDown", e -> {
            // Shift plus left button picks the first other quest tied to the shown stack, skipping
            // questId so a slot does not link back to its own quest.
            Quest user = e.button == 0 && Minecraft.getInstance().hasShiftDown()
                    ? QuestItems.quests(current(stacks)).stream()
                    .filter(quest -> !quest.id().equals(questId))
                    .findFirst()
                    .orElse(null)
                    : null;
            // Otherwise the right button opens the editor menu while editing, and recipe lookup
            // takes left for recipes and right for uses; only handled clicks reach
            // stopPropagation.
            if (user != null) QuestScreen.select(user.id());
            else if (e.button == 1 && ClientEditor.active()) EditorMenus.stack(slot, e, current(stacks));
            else if (RecipeLookup.present() && e.button == 0) RecipeLookup.recipes(current(stacks));
            else if (RecipeLookup.present() && e.button == 1) RecipeLookup.uses(current(stacks));
            else return; // Unhandled, let the event keep propagating
            e.stopPropagation();
        });
        return slot;
    }
}
