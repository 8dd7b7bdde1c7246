/*
 * Declares loader-supplied packet sending in both directions, to one server player or to the
 * server, reached through getInstance.
 */
package dev.pellatec.embersquesting.platform;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public interface NetworkHelper {
    static NetworkHelper getInstance() {
        return NetworkHelperImpl.INSTANCE;
    }

    void sendToPlayer(ServerPlayer player, CustomPacketPayload payload);

    void sendToServer(CustomPacketPayload payload);
}
