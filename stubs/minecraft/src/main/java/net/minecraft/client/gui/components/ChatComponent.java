// Stand-in for Minecraft's ChatComponent: keeps the messages added to chat, in order.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    public final List<Component> messages = new ArrayList<>();

    public void addClientSystemMessage(Component message) { messages.add(message); }

    // Vanilla chat sizing: 40..320 px wide, 20..180 px tall, linear in the option.
    public static int getWidth(double option) { return (int) Math.floor(option * 280.0 + 40.0); }
    public static int getHeight(double option) { return (int) Math.floor(option * 160.0 + 20.0); }
}
