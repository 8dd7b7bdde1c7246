/*
 * Checks where quest data may come from beyond the config's main book. Reward tables are placed in
 * a config book folder, at a data pack's root and in a data pack's book folder, and one quest
 * rolls all three. A data pack's book.json stands in as the main book once the config's is deleted
 * and reloaded. The editor-mode payload makes the templates shipped in the jar reach the client.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.editor.ClientTemplates;
import dev.pellatec.embersquesting.edit.Templates;
import dev.pellatec.embersquesting.net.C2SEditorModePayload;
import dev.pellatec.embersquesting.platform.NetworkHelper;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The quest files QuestLoadingTest has not: reward tables kept with a book or in a data pack, a data pack's main book.json, and the templates in the mod's jar. */
class PackFilesTest extends GameTest {
    /**
     * The world data pack's root under the eq namespace; paths below it resolve as pack content.
     */
    static final String PACK = "world/datapacks/eqpack/data/eq/embersquesting/";

    /**
     * A table with a single item option, so rolling it in "all" mode gives exactly one of that
     * item.
     */
    static String table(String item) {
        return "{\"options\": [{\"type\": \"item\", \"item\": \"" + item + "\"}]}";
    }

    @BeforeAll
    static void up() throws Exception {
        // The tables sit in three different places, yet the loot quest names each only by its bare
        // file name.
        start(EXAMPLE, "config/embersquesting/books/side/book.json", "{\"title\": \"Side\"}",
                "config/embersquesting/books/side/reward_tables/fruit.json", table("minecraft:apple"),
                PACK + "reward_tables/paper.json", table("minecraft:paper"),
                PACK + "books/side/reward_tables/sticks.json", table("minecraft:stick"),
                PACK + "book.json", "{\"title\": \"Pack Book\"}",
                "config/embersquesting/chapters/pk/chapter.json", "{\"title\": \"Packs\"}",
                "config/embersquesting/chapters/pk/loot.json", "{\"title\": \"Loot\", \"tasks\": [{\"type\": \"checkmark\"}], \"rewards\": ["
                        + "{\"type\": \"table\", \"table\": \"fruit\", \"mode\": \"all\"}, {\"type\": \"table\", \"table\": \"paper\", \"mode\": \"all\"}, "
                        + "{\"type\": \"table\", \"table\": \"sticks\", \"mode\": \"all\"}]}");
    }

    @Test
    void tablesFromABookFolderAndADataPackAreRolled() {
        run("/eq complete pk/loot");
        // One of each item shows that every table was found and rolled.
        assertEquals(List.of("Claimed the rewards of quest pk/loot", "Inventory: 1 minecraft:apple, 1 minecraft:paper, 1 minecraft:stick"),
                run("/eq claim pk/loot"));
    }

    @Test
    void aDataPacksMainBookIsUsedWhenTheConfigHasNone() throws Exception {
        assertEquals("Starter Book", ClientQuests.book().books().get("main").title());
        // Removing the config's main book makes the next reload fall back to the pack's book.json.
        Files.delete(folder.resolve("config/embersquesting/book.json"));
        run("/eq reload");
        assertEquals("Pack Book", ClientQuests.book().books().get("main").title());
    }

    @Test
    void theTemplatesInTheModsJarReachAnEditor() {
        // Entering editor mode is what makes the server send templates to the client.
        NetworkHelper.getInstance().sendToServer(new C2SEditorModePayload(true));
        // The jar ships exactly one quest template and one chapter template set, named here.
        assertEquals(List.of("checklist"), ClientTemplates.quests().stream().map(Templates::name).toList());
        assertEquals(List.of("starter"), List.copyOf(ClientTemplates.chapters().chapters().keySet()));
        // Turns editor mode back off so later tests don't run in it.
        NetworkHelper.getInstance().sendToServer(new C2SEditorModePayload(false));
    }
}
