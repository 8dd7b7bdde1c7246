/*
 * Checks how quest files are gathered and loaded. The fixture puts books and chapters in the
 * config folder and in a world data pack, including a duplicate quest, an alias, typos, a
 * truncated chapter and a folder without chapter.json. Tests read the loaded book through
 * ClientQuests, quest states through /eq dump and problems through /eq validate. One test rewrites
 * a chapter file on disk and reloads, and it leaves the file valid again at the end.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.datafixers.util.Either;
import com.mojang.serialization.JsonOps;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.quest.Fail;
import dev.pellatec.embersquesting.quest.ProgressionMode;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.Retry;
import dev.pellatec.embersquesting.quest.conditions.StateCondition;
import dev.pellatec.embersquesting.quest.conditions.WeatherCondition;
import dev.pellatec.embersquesting.quest.content.DividerContent;

import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Where quest files come from (config, further books, data packs), what loading does with them (a second
 * book.json, defaults, aliases, broken and missing chapters) and how /eq reload and /eq validate report problems.
 */
class QuestLoadingTest extends GameTest {
    /**
     * Path prefixes for the config folder and for a data pack inside the world. Problems in files
     * under PACK are reported with a pack:eq:embersquesting/ prefix instead of the disk path, as
     * the validate assertions expect.
     */
    static final String CONFIG = "config/embersquesting/", PACK = "world/datapacks/eqpack/data/eq/embersquesting/";
    /**
     * A task list with a single checkmark task, spliced into quest JSON so each quest can be
     * completed by command.
     */
    static final String TICK = "\"tasks\": [{\"type\": \"checkmark\"}]";

    @BeforeAll
    static void up() throws Exception {
        // The arguments after EXAMPLE alternate a file path and its text. Notable entries are two
        // book.json files for the main book, a book-level auto claim that the gifts chapter
        // overrides, a chapter.json cut off after its first key, a loose folder with no
        // chapter.json, misspelled fields and ids under typos, and a pack copy of
        // basics/first_steps titled Shadow.
        start(EXAMPLE,
                CONFIG + "book.json", "{\"title\": \"Starter Book\", \"defaults\": {\"auto\": \"claim\"}, \"groups\": {\"main\": {\"title\": \"Main\"}}}",
                CONFIG + "books/main/book.json", "{\"title\": \"Merged Book\", \"groups\": {\"extra\": {\"title\": \"Extra\"}}}",
                CONFIG + "books/side/book.json", "{\"title\": \"Side Book\"}",
                CONFIG + "books/side/chapters/tales/chapter.json", "{\"title\": \"Tales\"}",
                CONFIG + "books/side/chapters/tales/story.json", "{\"title\": \"Story\", \"aliases\": [\"old_story\"], " + TICK + "}",
                CONFIG + "chapters/gifts/chapter.json", "{\"title\": \"Gifts\", \"defaults\": {\"auto\": \"manual\"}}",
                CONFIG + "chapters/gifts/kept.json", "{\"title\": \"Kept\", " + TICK
                        + ", \"rewards\": [{\"type\": \"item\", \"item\": \"minecraft:stick\"}]}",
                CONFIG + "chapters/fragile/chapter.json", "{\"title\": \"Fragile\"}",
                CONFIG + "chapters/fragile/piece.json", "{\"title\": \"Piece\", " + TICK + "}",
                CONFIG + "chapters/ruined/chapter.json", "{\"title\": ",
                CONFIG + "chapters/ruined/lost.json", "{\"title\": \"Lost\", " + TICK + "}",
                CONFIG + "chapters/loose/stray.json", "{\"title\": \"Stray\", " + TICK + "}",
                CONFIG + "chapters/typos/chapter.json", "{\"title\": \"Typos\", \"ordr\": 1}",
                CONFIG + "chapters/typos/slips.json", """
                        {"title": "Slips", "descripton": ["x"],
                         "tasks": [{"type": "item", "item": "minecraft:stik", "while": [{"type": "holding", "item": "minecraft:stick", "han": "off", "itme": 1}]},
                                   {"type": "break_block", "while": [{"type": "not", "at": "target", "condition": {"type": "tag", "tag": "x"}}]}],
                         "start": [{"type": "quest", "quest": "slips"}, {"type": "dimension", "dimension": "minecraft:the_moon"},
                                   {"type": "advancement", "advancement": "eq:nowhere"},
                                   {"type": "height", "min": 1, "at": "target"}]}""",
                PACK + "chapters/packed/chapter.json", "{\"title\": \"Packed\"}",
                PACK + "chapters/packed/next.json", "{\"title\": \"Next\", \"deps\": {\"all\": [\"tales/old_story\"]}, " + TICK
                        + ", \"rewrds\": []}",
                PACK + "chapters/basics/first_steps.json", "{\"title\": \"Shadow\", " + TICK + "}",
                PACK + "books/guide/book.json", "{\"title\": \"Guide\"}",
                PACK + "books/guide/chapters/lessons/chapter.json", "{\"title\": \"Lessons\"}",
                PACK + "books/guide/chapters/lessons/first.json", "{\"title\": \"First\", " + TICK + "}");
    }

