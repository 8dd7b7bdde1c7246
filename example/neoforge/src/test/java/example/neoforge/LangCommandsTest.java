/*
 * Drives the /eq lang commands against a quest pack set up once for the class, checking both the
 * chat replies and the JSON files the commands rewrite. The first test runs a full cycle in order:
 * extract, export, a hand edit of the German file, status, a second export, then inline. Each step
 * reads the files the step before it wrote. The second test adds its own quest file and deletes it
 * again, and the third test only checks the refusals.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.quest.text.Markup;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.server.permissions.PermissionLevel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /eq lang extract|export|status|inline on the pack's lang files: quest text out to lang keys and back. */
class LangCommandsTest extends GameTest {
    /**
     * The quest file the cycle rewrites. Its starting content is compared again after inline, to
     * show the file comes back exactly. Its second description line holds a literal % so the
     * resolved text can be checked for it.
     */
    static final String TALE = "config/embersquesting/chapters/lore/tale.json";
    static final String TALE_TEXT = "{\"title\": \"Old Tale\", \"description\": [\"Once upon a time.\", \"100% true.\"],"
            + " \"tasks\": [{\"type\": \"checkmark\"}]}";
    /**
     * The folder of the pack's lang files for namespace eqpack: extract writes en_us.json here and
     * export writes de_de.json.
     */
    static final String LANG = "config/embersquesting/pack/assets/eqpack/lang/";

    @BeforeAll
    static void up() throws Exception {
        // After EXAMPLE come path and content pairs: a lore chapter and its one tale quest, added
        // to what EXAMPLE already provides.
        start(EXAMPLE, "config/embersquesting/chapters/lore/chapter.json", "{\"title\": \"Lore\"}", TALE, TALE_TEXT);
    }

    /**
     * Parses the file as JSON, so comparisons ignore whitespace and the key order of objects.
     */
    static JsonElement json(String path) throws Exception {
        return JsonParser.parseString(Files.readString(folder.resolve(path)));
    }

    @Test
    void questTextGoesToLangKeysIsTranslatedAndComesBack() throws Exception {
        // Before extract there is no lang file, so status has nothing to compare against.
        assertEquals(List.of("No lang files for eqpack"), run("/eq lang status de_de"));
        // There are 8 texts from 5 files: the book's main title, the basics chapter title,
        // first_steps' title and first description line, the lore chapter title, and the tale's
        // title and two description lines. These match the 8 keys that status lists later.
        assertEquals(List.of("Moved 8 texts from 5 files to lang keys (8 new, 0 reused, 0 updated) in 1 lang files under eqpack;"
                + " reloading resources"), run("/eq lang extract"));
        // Each text is replaced in place by a lang tag whose key joins namespace, quest id and
        // field path, with list entries numbered from 0. The checkmark task holds no text and is
        // left as it was.
        assertEquals(JsonParser.parseString("""
                {title: '<lang key=eqpack.quest.lore.tale.title>', tasks: [{type: 'checkmark'}], description: [
                 '<lang key=eqpack.quest.lore.tale.description.0>', '<lang key=eqpack.quest.lore.tale.description.1>']}"""),
                json(TALE));
        // The host's client reloaded its languages: the keys read as the text, a literal % kept.
        var tale = ClientQuests.book().quests().get("lore/tale");
        // Markup.component turns the tag into a translatable component, which resolves through the
        // reloaded client language.
        assertEquals("Old Tale", Markup.component(tale.title()).getString());
        assertEquals("100% true.", Markup.component(tale.description().get(1).left().orElseThrow()).getString());

        // de_de.json did not exist yet, so all 8 source keys are written as new.
        assertEquals(List.of("Wrote de_de.json: 1 files, 8 keys, 8 new"), run("/eq lang export de_de"));
        var german = json(LANG + "de_de.json").getAsJsonObject();
        // Untranslated entries carry the English text, so a fresh export equals the source file.
        assertEquals(json(LANG + "en_us.json"), german);
        // A translator translates one key, loses one and keeps one the source no longer has.
        german.addProperty("eqpack.quest.lore.tale.title", "Alte Sage");
        german.remove("eqpack.book.main.title");
        german.addProperty("eqpack.quest.lore.gone.title", "Weg");
        Files.writeString(folder.resolve(LANG + "de_de.json"), german.toString());
        // Of the 8 source keys, the tale title now differs from English (translated) and the book
        // title is absent (missing). The gone quest's key is not a source key (stale), and the
        // remaining 6 still equal their English values.
        assertEquals(List.of("de_de: 1 of 8 keys translated, 1 missing, 1 stale, 6 still English",
                "Missing: eqpack.book.main.title", "Stale: eqpack.quest.lore.gone.title",
                "Still English: eqpack.chapter.basics.title, eqpack.quest.basics.first_steps.title,"
                        + " eqpack.quest.basics.first_steps.description.0, eqpack.chapter.lore.title,"
                        + " eqpack.quest.lore.tale.description.0, eqpack.quest.lore.tale.description.1"),
                run("/eq lang status de_de"));
        // Only the missing book title is new. The file again holds 8 keys, so the stale key is not
        // counted among them.
        assertEquals(List.of("Wrote de_de.json: 1 files, 8 keys, 1 new"), run("/eq lang export de_de"));
        assertEquals("Alte Sage", json(LANG + "de_de.json").getAsJsonObject().get("eqpack.quest.lore.tale.title").getAsString());

        // Only the source lang file is counted, and its 8 keys are the 8 texts put back.
        assertEquals(List.of("Put 8 texts back into 5 files, removed 8 keys from 1 lang files"), run("/eq lang inline"));
        assertEquals(JsonParser.parseString(TALE_TEXT), json(TALE));
        // With all its keys removed, the source lang file is deleted rather than left empty.
        assertFalse(Files.exists(folder.resolve(LANG + "en_us.json")));
        // After inline the title is plain text again, not a lang tag.
        assertEquals("Old Tale", ClientQuests.book().quests().get("lore/tale").title());
    }

