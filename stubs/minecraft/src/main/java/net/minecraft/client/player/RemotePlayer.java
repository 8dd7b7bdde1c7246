// Stand-in for Minecraft's RemotePlayer: another player seen by this client.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.permissions.PermissionSet;

public class RemotePlayer extends AbstractClientPlayer {
    public RemotePlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    @Override
    public PermissionSet permissions() { return PermissionSet.NO_PERMISSIONS; }
}
