// Stand-in for Minecraft's WorldVersion: the pack formats a game version reads.
package net.minecraft;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.pack.PackFormat;

public interface WorldVersion {
    PackFormat packVersion(PackType type);
}
