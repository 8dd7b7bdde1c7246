// Stand-in for Minecraft's ConfirmLinkScreen: asks whether to open a link and answers the callback.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends Screen {
    public final BooleanConsumer callback;
    public final String url;
    public final boolean trusted;

    public ConfirmLinkScreen(BooleanConsumer callback, String url, boolean trusted) {
        super(Component.translatable("chat.link.confirmTrusted"));
        this.callback = callback;
        this.url = url;
        this.trusted = trusted;
    }
}
