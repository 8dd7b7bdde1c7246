// Stand-in for Minecraft's LocalPlayer: the client's own player; its messages go to the HUD.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionSet;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    private PermissionSet permissions = PermissionSet.NO_PERMISSIONS;

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.connection = connection;
    }

    /** The server tells the client which permissions its player holds. */
    public void setPermissions(PermissionSet permissions) { this.permissions = permissions; }

    @Override
    public PermissionSet permissions() { return permissions; }

    public void sendSystemMessage(Component message) {
        Minecraft.getInstance().gui.getChat().addClientSystemMessage(message);
    }

    public void sendOverlayMessage(Component message) {
        Minecraft.getInstance().gui.hud.setOverlayMessage(message, false);
    }
}
