/*
 * Checks quest rules in a chapter t built by TaskTest's start. It covers any, min and exclusive
 * dependencies, free and flexible progression, an optional quest inside a chapter used as a
 * dependency, notices on completion, and whether a locked quest can be dragged in the editor.
 * States are read as dump lines such as "any LOCKED", and quests are completed by command or by
 * submitting a task.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;

import dev.pellatec.embersquesting.client.ui.QuestNotifyScreen;
import dev.pellatec.embersquesting.client.ui.QuestScreen;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** How a quest opens and finishes: its dependency rules, progression modes, optional quests and notices; and a quest locked in place on the map. */
class QuestRulesTest extends TaskTest {
    /**
     * A single checkmark task, appended to each quest body below.
     */
    private static final String TICK = "\"tasks\": [{\"type\": \"checkmark\"}]";

    @BeforeAll
    static void up() throws Exception {
        // The first list holds whole files for chapter side, whose extra quest is optional. After
        // it come pairs of a quest name and the fields of its JSON body inside chapter t, so "any"
        // becomes the quest t/any.
        start(List.of("config/embersquesting/chapters/side/chapter.json", "{\"title\": \"Side\"}",
                        "config/embersquesting/chapters/side/main.json", "{\"title\": \"Main\", " + TICK + "}",
                        "config/embersquesting/chapters/side/extra.json", "{\"title\": \"Extra\", \"optional\": true, " + TICK + "}"),
                "a", TICK, "b", TICK, "c", TICK, "x", TICK, "gate", TICK,
                "any", "\"deps\": {\"any\": [\"t/a\", \"t/b\"]}, " + TICK,
                "min", "\"deps\": {\"min\": {\"count\": 2, \"of\": [\"t/a\", \"t/b\", \"t/c\"]}}, " + TICK,
                "excl", "\"deps\": {\"exclusive\": [\"t/x\"]}, " + TICK,
                "free", "\"progression\": \"free\", \"deps\": {\"all\": [\"t/gate\"]}, " + TICK,
                "flex", "\"progression\": \"flexible\", \"deps\": {\"all\": [\"t/gate\"]}, " + TICK,
                "after", "\"deps\": {\"all\": [\"chapter:side\"]}, " + TICK,
                "popup", "\"notify\": {\"complete\": \"popup\"}, " + TICK,
                "quiet", "\"notify\": {\"complete\": \"none\"}, " + TICK,
                "pinned", "\"locked\": true, \"x\": 2, " + TICK,
                "loose", "\"x\": 4, " + TICK);
    }

    @Test
    void anyMinAndExclusiveDependencies() {
        // Before anything is completed, any needs one of a and b, min needs two of a, b and c, and
        // excl stays open as long as x is not done.
        assertEquals(List.of("any LOCKED", "min LOCKED", "excl AVAILABLE"), List.of(state("any"), state("min"), state("excl")));
        run("/eq complete t/a");
        assertEquals(List.of("any AVAILABLE", "min LOCKED"), List.of(state("any"), state("min")));
        // With a and c done, min has two of its three.
        run("/eq complete t/c");
        assertEquals("min AVAILABLE", state("min"));
        run("/eq complete t/x");
        assertEquals("excl LOCKED", state("excl"), "a done exclusive quest shuts it");
    }

    @Test
    void freeQuestsIgnoreTheirDependenciesAndFlexibleOnesWorkAheadOfThem() {
        // free is open even though t/gate is not done, and one submission completes it.
        assertEquals("free AVAILABLE", state("free"));
        submit("free", 0);
        assertEquals("free COMPLETED [1]", state("free"));
        // flex records its task while it is still locked. Completing t/gate then completes flex
        // without another submission.
        submit("flex", 0);
        assertEquals("flex LOCKED [1]", state("flex"), "the task is done, the quest waits for its dependency");
        run("/eq complete t/gate");
        assertEquals("flex COMPLETED [1]", state("flex"));
    }

    @Test
    void optionalQuestsDoNotHoldTheirChapterBack() {
        // after depends on the whole side chapter. Finishing main alone opens it, because extra is
        // optional.
        assertEquals("after LOCKED", state("after"));
        run("/eq complete side/main");
        assertEquals("after AVAILABLE", state("after"));
    }

    @Test
    void noticesComeAsAPopupCardOrNotAtAll() {
        game.mc.setScreen(null);
        // played is the sound manager's record of sounds. Only the entries added after this point
        // are compared.
        var played = game.mc.getSoundManager().played;
        int before = played.size();
        run("/eq complete t/quiet");
        assertEquals(List.of(), played.subList(before, played.size()), "no toast and no sound");
        run("/eq complete t/popup");
        // A popup notice opens QuestNotifyScreen, so the screen is cleared again afterwards.
        assertInstanceOf(QuestNotifyScreen.class, game.mc.gui.screen());
        game.mc.setScreen(null);
    }

    /** Whether pressing the mouse on the quest's map node starts dragging it, as the editor's map takes a press. */
    static boolean grabs(String title) {
        // Sends a left-button mouseDown aimed at the node through its ModularUI, then reads
        // whether the drag handler holds an object. stopDrag runs before returning so a grab does
        // not carry into the next call.
        UIElement node = Ui.node(title);
        UIEvent press = UIEvent.create("mouseDown");
        press.button = 0;
        press.target = node;
        node.getModularUI().dispatch(press);
        var drag = node.getModularUI().dragHandler;
        boolean grabbed = drag.draggingObject != null;
        drag.stopDrag();
        return grabbed;
    }

    @Test
    void aLockedQuestStaysPutInTheEditor() {
        // Opens the book on chapter t and turns edit mode on, with one tick passing before the
        // nodes are pressed.
        game.mc.setScreen(null);
        run("/eq");
        QuestScreen.selectChapter("t");
        Ui.click(Ui.find("#eq_edit"));
        ticks(1);
        // pinned has locked set and cannot be grabbed. loose has no lock and can be grabbed.
        assertEquals(List.of(false, true), List.of(grabs("pinned"), grabs("loose")));
        // Edit mode is turned off again and the screen is closed.
        Ui.click(Ui.find("#eq_edit"));
        ticks(1);
        game.mc.setScreen(null);
    }
}
