// Stand-in for Minecraft's HoverEvent: what hovering styled text shows.
package net.minecraft.network.chat;

/**
 * Minecraft also has ShowItem and ShowEntity.
 */
public sealed interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {
    }
}
