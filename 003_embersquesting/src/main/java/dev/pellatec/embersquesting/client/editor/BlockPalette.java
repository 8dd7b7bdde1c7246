/*
 * Builds a layer that picks a block type, with one clickable card for each entry of
 * EditorSchema.BLOCKS, placed in a TypePicker scroll container in the layer body. Each card shows
 * an item icon chosen by icon, the type's name from ContentEditor.name, and a translated hint.
 * Clicking a card calls pop and then passes that card's type string to onPick. back also only
 * pops, so the callback is never called.
 */
package dev.pellatec.embersquesting.client.editor;

import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The block type picker: one card per entry of {@link EditorSchema#BLOCKS}.
 */
public final class BlockPalette extends Layer {
    public BlockPalette(Consumer<String> onPick) {
        super("eq_layer_centered", Component.translatable("embersquesting.editor.palette"));
        size(520);
        noFooter();

        var cards = new UIElement().addClass("eq_cards");
        for (var type : EditorSchema.BLOCKS) cards.addChild(card(type, onPick));
        body.addChild(TypePicker.scroll(cards));
    }

    /** The item shown as a block type's card icon. */
    static ItemStack icon(String type) {
        // Only the listed types get their own item. The switch works on the raw type string, so
        // the match is exact and case-sensitive.
        var item = switch (type) {
            case "image" -> Items.PAINTING;
            case "scene" -> Items.GRASS_BLOCK;
            case "ui" -> Items.ITEM_FRAME;
            case "item" -> Items.CHEST;
            case "locate" -> Items.COMPASS;
            case "recipe" -> Items.CRAFTING_TABLE;
            case "entity" -> Items.ARMOR_STAND;
            case "script" -> Items.COMPARATOR;
            case "button" -> Items.STONE_BUTTON;
            case "divider" -> Items.IRON_BARS;
            case "label" -> Items.OAK_SIGN;
            case "video" -> Items.GLOW_ITEM_FRAME;
            case "audio" -> Items.JUKEBOX;
            // Any other type falls back to a command block icon, including new entries added to
            // BLOCKS.
            default -> Items.COMMAND_BLOCK;
        };
        return new ItemStack(item);
    }

    private UIElement card(String type, Consumer<String> onPick) {
        var card = new UIElement().addClass("eq_card");

        var icon = new UIElement().addClass("eq_card_icon");
        // A fixed 16 by 16 box, the usual item sprite size, which holds the ItemStackTexture
        // overlay.
        icon.layout(l -> l.width(16).height(16));
        var stack = icon(type);
        icon.style(s -> s.overlayTexture(new ItemStackTexture(stack)));

        var head = new UIElement().addClass("eq_card_head");
        var name = new Label();
        name.setText(ContentEditor.name(type));
        head.addChildren(icon, name);

        var hint = new Label();
        hint.addClass("eq_card_hint");
        // The hint key is built from the type, so "image" reads
        // embersquesting.editor.palette.image.hint.
        hint.setText(Component.translatable("embersquesting.editor.palette." + type + ".hint"));
        // Wrap the hint and let its height follow the text.
        hint.textStyle(s -> s.textWrap(TextWrap.WRAP).adaptiveHeight(true));

        card.addChildren(head, hint);
        card.addEventListener("mouseClick", e -> {
            pop();
            onPick.accept(type);
        });
        return card;
    }

    @Override
    public void back() {
        pop();
    }
}
