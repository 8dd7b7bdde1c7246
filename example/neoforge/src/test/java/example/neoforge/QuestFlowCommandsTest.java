/*
 * Runs /eq accept, /eq abandon and /eq fail against quests that must be accepted by hand. It
 * checks each reply and the dump line that follows. A quest starts IN_PROGRESS [0] once accepted
 * and goes back to AVAILABLE [0] when abandoned or failed. Failing needs a quest in progress and a
 * trigger that the quest declares. The trigger argument may come with or without a player name,
 * and completion suggests the quest's triggers.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.brigadier.suggestion.Suggestion;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /eq accept, /eq abandon and /eq fail. */
class QuestFlowCommandsTest extends GameTest {
    /**
     * The folder of the flow chapter, prefixed to each file below.
     */
    static final String DIR = "config/embersquesting/chapters/flow/";

    @BeforeAll
    static void up() throws Exception {
        // risky fails on death or on damage of at least 4; rite fails on death or on the kubejs
        // trigger eq_boom.
        start(EXAMPLE, DIR + "chapter.json", "{\"title\": \"Flow\"}",
                DIR + "manual.json", "{\"title\": \"Manual\", \"accept\": true, \"tasks\": [{\"type\": \"checkmark\"}]}",
                DIR + "risky.json", "{\"title\": \"Risky\", \"accept\": true, \"tasks\": [{\"type\": \"checkmark\"}],"
                        + " \"fail\": {\"on\": [{\"type\": \"death\"}, {\"type\": \"damage\", \"min\": 4}]}}",
                DIR + "rite.json", "{\"title\": \"Rite\", \"accept\": true, \"tasks\": [{\"type\": \"checkmark\"}],"
                        + " \"fail\": {\"on\": [{\"type\": \"death\"}, {\"type\": \"kubejs\", \"id\": \"eq_boom\"}]}}");
    }

    @Test
    void acceptStartsAManualQuestAndAbandonGivesItUp() {
        // A quest without accept: true is refused here.
        assertEquals(List.of("Could not accept quest basics/first_steps"), run("/eq accept basics/first_steps"));
        assertEquals(List.of("Accepted quest flow/manual for Player"), run("/eq accept flow/manual Player"));
        assertEquals(List.of("flow/manual IN_PROGRESS [0]"), flow(run("/eq dump"), "flow/manual"));
        // Accepting a quest already in progress is refused.
        assertEquals(List.of("Could not accept quest flow/manual"), run("/eq accept flow/manual"));
        assertEquals(List.of("Abandoned quest flow/manual"), run("/eq abandon flow/manual"));
        assertEquals(List.of("flow/manual AVAILABLE [0]"), flow(run("/eq dump"), "flow/manual"));
        // Once it is back to AVAILABLE, there is nothing to abandon.
        assertEquals(List.of("Could not abandon quest flow/manual"), run("/eq abandon flow/manual Player"));
    }

    @Test
    void failFiresANamedTriggerOfAQuestInProgress() {
        // A quest that is not in progress cannot fail, even by a trigger it declares.
        assertEquals(List.of("Could not fail quest flow/risky (damage)"), run("/eq fail flow/risky Player damage"));
        run("/eq accept flow/risky");
        // timer is not one of risky's triggers, so it is refused.
        assertEquals(List.of("Could not fail quest flow/risky (timer)"), run("/eq fail flow/risky Player timer"));
        assertEquals(List.of("Failed quest flow/risky for Player (damage)"), run("/eq fail flow/risky Player damage"));
        assertEquals(List.of("flow/risky AVAILABLE [0]"), flow(run("/eq dump"), "flow/risky"));
    }

    @Test
    void failSuggestsTheQuestsTriggersAndTakesAOneWordTriggerWithOrWithoutAPlayer() {
        // Each pass re-accepts because failing returns the quest to AVAILABLE; the expected
        // trigger is the last word, e.g. "flow/rite Player eq_boom" gives eq_boom.
        for (String command : List.of("flow/rite death", "flow/rite eq_boom", "flow/rite Player death", "flow/rite Player eq_boom")) {
            run("/eq accept flow/rite");
            assertEquals(List.of("Failed quest flow/rite for Player (" + command.substring(command.lastIndexOf(' ') + 1) + ")"),
                    run("/eq fail " + command), command);
        }
        // The trailing space puts the cursor at the argument after the quest id.
        var parse = game.server.getCommands().getDispatcher().parse("eq fail flow/rite ", game.player.createCommandSourceStack());
        // Exactly the quest's two triggers are suggested, in the order they are declared.
        assertEquals(List.of("death", "eq_boom"), game.server.getCommands().getDispatcher().getCompletionSuggestions(parse)
                .join().getList().stream().map(Suggestion::getText).toList());
    }

    private static List<String> flow(List<String> dump, String quest) {
        // Matching quest plus a space keeps longer ids that start the same way out.
        return dump.stream().filter(line -> line.startsWith(quest + " ")).toList();
    }
}
