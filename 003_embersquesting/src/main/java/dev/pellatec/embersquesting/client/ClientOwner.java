package dev.pellatec.embersquesting.client;

import java.util.UUID;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;

/** The local viewer's uuid. */
final class ClientOwner {
    private ClientOwner() {
    }

    /** The viewer, or {@code null} when there is no local player. */
    @Nullable
    static UUID viewer() {
        // Null in menus and while no world is loaded.
        return Minecraft.getInstance().player == null ? null : Minecraft.getInstance().player.getUUID();
    }
}
