package example.neoforge;

import static example.neoforge.Ui.click;
import static example.neoforge.Ui.find;
import static example.neoforge.Ui.node;
import static example.neoforge.Ui.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.Lighting;

import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.client.ui.QuestViewScreen;
import dev.pellatec.embersquesting.client.ui.QuestWindow;
import dev.pellatec.embersquesting.client.ui.SpinRenderer;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Ways the book is shown: quests on their own page, the pop-out window, the frozen level behind it. */
class ClientScreensTest extends GameTest {
    private static final String PAGES = "config/embersquesting/chapters/pages/";

    @BeforeAll
    static void up() throws Exception {
        // The style sets quest_view to screen, and the chapter takes that style, so its quests
        // open on a screen of their own.
        start(EXAMPLE, "config/embersquesting/pack/assets/eqtest/quest_styles/page.json", "{\"quest_view\": \"screen\"}",
                PAGES + "chapter.json", "{\"title\": \"Pages\", \"style\": \"eqtest:page\"}",
                PAGES + "gem.json", "{\"title\": \"Gem\", \"icon\": \"minecraft:emerald\", \"tasks\": [{\"type\": \"checkmark\"}]}");
    }

    /** The frame the spinning icon queued for the picture-in-picture renderer, as the screen drew it in the last frame. */
    static SpinRenderer.State spin() {
        // The cast holds only while the spinning icon is the first picture queued in the frame;
        // any picture queued before it breaks this read.
        return (SpinRenderer.State) game.mc.gameRenderer.gui.pictures.getFirst();
    }

    @Test
    void pageStyledQuestsOpenOnTheirOwnScreenWithASpinningIcon() {
        game.mc.setScreen(null);
        QuestScreen.open("main", "pages");
        click(node("Gem"));
        assertInstanceOf(QuestViewScreen.class, game.mc.gui.screen());
        assertEquals(List.of("Gem"), texts(find("#eq_view_title")));
        // One tick draws a frame, so the spin state exists before the first read.
        ticks(1);
        SpinRenderer.State first = spin();
        ticks(5);
        SpinRenderer.State later = spin();
        // Only growth across five ticks is asserted, not a rate, so a change of spin speed keeps
        // this passing.
        assertTrue(later.angle() > first.angle(), first.angle() + " then " + later.angle());
        // The game's GUI renderer draws it with the renderer registered for its state, lit as the flat item it is.
        @SuppressWarnings("unchecked")
        var renderer = (PictureInPictureRenderer<SpinRenderer.State>) game.mc.gameRenderer.pictureInPictureRenderers.get(later.getClass());
        assertInstanceOf(SpinRenderer.class, renderer);
        // prepare is called by hand so the lighting it leaves current can be read back straight
        // after.
        renderer.prepare(later, 2);
        assertEquals(Lighting.Entry.ITEMS_FLAT, game.mc.gameRenderer.lighting().current());
        // Back returns to the book.
        click(find("#eq_view_back"));
        assertInstanceOf(QuestScreen.class, game.mc.gui.screen());
        game.mc.setScreen(null);
    }

    @Test
    void popOutFallsBackToTheGameWindowWhenNoOsWindowCanOpen() throws Exception {
        game.mc.setScreen(null);
        run("/eq");
        click(find("#eq_popout"));
        ticks(1);
        // The setting is saved as on even though no OS window opened; the book stays in the game
        // window.
        assertTrue(Files.readString(folder.resolve("config/embersquesting/client.json")).contains("\"window\":true"));
        assertInstanceOf(QuestScreen.class, game.mc.gui.screen());
        assertNull(QuestWindow.screen());
        // Said once, not on every opening.
        game.mc.setScreen(null);
        run("/eq");
        assertInstanceOf(QuestScreen.class, game.mc.gui.screen());
        // Exactly one toast after two openings of the book, so the fallback notice is shown only
        // once.
        assertEquals(List.of("Quests: Fullscreen"), game.mc.gui.toastManager().toasts.stream()
                .map(t -> t.title.getString() + ": " + t.message.getString()).toList());
        click(find("#eq_popout"));
        ticks(1);
        // The second click saves the setting as off again, so later tests do not start in window
        // mode.
        assertTrue(Files.readString(folder.resolve("config/embersquesting/client.json")).contains("\"window\":false"));
        game.mc.setScreen(null);
    }

    @Test
    void backdropFreezesTheLevelBehindTheBookUntilItChangesOrTheSettingIsOff() {
        game.mc.setScreen(null);
        // With no screen open, the level is drawn on every frame.
        assertEquals(List.of(true, true), frames(2));
        // Of the frames under the book, the first draws the level and is copied, the rest replay the copy.
        int drawn = game.mc.gameRenderer.levelFrames;
        run("/eq");
        // Opening the book draws the level exactly once, on its first frame.
        assertEquals(1, game.mc.gameRenderer.levelFrames - drawn);
        QuestScreen.open("main", "pages");
        // Moving to another page counts as a change: one fresh draw, then replays.
        assertEquals(List.of(true, false), frames(2));
        click(find("#eq_settings"));
        click(find(".eq_setting", "Freeze backdrop").select("toggle").findFirst().orElseThrow());
        click(find("button", "Done"));
        assertInstanceOf(QuestScreen.class, game.mc.gui.screen());
        // With the setting off, every frame under the book draws the level again.
        assertEquals(List.of(true, true), frames(2));
        game.mc.setScreen(null);
    }

    /** Whether the game drew the level on each of the next frames, one after each tick. */
    static List<Boolean> frames(int n) {
        List<Boolean> drawn = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Read before each tick, so each entry counts only that tick's frame.
            int before = game.mc.gameRenderer.levelFrames;
            ticks(1);
            drawn.add(game.mc.gameRenderer.levelFrames > before);
        }
        return drawn;
    }
}