    /**
     * Picks the dump line for one quest, such as "packed/next LOCKED". The trailing space stops
     * one id from matching a longer id that begins with it. A quest not in the dump yields "<id>
     * absent", so a failed assertion shows a readable value instead of throwing.
     */
    static String state(String quest) {
        return run("/eq dump").stream().filter(line -> line.startsWith(quest + " ")).findFirst().orElse(quest + " absent");
    }

    /** The problems /eq validate lists for files under a folder. */
    static List<String> problems(String folder) {
        // Keeps only lines that name a file, from the config folder or a pack, and drops the
        // summary lines that validate also prints.
        return run("/eq validate " + folder).stream().filter(line -> line.startsWith("config/") || line.startsWith("pack:")).toList();
    }

    @Test
    void configBooksAndDataPacksLoadIntoOneBook() {
        var book = ClientQuests.book();
        // There are eight quests. ruined/lost is left out because its chapter.json cannot be
        // parsed, while stray under loose and the quests from both pack chapters and the pack book
        // are in.
        assertEquals(List.of("basics/first_steps", "fragile/piece", "gifts/kept", "lessons/first", "loose/stray", "packed/next",
                "tales/story", "typos/slips"), book.quests().keySet().stream().sorted().toList());
        // The config copy wins over the data pack's; the second main book.json merges into the first.
        assertEquals("First Steps", book.quest("basics/first_steps").title());
        // The root book.json is the main book. The one under books/main supplies the title that is
        // kept, and groups from both files survive, which gives extra and main.
        assertEquals("Merged Book", book.books().get("main").title());
        assertEquals(List.of("extra", "main"), book.books().get("main").groups().keySet().stream().sorted().toList());
        // A chapter in a book folder belongs to that book, whether it comes from config (tales in
        // side) or from a pack (lessons in guide).
        assertEquals("side", book.chapters().get("tales").book());
        assertEquals("Guide", book.books().get("guide").title());
        assertEquals("guide", book.chapters().get("lessons").book());
        assertEquals("loose", book.chapters().get("loose").title(), "a folder without chapter.json gets a default chapter");
    }

    @Test
    void defaultsFromChapterThenBookAndAliasesInDependencies() {
        // The book's default auto claim hands out rewards at completion, which adds the inventory
        // line. Under the gifts chapter's manual default no such line follows.
        assertEquals(List.of("Completed quest basics/first_steps for Player", "Inventory: 3 minecraft:emerald"),
                run("/eq complete basics/first_steps"), "the book's auto claim");
        assertEquals(List.of("Completed quest gifts/kept for Player"), run("/eq complete gifts/kept"), "the chapter's manual claim wins");
        // packed/next depends on tales/old_story, an alias listed by tales/story, so it opens only
        // once tales/story is done.
        assertEquals("packed/next LOCKED", state("packed/next"));
        run("/eq complete tales/story");
        assertEquals("packed/next AVAILABLE", state("packed/next"), "tales/old_story is tales/story");
    }

