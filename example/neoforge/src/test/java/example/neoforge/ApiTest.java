/*
 * Runs other mods' entry points against a test game loaded with three small chapters, api, run and
 * sp. The first test drives quests through QuestApi while one QuestEvents listener writes each
 * event it hears into a list, so the order of events can be checked as a whole. The listener is
 * removed in a finally block, so later tests never hear it. The second test checks that the
 * client's copy of the book leaves out a hidden quest until the quest's dependency is done.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.FailTrigger;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.server.QuestApi;
import dev.pellatec.embersquesting.server.QuestEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The public API other mods call, the events they hear, and what the client is shown of hidden quests. */
class ApiTest extends GameTest {
    @BeforeAll
    static void up() throws Exception {
        // Arguments alternate a file path and its JSON. api/count needs two units of the custom id
        // test:tick and api/next depends on it; run/quit is accepted by hand and fails on a kubejs
        // trigger with id boom; sp/room is hidden and depends on sp/door.
        start(EXAMPLE, "config/embersquesting/chapters/api/chapter.json", "{\"title\": \"Api\"}",
                "config/embersquesting/chapters/api/count.json",
                "{\"title\": \"Count\", \"tasks\": [{\"type\": \"custom\", \"id\": \"test:tick\", \"count\": 2}]}",
                "config/embersquesting/chapters/api/next.json",
                "{\"title\": \"Next\", \"deps\": {\"all\": [\"api/count\"]}, \"tasks\": [{\"type\": \"checkmark\"}]}",
                "config/embersquesting/chapters/run/chapter.json", "{\"title\": \"Run\"}",
                "config/embersquesting/chapters/run/quit.json", """
                        {"title": "Quit", "accept": true, "tasks": [{"type": "checkmark"}],
                         "fail": {"on": [{"type": "kubejs", "id": "boom"}]}}""",
                "config/embersquesting/chapters/sp/chapter.json", "{\"title\": \"Spoilers\"}",
                "config/embersquesting/chapters/sp/door.json", "{\"title\": \"Door\", \"tasks\": [{\"type\": \"checkmark\"}]}",
                "config/embersquesting/chapters/sp/room.json", "{\"title\": \"Room\", \"visibility\": \"hidden\", "
                        + "\"deps\": {\"all\": [\"sp/door\"]}, \"tasks\": [{\"type\": \"checkmark\"}]}");
    }

    @Test
    void apiDrivesQuestsAndListenersHearIt() {
        // One line per event, in the order the listener receives them, so the final assertion
        // checks which events fire and also their order.
        List<String> heard = new ArrayList<>();
        // The returned Runnable removes this listener. It runs in the finally block below, so the
        // listener is gone even when an assertion inside the try fails.
        Runnable off = QuestEvents.register(new QuestEvents.Listener() {
            @Override public void completed(ServerPlayer player, UUID owner, Quest quest) { heard.add("completed " + quest.id()); }
            @Override public void unlocked(ServerPlayer player, UUID owner, Quest quest) { heard.add("unlocked " + quest.id()); }
            @Override public void taskProgress(ServerPlayer player, UUID owner, Quest quest, int task, long previous, long current) {
                heard.add("progress " + quest.id() + " " + previous + ">" + current);
            }
            @Override public void accepted(ServerPlayer player, UUID owner, Quest quest) { heard.add("accepted " + quest.id()); }
            @Override public void abandoned(ServerPlayer player, UUID owner, Quest quest) { heard.add("abandoned " + quest.id()); }
            @Override public void failed(ServerPlayer player, UUID owner, Quest quest, FailTrigger trigger) {
                heard.add("failed " + quest.id() + " " + trigger.type());
            }
            // ArrayList.add always returns true, so this listener claims every chapter it is told
            // about.
            @Override public boolean chapterCompleted(ServerPlayer player, UUID owner, Chapter chapter) {
                // Taking the chapter over replaces the mod's own celebration.
                return heard.add("chapter " + chapter.id());
            }
        });
        ServerPlayer player = game.player;
        try {
            // The task needs a count of 2. The first call moves it 0>1; the second moves it 1>2,
            // which completes api/count and unlocks api/next, in that order.
            QuestApi.progress(player, "test:tick", 1);
            QuestApi.progress(player, "test:tick", 1);
            assertTrue(QuestApi.isCompleted(player, "api/count"));
            // api/next is the chapter's last open quest, so its completion is followed by the
            // chapter event for api.
            assertTrue(QuestApi.complete(player, "api/next"));
            assertTrue(QuestApi.accept(player, "run/quit"));
            assertTrue(QuestApi.abandon(player, "run/quit"));
            // Accepted again, with the result not asserted, so that fail has an accepted quest to
            // act on.
            QuestApi.accept(player, "run/quit");
            // The id boom matches the quest's kubejs fail trigger, and the listener reports that
            // trigger's type.
            assertTrue(QuestApi.fail(player, "run/quit", "boom"));
        } finally {
            off.run();
        }
        assertEquals(List.of("progress api/count 0>1", "progress api/count 1>2", "completed api/count", "unlocked api/next",
                "completed api/next", "chapter api", "accepted run/quit", "abandoned run/quit", "accepted run/quit",
                "failed run/quit kubejs"), heard);
        // Gives the client twenty ticks to play any celebration sound before the sound list is
        // checked.
        ticks(20);
        assertEquals(List.of(), game.mc.getSoundManager().played.stream().map(s -> s.getLocation().toString())
                .filter(s -> s.contains("firework")).toList(), "no fireworks for a chapter a listener took over");

        // After the failure the quest reads available again. An id that is not loaded reads
        // unknown instead of throwing.
        assertEquals("available", QuestApi.state(player, "run/quit"));
        assertEquals("unknown", QuestApi.state(player, "run/nope"));
        // complete rejects an unknown quest id, and progress rejects an amount of 0; both throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> QuestApi.complete(player, "run/nope"));
        assertThrows(IllegalArgumentException.class, () -> QuestApi.progress(player, "test:tick", 0));
        // reset moves a completed quest back to available.
        assertTrue(QuestApi.reset(player, "api/count"));
        assertEquals("available", QuestApi.state(player, "api/count"));
        assertTrue(QuestApi.hideChapter(player, "run"));
        assertTrue(QuestApi.isChapterHidden(player, "run"));
    }

    @Test
    void hiddenQuestIsWithheldFromThePlayerUntilItUnlocks() {
        // sp/room is hidden and still locked behind sp/door, so the client book returns null for
        // it.
        assertNull(ClientQuests.book().quest("sp/room"));
        assertNotNull(ClientQuests.book().quest("sp/door"));
        // Completing the dependency unlocks sp/room, and the server then sends it to the client.
        run("/eq complete sp/door");
        assertNotNull(ClientQuests.book().quest("sp/room"));
    }
}
