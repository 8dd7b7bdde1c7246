// Stand-in for Minecraft's ServerGamePacketListener: the server side that game packets from a client go to.
package net.minecraft.network.protocol.game;

/**
 * This stub has no handler methods, unlike Minecraft's listener.
 */
public interface ServerGamePacketListener {
}
