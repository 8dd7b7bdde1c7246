// Stand-in for Minecraft's ChatScreen: the chat input, opened with some text already typed.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    public final String initial;
    public final boolean draft;

    public ChatScreen(String initial, boolean draft) {
        super(Component.translatable("chat_screen.title"));
        this.initial = initial;
        this.draft = draft;
    }
}
