/*
 * Checks what the server leaves out of a player's copy of the book. up() writes the sp chapter,
 * where each quest tries one visibility rule, plus a hidden attic chapter and two reward tables.
 * Each test reads ClientQuests.book() before and after /eq complete or /eq stage add changes
 * progress. quest() returns null for a quest the book leaves out, and hash() builds the short hash
 * that stands in for withheld references.
 */
package example.neoforge;

import static example.neoforge.Ui.node;
import static example.neoforge.Ui.tooltip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.common.hash.Hashing;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.quest.Quest;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * What the server withholds from a player's copy of the book: quests kept out until a reveal rule is met,
 * references to them hashed, text hidden until done, and quests shown only as an unknown placeholder.
 */
class SpoilerTest extends GameTest {
    private static final String SP = "config/embersquesting/chapters/sp/";
    /**
     * A single checkmark task, shared by the quests whose tasks do not matter here.
     */
    private static final String TICK = "\"tasks\": [{\"type\": \"checkmark\"}]";

    @BeforeAll
    static void up() throws Exception {
        start(EXAMPLE, SP + "chapter.json", "{\"title\": \"Spoilers\"}",
                SP + "door.json", "{\"title\": \"Door\", " + TICK + ", \"rewards\": [{\"type\": \"table\", \"table\": \"open\"}]}",
                SP + "ghost.json", "{\"title\": \"Ghost\", \"visibility\": \"always_hidden\", " + TICK
                        + ", \"rewards\": [{\"type\": \"table\", \"table\": \"secret\"}]}",
                SP + "haunted.json", "{\"title\": \"Haunted\", \"deps\": {\"all\": [\"sp/ghost\", \"chapter:attic\"]}, " + TICK + "}",
                SP + "vault.json", """
                        {"title": "Vault", "visibility": "unknown", "deps": {"all": ["sp/door"]}, "description": ["Gold inside"],
                         "unknown": {"title": "Mystery", "description": ["Something is behind the door"]}, "tasks": [{"type": "checkmark"}]}""",
                SP + "letter.json", "{\"title\": \"Letter\", \"hide_text_until_complete\": true, \"description\": [\"Meet at dawn\"], " + TICK + "}",
                SP + "diary.json", "{\"title\": \"Diary\", \"description\": [\"Day one\", {\"type\": \"divider\", \"style\": \"reveal\"}, "
                        + "\"Day two\"], " + TICK + "}",
                SP + "steps.json", "{\"title\": \"Steps\", \"invisible_until_tasks\": 1, "
                        + "\"tasks\": [{\"type\": \"stage\", \"stage\": \"first\"}, {\"type\": \"stage\", \"stage\": \"second\"}]}",
                SP + "done.json", "{\"title\": \"Done\", \"invisible_until_complete\": true, " + TICK + "}",
                SP + "key.json", "{\"title\": \"Key\", " + TICK + "}",
                SP + "echo.json", "{\"title\": \"Echo\", \"invisible_until_quests\": [\"sp/key\"], " + TICK + "}",
                SP + "shadow.json", "{\"title\": \"Shadow\", \"invisible_until_deps_visible\": true, \"deps\": {\"all\": [\"sp/ghost\"]}, "
                        + TICK + "}",
                "config/embersquesting/chapters/attic/chapter.json", "{\"title\": \"Attic\", \"visibility\": \"hidden\"}",
                "config/embersquesting/chapters/attic/box.json", "{\"title\": \"Box\", " + TICK + "}",
                "config/embersquesting/reward_tables/open.json", "{\"options\": [{\"type\": \"item\", \"item\": \"minecraft:apple\"}]}",
                "config/embersquesting/reward_tables/secret.json", "{\"options\": [{\"type\": \"item\", \"item\": \"minecraft:diamond\"}]}");
    }

    static Quest quest(String id) {
        return ClientQuests.book().quest(id);
    }

    static String hash(String ref) {
        // The first eight hex digits of the SHA-1 of the reference, the form the book uses for
        // withheld quests and chapters.
        return Hashing.sha1().hashString(ref, StandardCharsets.UTF_8).toString().substring(0, 8);
    }

    @Test
    void withheldQuestsAndHiddenChaptersAreNamedOnlyByAHash() {
        assertNull(quest("sp/ghost"));
        // Both of haunted's dependencies are withheld, so the book names the ghost quest and the
        // attic chapter only as hidden plus a hash.
        assertEquals(List.of("hidden/" + hash("sp/ghost"), "hidden/" + hash("chapter:attic")), quest("sp/haunted").deps().all());
        // The secret table is left out because only the withheld ghost quest rolls on it.
        assertEquals(List.of("open"), List.copyOf(ClientQuests.book().tables().keySet()), "only the tables shown quests roll on");
        run("/eq complete sp/ghost");
        // Completing ghost changes its prefix to done, but its id stays hashed.
        assertEquals(List.of("done/" + hash("sp/ghost"), "hidden/" + hash("chapter:attic")), quest("sp/haunted").deps().all());
        assertNull(quest("sp/ghost"), "always hidden, even once done");
    }

    @Test
    void unknownQuestsShowOnlyTheirPlaceholderUntilTheyOpen() {
        Quest vault = quest("sp/vault");
        // Until the door is done, vault's real title, description and tasks are all sent empty.
        assertEquals(List.of("", List.of(), List.of()), List.of(vault.title(), vault.description(), vault.tasks()));
        game.mc.setScreen(null);
        run("/eq");
        QuestScreen.selectChapter("sp");
        // The map node shows the placeholder's title, followed by the Locked line.
        assertEquals(List.of("Mystery", "Locked"), tooltip(node("Mystery")).subList(0, 2));
        game.mc.setScreen(null);
        run("/eq complete sp/door");
        // Completing the door dependency opens the vault, so its real title and its one task
        // arrive.
        assertEquals("Vault", quest("sp/vault").title());
        assertEquals(1, quest("sp/vault").tasks().size());
    }

    @Test
    void textStaysHiddenUntilTheQuestIsDone() {
        assertEquals(List.of("Letter", 0), List.of(quest("sp/letter").title(), quest("sp/letter").description().size()));
        // Only "Day one" is kept; the reveal divider and the text after it are dropped until the
        // quest is done.
        assertEquals(1, quest("sp/diary").description().size(), "the part after the reveal divider is cut");
        run("/eq complete sp/letter");
        run("/eq complete sp/diary");
        assertEquals(1, quest("sp/letter").description().size());
        // Once the diary is done, all three entries arrive: the two days and the divider between
        // them.
        assertEquals(3, quest("sp/diary").description().size());
    }

    @Test
    void revealRulesKeepQuestsOutUntilTheyAreMet() {
        assertNull(quest("sp/steps"));
        assertNull(quest("sp/done"));
        assertNull(quest("sp/echo"));
        // Shadow waits for its dependencies to be visible, and ghost is always hidden.
        assertNull(quest("sp/shadow"), "its dependency can never be seen");
        run("/eq stage add first");
        // Adding the first stage completes one of steps' two stage tasks, which meets its one-task
        // threshold.
        assertNotNull(quest("sp/steps"));
        run("/eq complete sp/done");
        assertNotNull(quest("sp/done"));
        run("/eq complete sp/key");
        // Echo appears once the key quest it names is complete.
        assertNotNull(quest("sp/echo"));
    }
}
