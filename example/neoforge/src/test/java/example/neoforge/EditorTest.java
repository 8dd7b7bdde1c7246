/*
 * Runs the in-game quest editor end to end against a started game: it writes extra chapters, a
 * second book and a datapack chapter, then opens the book in edit mode before each test. Edits are
 * made either through the book's own controls or by sending edit ops the way the forms do. Each
 * test then checks the files written under the config folder, the change log and the client's copy
 * of the book. The static helpers openEditor, exists, read and CHAPTERS are also used by the other
 * editor test classes to reach the same folder and start state. Each helper that sends something
 * waits one tick so the server's answer can come back before anything is asserted.
 */
package example.neoforge;

import static example.neoforge.Ui.click;
import static example.neoforge.Ui.dialog;
import static example.neoforge.Ui.doubleClick;
import static example.neoforge.Ui.find;
import static example.neoforge.Ui.root;
import static example.neoforge.Ui.texts;
import static example.neoforge.Ui.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.editor.ClientEditor;
import dev.pellatec.embersquesting.client.editor.ClientTemplates;
import dev.pellatec.embersquesting.edit.EditOp;
import dev.pellatec.embersquesting.edit.Templates;
import dev.pellatec.embersquesting.net.C2SEditPayload;
import dev.pellatec.embersquesting.net.C2SEditorModePayload;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionLevel;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The in-game editor: edit mode from the book's edit button, edits sent as the editor sends them, written to the config. */
class EditorTest extends GameTest {
    /**
     * Paths given to exists and read are relative to CONFIG, so "chapters/basics/x.json" resolves
     * to config/embersquesting/chapters/basics/x.json in the game folder.
     */
    static final String CONFIG = "config/embersquesting/", CHAPTERS = CONFIG + "chapters/";

    @BeforeAll
    static void up() throws Exception {
        // Files are given as path and content pairs. The hidden Secret quest shows that edit mode
        // unmasks quests, the Side book gives a wrong owner for a chapter, and kitset becomes a
        // chapter template. The datapack chapter supplies packed/given, which the edits must treat
        // as read-only.
        start(EXAMPLE,
                CONFIG + "chapters/basics/secret.json", "{\"title\": \"Secret\", \"visibility\": \"hidden\", \"deps\": {\"all\": [\"basics/first_steps\"]}}",
                CONFIG + "books/side/book.json", "{\"title\": \"Side\"}",
                CONFIG + "chapters/kitset/chapter.json", "{\"title\": \"Kit Set\"}",
                CONFIG + "chapters/kitset/tool.json", "{\"title\": \"Tool\"}",
                "world/datapacks/eqdp/pack.mcmeta", "{\"pack\": {\"pack_format\": 88, \"description\": \"\"}}",
                "world/datapacks/eqdp/data/eqdp/embersquesting/chapters/packed/chapter.json", "{\"title\": \"Packed\"}",
                "world/datapacks/eqdp/data/eqdp/embersquesting/chapters/packed/given.json", "{\"title\": \"Given\"}");
    }

    /** Each test works on the open book in edit mode. */
    @BeforeEach
    void editing() {
        openEditor();
    }

    /** Opens the book in edit mode, where each editor test starts. */
    static void openEditor() {
        // Closing any open screen first makes /eq open the book fresh. The edit button toggles, so
        // it is clicked only when edit mode is off; otherwise a test that left edit mode on would
        // switch it off.
        game.mc.setScreen(null);
        run("/eq");
        if (!ClientEditor.active()) click(find("#eq_edit"));
        // One tick lets the mode change reach the server and the unmasked book come back.
        ticks(1);
    }

    /** Edit ops from their JSON in the edit payload. */
    private static List<EditOp> ops(String json) {
        // getOrThrow fails the test at once on JSON the codec cannot read, instead of sending an
        // empty or partial list.
        return EditOp.CODEC.listOf().parse(JsonOps.INSTANCE, JsonParser.parseString(json)).getOrThrow();
    }

