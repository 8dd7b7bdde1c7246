/*
 * Sets up a book with an emergency pack, a hidden chapter and a shop quest whose two run_command
 * buttons allow one use and two uses, then clicks both, takes the pack, shows and hides chapters
 * and claims a water reward, all in one game. That game is stopped and a fresh one is started on
 * the same folder. The test checks command output from the second run and the raw compressed NBT
 * it saves under data.owners.<player UUID>. The keys that click returns must match the save's own
 * slot names.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.Emergency;
import dev.pellatec.embersquesting.client.ui.ClickActions;
import dev.pellatec.embersquesting.quest.content.HasActions;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What an owner keeps besides quest progress, read back after the game restarts: used clicks, chapter overrides, the bank, stages, emergency packs. */
class OwnerDataSaveTest extends GameTest {
    @BeforeAll
    static void up() throws Exception {
        start(EXAMPLE, "config/embersquesting/book.json", "{\"title\": \"Starter Book\", "
                        + "\"emergency\": {\"items\": [{\"item\": \"minecraft:apple\"}], \"cooldown\": 600}}",
                "config/embersquesting/chapters/keep/chapter.json", "{\"title\": \"Keep\"}",
                "config/embersquesting/chapters/keep/shop.json", """
                        {"title": "Shop", "tasks": [{"type": "checkmark"}],
                         "rewards": [{"type": "fluid", "fluid": "minecraft:water", "amount": 1500}],
                         "description": [{"type": "button", "buttons": [
                           {"label": "Once", "click": {"action": "run_command", "value": "/eq stage add once", "once": true}},
                           {"label": "Twice", "click": {"action": "run_command", "value": "/eq stage add twice", "uses": 2}}]}]}""",
                "config/embersquesting/chapters/secret/chapter.json", "{\"title\": \"Secret\", \"visibility\": \"hidden\"}",
                "config/embersquesting/chapters/secret/note.json", "{\"title\": \"Note\"}");
    }

    /** Clicks the n-th button as the client does; returns the slot its use is kept under. */
    static String click(int n) throws InterruptedException {
        // The server takes one click per player each half second.
        Thread.sleep(600);
        var quest = ClientQuests.book().quest("keep/shop");
        // The first description entry's right side is the button block, cast to HasActions; index
        // 0 is the once-only button and index 1 the two-use one.
        var action = ((HasActions) quest.description().getFirst().right().orElseThrow()).actions().get(n);
        // Runs the action the way a client click does, so it goes through the server's handling of
        // clicks.
        ClickActions.run(quest.id(), quest.chapter(), action);
        // One tick lets the server act on the click before the next step.
        ticks(1);
        // Builds the slot as quest id, then '#', then action key; the save's used_actions list and
        // action_uses compound are checked against this exact string.
        return quest.id() + "#" + action.key();
    }

    @Test
    void usedClicksChapterOverridesAndTheBankOutliveARestart() throws Exception {
        // The clicks run in order, and each sleeps first, so the second one is not dropped by the
        // per-player limit.
        String once = click(0), twice = click(1);
        Emergency.claim("main");
        // Overrides go both ways: secret is hidden by its file but forced visible, and basics is
        // forced hidden.
        run("/eq chapter show secret");
        run("/eq chapter hide basics");
        // Completing and then claiming pays the 1500 mB water reward, which later appears in the
        // team bank.
        run("/eq complete keep/shop");
        run("/eq claim keep/shop");
        // The UUID is taken before the stop because the saved owners compound is keyed by this
        // string.
        String player = game.player.getUUID().toString();
        game.stop();
        game = null;

        // The next start reads it all back; a stage added then makes it save again.
        Game next = Game.play(folder, "/eq bank", "/eq chapter list", "/eq stage add again");
        // The reward went to the team bank only, so the server bank reports empty.
        assertEquals(List.of("Team bank: 1,500 mB of block.minecraft.water", "Server bank: The bank is empty"), next.after(0));
        // "secret shown (hidden)" pairs the override with the chapter's own hidden setting.
        assertEquals(List.of("Chapters shown to Player:", "basics hidden", "keep shown", "secret shown (hidden)"), next.after(1));
        // The chained getCompoundOrEmpty calls yield empty compounds for a missing level instead
        // of throwing, so a missing key fails in the asserts below.
        var saved = NbtIo.readCompressed(next.folder().resolve(ProgressSaveTest.PROGRESS), NbtAccounter.unlimitedHeap())
                .getCompoundOrEmpty("data").getCompoundOrEmpty("owners").getCompoundOrEmpty(player);
        // Only the once-only button lands in used_actions; the two-use button is counted
        // elsewhere.
        assertEquals(List.of(StringTag.valueOf(once)), List.copyOf(saved.getListOrEmpty("used_actions")));
        // One of two uses spent gives a count of 1; an absent entry would read as the default 0.
        assertEquals(1, saved.getCompoundOrEmpty("action_uses").getCompoundOrEmpty(twice).getIntOr("count", 0));
        // Only the key's presence is checked, not the stored time.
        assertTrue(saved.getCompoundOrEmpty("emergency").contains("main"), "when the emergency pack was last taken");
        // Compared as a set since order is not asserted; "again" comes from the second run, so its
        // presence shows that the reloaded data was saved again.
        assertEquals(Set.of("once", "twice", "again"), saved.getListOrEmpty("stages").stream().map(tag -> tag.asString().orElseThrow())
                .collect(Collectors.toSet()));
    }
}
