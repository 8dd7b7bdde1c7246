package dev.pellatec.embersquesting.edit;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Which players have switched on the quest editor.
 *
 * <p>Both gates must hold to act: the player is {@linkplain QuestEditor#PERMISSION permitted},
 * <em>and</em> they have asked for the editor. The opt-in is an explicit toggle; state is kept in
 * memory only and is not persisted.
 */
public final class Editors {

    /**
     * Keyed by UUID so the opt-in survives the player object being replaced, for example on
     * respawn. It is a plain HashSet, so access should stay on one thread.
     */
    private static final Set<UUID> editors = new HashSet<>();

    private Editors() {}

    /** Opts {@code player} in or out of editing, regardless of whether they have the permission. */
    public static void set(ServerPlayer player, boolean enabled) {
        if (enabled) {
            editors.add(player.getUUID());
        } else {
            editors.remove(player.getUUID());
        }
    }

    /** {@code true} when {@code player} has opted in <em>and</em> holds {@linkplain QuestEditor#PERMISSION the permission}. */
    public static boolean isEditor(ServerPlayer player) {
        // The permission is checked on every call, so revoking it takes effect at once even while
        // the opt-in remains.
        return editors.contains(player.getUUID()) && player.permissions().hasPermission(QuestEditor.PERMISSION);
    }

    /** Forgets a single player's opt-in. */
    public static void forget(UUID player) {
        // Removing an absent id is a no-op.
        editors.remove(player);
    }

    /** Drops all opt-ins. */
    public static void clear() {
        editors.clear();
    }
}