    @Test
    void aLabelThatIsOnlyATextComponentComesBackAsOne() throws Exception {
        String hello = "config/embersquesting/chapters/lore/hello.json";
        // The label's text is itself a JSON text component, escaped once for the text block and
        // once more inside the quest JSON.
        String text = """
                {"description": [{"type": "label", "text": "{\\"text\\":\\"Hello there\\"}"}], "tasks": [{"type": "checkmark"}]}""";
        Files.writeString(folder.resolve(hello), text);
        run("/eq lang extract");
        var label = json(hello).getAsJsonObject().getAsJsonArray("description").get(0).getAsJsonObject();
        // Because the component holds only text, extract writes a bare translate component rather
        // than a lang tag. Its key adds the field name text after the entry index 0.
        assertEquals("{\"translate\":\"eqpack.quest.lore.hello.description.0.text\"}", label.get("text").getAsString());
        // The bare translate object is the whole label, so it goes back to a text component, not a quoted string.
        run("/eq lang inline");
        var back = json(hello);
        // Gone again before asserting, so the other test's counts hold whichever test runs first.
        Files.delete(folder.resolve(hello));
        assertEquals(JsonParser.parseString(text), back);
    }

    @Test
    void langCommandsRefuseTheSourceLocaleBadNamesAndUnknownBooks() {
        // Rewriting quest files asks for admins; exporting and checking translations for gamemasters.
        assertEquals(List.of("Incorrect argument for command", "eq lang extract<--[HERE]"), runAs(PermissionLevel.GAMEMASTERS, "/eq lang extract"));
        assertEquals(List.of("Incorrect argument for command", "eq lang inline<--[HERE]"), runAs(PermissionLevel.GAMEMASTERS, "/eq lang inline"));
        // Status is open at level 2 but still refuses the source locale.
        assertEquals(List.of("en_us is the source locale; choose another locale"), runAs(PermissionLevel.GAMEMASTERS, "/eq lang status en_us"));
        // The locale is matched regardless of case, so EN_US is refused as the source too.
        assertEquals(List.of("en_us is the source locale; choose another locale"), run("/eq lang export EN_US"));
        // A hyphenated name is not accepted as a locale.
        assertEquals(List.of("Not a locale: de-de"), run("/eq lang status de-de"));
        // Bad, with capitals, is refused as the optional namespace argument.
        assertEquals(List.of("Not a namespace: Bad"), run("/eq lang export de_de Bad"));
        // The optional argument to extract names a book, and an unknown one is refused before
        // anything is rewritten.
        assertEquals(List.of("Unknown book: nobook"), run("/eq lang extract nobook"));
    }
}
