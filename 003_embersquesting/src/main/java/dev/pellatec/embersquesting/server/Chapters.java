package dev.pellatec.embersquesting.server;

import dev.pellatec.embersquesting.progress.OwnerProgress;
import dev.pellatec.embersquesting.progress.ProgressStore;
import dev.pellatec.embersquesting.quest.Chapter;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Per-owner chapter visibility overrides; always-hidden chapters are excluded. Each change resyncs online players. */
public final class Chapters {
    private Chapters() {}

    /** False for an unknown or always-hidden chapter, or one already shown. */
    public static boolean show(ServerPlayer player, String id) {
        return set(player, id, false);
    }

    /** False for an unknown or always-hidden chapter, or one already hidden. */
    public static boolean hide(ServerPlayer player, String id) {
        return set(player, id, true);
    }

    /** Whether the chapter is hidden for this player. */
    public static boolean hidden(ServerPlayer player, String id) {
        return ServerQuests.hiddenChapters(player).contains(id);
    }

    private static boolean set(ServerPlayer player, String id, boolean hide) {
        Chapter chapter = ServerQuests.book().chapters().get(id);
        if (chapter == null || ServerQuests.book().alwaysHidden(chapter)) {
            return false;
        }

        MinecraftServer server = player.level().getServer();
        ProgressStore store = ProgressStore.get(server);
        // The override is stored on the owner for the chapter's scope, so a shared scope changes
        // the view of every member.
        OwnerProgress progress = store.owner(Owners.of(player, chapter.scope()));

        // Returns false when the state is already set, so nothing is marked dirty or resynced.
        if (!(hide ? progress.hideChapter(id) : progress.showChapter(id))) {
            return false;
        }

        store.setDirty();
        resync(server);

        return true;
    }

    /** Resyncs every online player whose view changed. */
    static void resync(MinecraftServer server) {
        // Every player is checked, since a scoped owner can cover players other than the caller.
        server.getPlayerList().getPlayers().forEach(ServerQuests::resyncIfChanged);
    }
}
