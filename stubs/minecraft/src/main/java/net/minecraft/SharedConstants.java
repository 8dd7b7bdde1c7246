// Stand-in for Minecraft's SharedConstants: the running game version.
package net.minecraft;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.pack.PackFormat;

public final class SharedConstants {
    // Pack formats of the game version this mod is built for.
    private static final WorldVersion CURRENT = type -> type == PackType.CLIENT_RESOURCES ? new PackFormat(75, 0) : new PackFormat(94, 1);

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }
}
