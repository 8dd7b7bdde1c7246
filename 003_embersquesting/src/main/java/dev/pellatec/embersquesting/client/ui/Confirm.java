package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;

import net.minecraft.network.chat.Component;

/** A confirmation dialog with a cancel button and an action button. */
public final class Confirm {
    private Confirm() {}

    /** A dialog that asks and closes, carrying out {@code onConfirm} if the player commits to it. {@code actionKey} names what the commit button does. */
    public static Dialog dialog(final Component title, final Component message, final String actionKey, final Runnable onConfirm) {
        final Dialog dialog = new Dialog();

        dialog.setTitle(title.getString());

        Label text = new Label();
        text.textStyle(s -> s.textWrap(TextWrap.WRAP).adaptiveHeight(true));
        text.setText(message);
        text.layout(l -> l.widthPercent(100.0F));
        dialog.addContent(text);

        Button cancel = new Button();
        cancel.setText(Component.translatable("embersquesting.ui.cancel"));
        cancel.setOnClick(e -> dialog.close());
        cancel.addClass("__cancel-button__");

        Button action = new Button();
        action.setText(Component.translatable(actionKey));
        // The dialog closes before the action runs, so an action that opens another dialog or
        // screen is not covered by this one.
        action.setOnClick(e -> {
            dialog.close();
            onConfirm.run();
        });
        action.addClass("__confirm-button__");

        dialog.addButton(cancel);
        dialog.addButton(action);
        return dialog;
    }
}
