// Stand-in for NeoForge's IPayloadContext: who a payload came to; the sending player on the server, the local player on the client.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

@FunctionalInterface
public interface IPayloadContext {
    Player player();
}
