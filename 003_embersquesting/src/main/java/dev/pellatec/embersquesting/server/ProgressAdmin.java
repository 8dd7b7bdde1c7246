/*
 * Handles an editor's request to complete or reset quests for the sender. The request is dropped
 * without the editor permission; otherwise one quest or a whole chapter is picked. The quests are
 * then reset for this player alone or completed under each quest's own bank.
 */
package dev.pellatec.embersquesting.server;

import dev.pellatec.embersquesting.edit.QuestEditor;
import dev.pellatec.embersquesting.net.C2SProgressPayload;
import dev.pellatec.embersquesting.progress.ProgressStore;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Applies the editor's progress request ({@link C2SProgressPayload}) to the sending player through
 * {@link QuestEngine}. The sender's permission is checked server-side.
 */
public final class ProgressAdmin {
    private ProgressAdmin() {}

    public static void apply(ServerPlayer player, C2SProgressPayload payload) {
        if (!player.permissions().hasPermission(QuestEditor.PERMISSION)) return;
        QuestBook book = ServerQuests.book();
        Quest single = book.quest(payload.id());
        // An unknown single quest id gives an empty list, so the request does nothing.
        List<Quest> quests = payload.chapter()
                ? book.chapterQuests(payload.id())
                : (single == null ? List.of() : List.of(single));

        if (!payload.complete()) {
            QuestEngine.reset(List.of(player), quests);
            return;
        }

        MinecraftServer server = player.level().getServer();
        ProgressStore store = ProgressStore.get(server);
        for (Quest quest : quests) {
            // The owner is resolved per quest because chapters can differ in scope. Already
            // completed quests are skipped so completion doesn't run again for that bank.
            UUID owner = Owners.of(player, quest);
            if (!store.owner(owner).completed(quest.id())) {
                QuestEngine.complete(server, owner, quest.id(), player);
            }
        }
    }
}
