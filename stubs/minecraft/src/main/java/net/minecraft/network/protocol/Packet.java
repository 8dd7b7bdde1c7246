// Stand-in for Minecraft's Packet: a game packet, handled by a listener of type T.
package net.minecraft.network.protocol;

/**
 * This stub declares no methods, unlike Minecraft's Packet, which has type and handle.
 */
public interface Packet<T> {
}