    /** Sends the ops the way the editor's forms send them; the server's answer. */
    private static String send(String ops) {
        return send(ops(ops));
    }

    private static String send(List<EditOp> ops) {
        // The test requires send to report true before waiting a tick. lastMessage then holds the
        // server's reply text, which the callers compare against.
        assertTrue(ClientEditor.send(ops));
        ticks(1);
        return ClientEditor.lastMessage();
    }

    /** Whether the file is in the game's config folder, and its text. */
    static boolean exists(String path) {
        // This also works for folders, which is how a deleted chapter's whole directory is
        // checked.
        return Files.exists(folder.resolve(CONFIG + path));
    }

    static String read(String path) throws Exception {
        return Files.readString(folder.resolve(CONFIG + path));
    }

    @Test
    void editButtonTogglesEditorMode() {
        // In edit mode the book comes unmasked, with the templates.
        assertTrue(root().hasClass("eq_editing"));
        assertTrue(ClientQuests.book().quests().containsKey("basics/secret"));
        assertFalse(ClientTemplates.quests().isEmpty());
        // Pressing the button a second time leaves edit mode: the hidden quest is masked again and
        // the templates are dropped from the client.
        click(find("#eq_edit"));
        ticks(1);
        assertFalse(ClientEditor.active());
        assertFalse(root().hasClass("eq_editing"));
        assertFalse(ClientQuests.book().quests().containsKey("basics/secret"));
        assertTrue(ClientTemplates.quests().isEmpty());
        // The server answers saves and edits only in edit mode.
        ClientEditor.saveTemplate("late", "basics/first_steps", false);
        ticks(1);
        assertEquals("The editor is off on this server", ClientEditor.lastMessage());
        assertEquals("The editor is off on this server",
                send("[{\"op\": \"put_quest\", \"quest\": {\"id\": \"basics/off\", \"chapter\": \"basics\", \"title\": \"Off\"}}]"));
        assertFalse(exists("chapters/basics/off.json"));
    }

    @Test
    void newQuestFromTheFormIsWrittenAndUndone() throws Exception {
        // Double-clicking the empty map opens a new quest form in the open chapter, which is
        // basics here. The title "Mine Stone" becomes the id basics/mine_stone.
        doubleClick(find("#eq_graph"));
        // The title field follows the icon and its data field in the form's head.
        click(find(".eq_head_bar").select("text-field").toList().get(1));
        type("Mine Stone");
        click(find("button", "Done"));
        ticks(1);
        assertTrue(read("chapters/basics/mine_stone.json").contains("\"title\": \"Mine Stone\""), read("chapters/basics/mine_stone.json"));
        // Each log line names the player, Player here, followed by the op as the server describes
        // it.
        assertTrue(read("changes.log").contains(" Player put quest basics/mine_stone\n"), read("changes.log"));
        assertTrue(ClientQuests.book().quests().containsKey("basics/mine_stone"));
        click(find("#eq_undo"));
        ticks(1);
        assertFalse(exists("chapters/basics/mine_stone.json"));
        assertFalse(ClientQuests.book().quests().containsKey("basics/mine_stone"));
    }

