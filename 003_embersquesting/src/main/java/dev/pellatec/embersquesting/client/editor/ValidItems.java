package dev.pellatec.embersquesting.client.editor;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ItemSlot;
import com.lowdragmc.lowdraglib2.gui.ui.elements.VirtualScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.event.HoverTooltips;

import dev.pellatec.embersquesting.client.RecipeLookup;
import dev.pellatec.embersquesting.client.ui.IconTextures;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.quest.tasks.Accepted;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;

/**
 * Popup listing what a task accepts: a row list for mobs, a slot grid for items. Item slots show
 * the standard item tooltip and, when recipe lookup is available, left-click opens recipes and
 * right-click opens uses; in the editor, right-click opens the item's edit menu instead.
 */
public final class ValidItems extends Layer {

	private static final int ROW = 20;   // one slot row's stride, px

	/**
	 * Set only by open(): true when the popup sits on the quest screen's layer stack, and back()
	 * uses it to pick pop or close.
	 */
	private boolean stacked;

	private ValidItems(Accepted accepted) {
		// The title key ends in the accepted kind in lower case, with the accepted name passed as
		// its argument.
		super("eq_layer_centered", Component.translatable("embersquesting.ui.valid." + accepted.kind().name().toLowerCase(Locale.ROOT), accepted.name()));
		addClass("eq_valid");
		// short lists shrink to fit, long ones scroll inside the capped body
		float width = size(328);
		noFooter();
		if (accepted.kind() == Accepted.Kind.MOBS) {
			var list = RefPicker.list(new VirtualScrollerView<Identifier>(), ValidItems::mob);
			// Each mob row is one ROW tall, plus 4 px of padding; e.g. 7 mobs ask for 144 px,
			// capped by room().
			list.layout(l -> l.width(width).height(room(accepted.size() * ROW + 4, 100)));
			list.setItems(accepted.mobs());
			body.addChild(list);
			return;
		}
		// as many rows as the items need, capped by the room left on screen
		SlotGrid<ItemStack> grid = new SlotGrid<>(ValidItems::slot);
		// Whole slot columns after 8 px of padding: at 328 px that is (320 / 20) = 16. A narrow
		// width still gets at least one column.
		int columns = Math.max(1, (int) ((width - 8) / ROW));
		// The row count rounds up; e.g. 33 items in 16 columns need 3 rows, so 64 px are asked
		// for.
		grid.view.layout(l -> l.width(width).height(room((accepted.size() + columns - 1) / columns * ROW + 4, 100)));
		grid.show(accepted.items());
		body.addChild(grid.view);
	}

	/** Opens the popup over {@code from}: pushed on the quest screen's layer stack when it belongs
	 *  to the open quest screen, shown directly on the host otherwise. */
	public static void open(UIElement from, Accepted accepted) {
		var layer = new ValidItems(accepted);
		var screen = QuestScreen.current();
		// Only a popup opened from the open quest screen's own UI joins its layer stack; anywhere
		// else it is shown on that host alone.
		if (screen != null && screen.modularUI == from.getModularUI()) {
			layer.stacked = true;
			QuestScreen.layers().push(layer);
		} else {
			layer.show(from.getModularUI());
		}
	}

	private static UIElement slot(ItemStack stack) {
		var slot = new ItemSlot();
		slot.setItem(stack, false);
		// the standard item tooltip
		slot.addEventListener("hoverTooltips", e -> {
			var tip = new ArrayList<>(Screen.getTooltipFromItem(Minecraft.getInstance(), stack));
			if (RecipeLookup.present())   // the lookup hint joins the standard list
				tip.add(Component.translatable("embersquesting.ui.lookup_hint")
						.withStyle(ChatFormatting.DARK_GRAY));
			// Copied so the tooltip holds a fixed list rather than the working one.
			e.hoverTooltips = new HoverTooltips(List.copyOf(tip), null, null, null, stack);
		});
		if (RecipeLookup.present()) slot.addClass("eq_lookup");
		// right in the editor → the item's edit menu · left → recipes · right → uses
		slot.addEventListener("mouseDown", e -> {
			// The order matters: in the editor, right-click goes to the edit menu before the
			// recipe "uses" branch can catch it.
			if (e.button == 1 && ClientEditor.active())
				EditorMenus.stack(slot, e, stack);
			else if (e.button == 0 && RecipeLookup.present())
				RecipeLookup.recipes(stack);
			else if (e.button == 1 && RecipeLookup.present())
				RecipeLookup.uses(stack);
			else
				return;   // unhandled clicks propagate normally
			// Reached only when a branch handled the click.
			e.stopPropagation();
		});
		return slot;
	}

	private static UIElement mob(Identifier id) {
		// Ids that are not in the entity registry fall back to showing the raw id as their name.
		return RefPicker.row(IconTextures.entity(id), BuiltInRegistries.ENTITY_TYPE.getOptional(id)
				.map(EntityType::getDescription).orElse(Component.literal(id.toString())), Component.empty(), id.toString());
	}

	@Override
	public void back() {
		if (stacked) pop(); else close();
	}
}
