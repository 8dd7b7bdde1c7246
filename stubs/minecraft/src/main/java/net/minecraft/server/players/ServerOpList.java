// Stand-in for Minecraft's ServerOpList: the operators (ops.json), each with their permission level.
package net.minecraft.server.players;

import org.jetbrains.annotations.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ServerOpList {
    private final Map<UUID, ServerOpListEntry> entries = new HashMap<>();

    /**
     * The list is held in memory only, while Minecraft's list is loaded from and saved to
     * ops.json.
     */
    public void add(ServerOpListEntry entry) { entries.put(entry.user().id(), entry); }
    public @Nullable ServerOpListEntry get(NameAndId user) { return entries.get(user.id()); }
}
