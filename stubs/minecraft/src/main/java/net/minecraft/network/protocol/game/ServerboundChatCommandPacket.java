// Stand-in for Minecraft's ServerboundChatCommandPacket: a command line (without the slash) sent to the server.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * This stub has no stream codec or handle method, unlike Minecraft's packet.
 */
public record ServerboundChatCommandPacket(String command) implements Packet<ServerGamePacketListener> {
}