    @Test
    void editOpsWriteAndDeleteTheirFiles() throws Exception {
        // The server's answer lists every op it applied, in the order sent and separated by
        // commas.
        assertEquals("put chapter forge, put quest forge/anvil, put quest forge/hammer, put book extra, put table loot",
                send("[{\"op\": \"put_chapter\", \"chapter\": {\"id\": \"forge\", \"title\": \"Forge\"}}, "
                        + "{\"op\": \"put_quest\", \"quest\": {\"id\": \"forge/anvil\", \"chapter\": \"forge\", \"title\": \"Anvil\"}}, "
                        + "{\"op\": \"put_quest\", \"quest\": {\"id\": \"forge/hammer\", \"chapter\": \"forge\", \"title\": \"Hammer\", "
                        + "\"deps\": {\"all\": [\"forge/anvil\"]}}}, "
                        + "{\"op\": \"put_book\", \"book\": {\"id\": \"extra\", \"title\": \"Extra\"}}, "
                        + "{\"op\": \"put_table\", \"table\": {\"id\": \"loot\", \"options\": [{\"type\": \"xp\", \"points\": 5}]}}]"));
        // A route belongs to the dependent quest, so it lands in hammer's file under "routes".
        assertEquals("set route forge/anvil -> forge/hammer", send("[{\"op\": \"set_route\", \"quest\": \"forge/hammer\", "
                + "\"dep\": \"forge/anvil\", \"route\": {\"points\": [{\"x\": 1, \"y\": 1}]}}]"));
        assertTrue(read("chapters/forge/chapter.json").contains("\"title\": \"Forge\""));
        assertTrue(read("chapters/forge/hammer.json").contains("\"routes\""));
        assertTrue(read("books/extra/book.json").contains("\"title\": \"Extra\""));
        assertTrue(read("reward_tables/loot.json").contains("\"points\": 5"));
        assertTrue(ClientQuests.book().quests().containsKey("forge/anvil"));

        // The quest is deleted before its chapter; once the chapter is deleted, its folder is gone
        // from disk and from the client's book.
        assertEquals("delete table loot, delete quest forge/hammer, delete chapter forge", send("[{\"op\": \"delete_table\", \"id\": \"loot\"}, "
                + "{\"op\": \"delete_quest\", \"id\": \"forge/hammer\"}, {\"op\": \"delete_chapter\", \"id\": \"forge\"}]"));
        assertFalse(exists("reward_tables/loot.json"));
        assertFalse(exists("chapters/forge"));
        assertFalse(ClientQuests.book().chapters().containsKey("forge"));
        assertTrue(read("changes.log").contains(" Player delete chapter forge\n"), read("changes.log"));
    }

    @Test
    void refusedEditsSayWhy() throws Exception {
        // The log is captured first so that the last checks prove no refused edit appended
        // anything. An empty string stands for a log that does not exist yet.
        String log = exists("changes.log") ? read("changes.log") : "";
        // The slots are filled in this order: id, chapter, title, then extra fields spliced into
        // the quest object.
        String quest = "[{\"op\": \"put_quest\", \"quest\": {\"id\": \"%s\", \"chapter\": \"%s\", \"title\": \"%s\"%s}}]";
        assertEquals("Not a valid id: basics/Bad", send(quest.formatted("basics/Bad", "basics", "Bad", "")));
        assertEquals("Unknown chapter: nowhere", send(quest.formatted("nowhere/q", "nowhere", "Q", "")));
        assertEquals("packed/given is read-only", send(quest.formatted("packed/given", "packed", "Taken", "")));
        // Resending packed/given with its current title changes nothing, so it is answered as such
        // rather than being refused as read-only.
        assertEquals("Nothing changed", send(quest.formatted("packed/given", "packed", "Given", "")));
        // The dependency names an id that is missing from the book's copy, so the server asks for
        // a reopen instead of writing the quest.
        assertEquals("Your copy is out of date; reopen the book",
                send(quest.formatted("basics/late", "basics", "Late", ", \"deps\": {\"all\": [\"hidden/0badc0de\"]}")));
        assertEquals("Unknown book: nobook", send("[{\"op\": \"put_chapter\", \"chapter\": {\"id\": \"stray\", \"title\": \"Stray\", \"book\": \"nobook\"}}]"));
        assertEquals("basics belongs to book main",
                send("[{\"op\": \"put_chapter\", \"chapter\": {\"id\": \"basics\", \"title\": \"Basics\", \"book\": \"side\"}}]"));
        assertEquals("Unknown reward table: nope", send("[{\"op\": \"delete_table\", \"id\": \"nope\"}]"));
        String route = "[{\"op\": \"set_route\", \"quest\": \"basics/secret\", \"dep\": \"%s\", \"route\": {\"points\": [%s]}}]";
        assertEquals("basics/secret is not a dependency of basics/secret", send(route.formatted("basics/secret", "")));
        // 10001 is past the allowed distance for a line point. In the next check, 65 copies of a
        // point exceed the 64-point cap by one.
        assertEquals("A line point is too far away", send(route.formatted("basics/first_steps", "{\"x\": 10001, \"y\": 0}")));
        assertEquals("A line may have at most 64 points",
                send(route.formatted("basics/first_steps", String.join(", ", java.util.Collections.nCopies(65, "{\"x\": 0, \"y\": 0}")))));
        // The book shows the refusal; nothing was written.
        assertEquals(List.of("Edit failed", "A line may have at most 64 points", "gui.ok"), texts(dialog()));
        assertEquals(log, exists("changes.log") ? read("changes.log") : "");
        assertFalse(exists("chapters/basics/late.json"));

        // Other players' clients send edits too: one that is no operator may not edit; an operator of level 2 may not
        // add a command that runs at level 3, only one that runs at its own level.
        deliver(player("Other", PermissionLevel.ALL), quest.formatted("basics/intruder", "basics", "Intruder", ""));
        assertFalse(exists("chapters/basics/intruder.json"));
        var gamemaster = player("Gamemaster", PermissionLevel.GAMEMASTERS);
        // The gamemaster turns editor mode on first, because edits are answered only in edit mode.
        NetworkRegistry.TO_SERVER.send(new C2SEditorModePayload(true), gamemaster, gamemaster.registryAccess());
        String command = ", \"rewards\": [{\"type\": \"command\", \"command\": \"say hi\", \"permission\": %d}]";
        // The same quest is refused with a command at permission 3, then accepted at 2, the
        // sender's own level.
        deliver(gamemaster, quest.formatted("basics/herald", "basics", "Herald", command.formatted(3)));
        assertFalse(exists("chapters/basics/herald.json"));
        deliver(gamemaster, quest.formatted("basics/herald", "basics", "Herald", command.formatted(2)));
        assertTrue(exists("chapters/basics/herald.json"));
    }

