package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.pellatec.embersquesting.client.ClientQuests;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The quest files QuestLoadingTest has not: reward tables kept with a book or in a data pack, and a data pack's main book.json. */
class PackFilesTest extends GameTest {
    static final String PACK = "world/datapacks/eqpack/data/eq/embersquesting/";

    static String table(String item) {
        return "{\"options\": [{\"type\": \"item\", \"item\": \"" + item + "\"}]}";
    }

    @BeforeAll
    static void up() throws Exception {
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
        assertEquals(List.of("Claimed the rewards of quest pk/loot", "Inventory: 1 minecraft:apple, 1 minecraft:paper, 1 minecraft:stick"),
                run("/eq claim pk/loot"));
    }

    @Test
    void aDataPacksMainBookIsUsedWhenTheConfigHasNone() throws Exception {
        assertEquals("Starter Book", ClientQuests.book().books().get("main").title());
        Files.delete(folder.resolve("config/embersquesting/book.json"));
        run("/eq reload");
        assertEquals("Pack Book", ClientQuests.book().books().get("main").title());
    }
}
