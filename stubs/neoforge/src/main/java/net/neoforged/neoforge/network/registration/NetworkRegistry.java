// Stand-in for NeoForge's NetworkRegistry: the payload channels between an integrated server and its client in one
// process, which are the game's own in-memory connection both ways.
package net.neoforged.neoforge.network.registration;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;

import stubs.network.Loopback;

public final class NetworkRegistry {
    public static final Loopback<LocalPlayer> TO_CLIENT = Loopback.CLIENTBOUND;
    public static final Loopback<ServerPlayer> TO_SERVER = Loopback.SERVERBOUND;

    private NetworkRegistry() {}
}