    /** An edit payload from another player's client, as the server receives it. */
    private static void deliver(ServerPlayer sender, String ops) {
        // This goes straight into the server's handling as that player, skipping ClientEditor. No
        // tick is waited before the callers check the files.
        NetworkRegistry.TO_SERVER.send(new C2SEditPayload(ops(ops)), sender, sender.registryAccess());
    }

    @Test
    void templatesAreSavedAndStamped() throws Exception {
        // An invalid template name is refused with a message, and nothing is saved under it.
        ClientEditor.saveTemplate("Bad Name", "basics/first_steps", false);
        ticks(1);
        assertEquals("Not a valid template: Bad Name", ClientEditor.lastMessage());
        ClientEditor.saveTemplate("brick", "basics/first_steps", false);
        // The last argument chooses what is saved: true saves the kitset chapter under
        // templates/chapters, false saves a single quest under templates/quests.
        ClientEditor.saveTemplate("kit", "kitset", true);
        ticks(1);
        assertTrue(read("templates/quests/brick.json").contains("\"title\": \"First Steps\""));
        assertTrue(exists("templates/chapters/kit/chapter.json"));
        // The server sends the templates back; stamping one puts a copy into the book.
        var brick = ClientTemplates.quests().stream().filter(q -> Templates.name(q).equals("brick")).findFirst().orElseThrow();
        // The brick template is stamped into basics at cell 4, 0. The new quest takes its id from
        // the template name and keeps the source quest's title.
        assertEquals("put quest basics/brick", send(ClientTemplates.useQuest(ClientQuests.book(), brick, "basics", 4, 0)));
        assertTrue(read("chapters/basics/brick.json").contains("\"title\": \"First Steps\""));
        // The kit chapter is copied into a new chapter "copy", titled Copy and placed in book
        // main. Its quest tool gets the id copy/tool.
        assertEquals("put chapter copy, put quest copy/tool",
                send(ClientTemplates.useChapter(ClientQuests.book(), "kit", ClientTemplates.chapters(), "copy", "Copy", "main")));
        assertTrue(read("chapters/copy/tool.json").contains("\"title\": \"Tool\""));
    }
}
