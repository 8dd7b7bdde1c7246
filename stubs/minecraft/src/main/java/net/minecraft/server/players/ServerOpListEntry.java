// Stand-in for Minecraft's ServerOpListEntry: one operator, the level they were opped at.
package net.minecraft.server.players;

import net.minecraft.server.permissions.LevelBasedPermissionSet;

public record ServerOpListEntry(NameAndId user, LevelBasedPermissionSet permissions, boolean bypassesPlayerLimit) {}
