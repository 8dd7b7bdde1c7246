package dev.pellatec.embersquesting.client.editor;

import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;

import dev.pellatec.embersquesting.client.ui.Scrollers;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Type chooser: a centered popup with one card per type, each showing the type's icon, name and
 * hint. Clicking a card closes the popup and passes the type key to {@code onPick}.
 */
public final class TypePicker extends Layer {

	/**
	 * The map's key order sets the card order, and each key is both the translation suffix and the
	 * value handed to onPick.
	 */
	public TypePicker(Component text, Map<String, List<EditorSchema.Field>> types,
			Consumer<String> onPick) {
		super("eq_layer_centered", text);
		size(520); noFooter();
		var cards = new UIElement().addClass("eq_cards");
		for (var type : types.keySet())
			cards.addChild(card(EditorSchema.names(types) + type, type, onPick));
		body.addChild(scroll(cards));
	}

	private UIElement card(String key, String type, Consumer<String> onPick) {
		var card = new UIElement().addClass("eq_card");
		// layout-only icon box carrying the type's item
		var icon = new UIElement().addClass("eq_card_icon");
		// A fixed 16×16 box, the size of one item icon.
		icon.layout(l -> l.width(16).height(16));
		var stack = EditorSchema.icon(type);
		icon.style(s -> s.overlayTexture(new ItemStackTexture(stack)));
		var head = new UIElement().addClass("eq_card_head");
		var name = new Label();
		name.setText(Component.translatable(key));
		head.addChildren(icon, name);
		// the type's hint text under its name, wrapping to the card width
		var hint = new Label();
		hint.addClass("eq_card_hint");
		hint.setText(Component.translatable(key + ".hint"));
		hint.textStyle(s -> s.textWrap(TextWrap.WRAP).adaptiveHeight(true));
		card.addChildren(head, hint);
		// The popup is popped before onPick runs, so a callback that opens another layer stacks it
		// on what lay beneath this picker.
		card.addEventListener("mouseClick", e -> {
			pop();
			onPick.accept(type);
		});
		return card;
	}

	/** The card list inside a scroller that grows with its content up to the room left on screen. */
	static ScrollerView scroll(UIElement cards) {
		var view = Scrollers.contain(new ScrollerView());
		view.addClass("eq_cards_view");
		view.scrollerStyle(st -> st.adaptiveHeight(true));
		// Fills the popup width; the height grows with the cards but is capped at whatever room()
		// allows for 480 px of content with a 70 px margin.
		view.layout(l -> l.widthPercent(100).maxHeight(room(480, 70)));
		view.addScrollViewChild(cards);
		return view;
	}

	@Override
	public void back() {
		// This picker is always pushed on a layer stack, so going back pops it.
		pop();
	}
}