    @Test
    void problemsNameTheirFileAndSuggestTheNameMeant() {
        // The expected lines are in the order validate prints them: field typos in chapter.json
        // and then in the quest, nested paths such as tasks[0].while[0], then the item, condition
        // placement and unknown id problems. The list must match exactly, suggestions included.
        String slips = "config/embersquesting/chapters/typos/slips.json: ";
        assertEquals(List.of(
                "config/embersquesting/chapters/typos/chapter.json: Unknown field ordr (did you mean order?)",
                slips + "Unknown field descripton (did you mean description?)",
                slips + "tasks[0].while[0]: Unknown field han (did you mean hand?)",
                slips + "tasks[0].while[0]: Unknown field itme",
                slips + "Unknown item minecraft:stik (did you mean minecraft:stick?)",
                slips + "at target has no effect on a tag condition",
                slips + "at target only applies to kill, use on, break, place and observe tasks",
                slips + "Condition checks unknown quest slips (use the full chapter/name id)",
                slips + "Unknown dimension minecraft:the_moon",
                slips + "Unknown advancement eq:nowhere"), problems("typos"));
        // Only the pack copy of the duplicated quest is reported, on the pack file.
        assertEquals(List.of(
                "pack:eq:embersquesting/chapters/basics/first_steps.json: Also defined in a datapack, the config or earlier pack copy wins"),
                problems("basics"));
        assertEquals(List.of("pack:eq:embersquesting/chapters/packed/next.json: Unknown field rewrds (did you mean rewards?)"),
                problems("packed"));
        // The loose folder is reported against the path where its chapter.json would be, although
        // stray still loads under a default chapter.
        assertEquals(List.of("config/embersquesting/chapters/loose/chapter.json: Missing chapter.json"), problems("loose"));
        // The truncated chapter.json gives two lines. The first is the parser error, checked only
        // by its prefix because the parser's own message follows it. The second is the note that
        // the chapter's quests are skipped.
        List<String> ruined = problems("ruined");
        assertEquals(2, ruined.size(), ruined.toString());
        assertTrue(ruined.get(0).startsWith("config/embersquesting/chapters/ruined/chapter.json: Invalid JSON: "), ruined.get(0));
        assertEquals("config/embersquesting/chapters/ruined/chapter.json: Could not be loaded, its quests are skipped until the file is fixed",
                ruined.get(1));
    }

    @Test
    void aChapterThatBreaksOnReloadKeepsItsSettings() throws Exception {
        // An order given as a string makes this chapter file fail to decode on reload, whereas
        // ruined fails from the first load.
        Files.writeString(folder.resolve(CONFIG + "chapters/fragile/chapter.json"), "{\"title\": \"Broken\", \"order\": \"x\"}");
        // The count stays at 8 because fragile/piece is kept. The number of problems is matched by
        // \d+ because the typos and other fixtures add their own.
        assertTrue(run("/eq reload").get(0).matches("Reloaded 8 quests with \\d+ problems, see /eq validate"));
        // The chapter keeps the title it had before the reload, not Broken, and its quest keeps
        // its state.
        assertEquals("Fragile", ClientQuests.book().chapters().get("fragile").title());
        assertEquals("fragile/piece AVAILABLE", state("fragile/piece"));
        List<String> fragile = problems("fragile");
        // The note for the failed chapter comes last among the fragile problems.
        assertEquals("config/embersquesting/chapters/fragile/chapter.json: Could not be loaded, the chapter keeps its previous settings"
                + " until the file is fixed", fragile.get(fragile.size() - 1));
        // Writing a valid file and reloading again gives the chapter its new title and leaves no
        // problems for the folder.
        Files.writeString(folder.resolve(CONFIG + "chapters/fragile/chapter.json"), "{\"title\": \"Mended\"}");
        run("/eq reload");
        assertEquals("Mended", ClientQuests.book().chapters().get("fragile").title());
        assertEquals(List.of(), problems("fragile"));
    }

    @Test
    void questFilesDecodeUnderATurkishDefaultLocale() {
        // Under "tr", IMMEDIATE, FLEXIBLE, RAIN, SWIMMING and LINE lower-case to a dotless ı unless the names use Locale.ROOT.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.forLanguageTag("tr"));
            // Decodes straight through Quest.CODEC, without files or a reload. getOrThrow turns a
            // decode error into an exception that fails the test.
            Quest quest = Quest.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString("""
                    {"id": "tr/q", "chapter": "tr", "title": "Q", "description": [{"type": "divider", "style": "line"}],
                     "fail": {"retry": {"type": "immediate"}}, "progression": "flexible",
                     "start": [{"type": "weather", "weather": "rain"}, {"type": "state", "state": "swimming"}]}""")).getOrThrow();
            // Each assertion reaches one of the enum names listed above, through fail,
            // progression, start and description in turn.
            assertEquals(Optional.of(Retry.IMMEDIATE), quest.fail().map(Fail::retry));
            assertEquals(Optional.of(ProgressionMode.FLEXIBLE), quest.progression());
            assertEquals(List.of(new WeatherCondition(WeatherCondition.Weather.RAIN), new StateCondition(StateCondition.State.SWIMMING)),
                    quest.start());
            // The divider arrives as the right side of an Either in the description list, with an
            // empty second value.
            assertEquals(List.of(Either.right(new DividerContent(DividerContent.Style.LINE, Optional.empty()))), quest.description());
        } finally {
            Locale.setDefault(before);
        }
    }
}
