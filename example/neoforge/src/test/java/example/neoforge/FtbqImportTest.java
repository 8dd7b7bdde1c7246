/*
 * Runs the FTB Quests import command on a small tree written into a copied game folder, then
 * checks what it prints, the report file it writes, the quest JSON it produces and that the
 * resulting book can be played through. The static report path is set by reported from the first
 * output line of each import. It is then used both to mask that path in the printed lines and to
 * read the report back. The first test runs its imports in a fixed order, since each later import
 * sees the chapter folder, progress and lang files the earlier steps left behind.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.quest.text.Markup;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /eq import ftbquests on a small FTB Quests tree: the quest files and report it writes, and the book it gives. */
class FtbqImportTest extends GameTest {
    /**
     * Folder, relative to the game folder, under which up() writes the tree that the plain command
     * with no path reads; the admin tree lives elsewhere and is imported only by naming its
     * folder.
     */
    static final String FTBQ = "config/ftbquests/quests/";

    @BeforeAll
    static void up() throws Exception {
        // Writes a chapter of three quests chained by dependencies, a lang file with an &a colour
        // code, a {@pagebreak} line and a bare lang-key line, and a separate admin tree whose
        // command reward asks for permission level 4, then starts the game on the copy.
        start(EXAMPLE, FTBQ + "data.snbt", """
                {
                	default_consume_items: false
                	version: 13
                }
                """, FTBQ + "chapters/getting_started.snbt", """
                {
                	id: "1A2B3C4D5E6F7081"
                	filename: "getting_started"
                	group: ""
                	order_index: 0
                	quests: [
                		{
                			id: "0000000000000A01"
                			x: 0.0d
                			y: 0.0d
                			tasks: [{ id: "0000000000000B01", type: "item", item: { id: "minecraft:stick", count: 1 }, count: 4L }]
                			rewards: [
                				{ id: "0000000000000C01", type: "item", item: { id: "minecraft:apple", count: 1 }, count: 2 }
                				{ id: "0000000000000C02", type: "xp", xp: 50 }
                			]
                		}
                		{
                			id: "0000000000000A02"
                			dependencies: ["0000000000000A01"]
                			x: 2.0d
                			y: 0.0d
                			tasks: [{ id: "0000000000000B02", type: "kill", entity: "minecraft:zombie", value: 2L }]
                			rewards: [{ id: "0000000000000C03", type: "command", command: "/eq stage add hunter {p}", elevate_perms: true, permission_level: 2 }]
                		}
                		{
                			id: "0000000000000A03"
                			dependencies: ["0000000000000A02"]
                			x: 4.0d
                			y: 0.0d
                			tasks: [{ id: "0000000000000B03", type: "checkmark" }]
                		}
                	]
                }
                """, FTBQ + "lang/en_us.snbt", """
                {
                	chapter.1A2B3C4D5E6F7081.title: "Getting Started"
                	quest.0000000000000A01.title: "Chop &aWood"
                	quest.0000000000000A01.quest_desc: ["Gather four sticks.", "{@pagebreak}", "Well done.", "{ftbquests.chapter.x.quest1.description}"]
                	quest.0000000000000A02.title: "Zombie Hunt"
                	quest.0000000000000A03.title: "Check In"
                }
                """, "packs/admin/chapters/admin_tools.snbt", """
                {
                	id: "00000000000000AD"
                	quests: [{ id: "00000000000000D1", title: "Op Me", tasks: [{ id: "00000000000000E1", type: "checkmark" }]
                		rewards: [{ id: "00000000000000F1", type: "command", command: "/op {p}", elevate_perms: true, permission_level: 4 }] }]
                }
                """);
    }

    /**
     * Reads a file of the game folder, given relative to it, as text.
     */
    static String file(String path) throws Exception {
        return Files.readString(folder.resolve(path));
    }

    /**
     * Gson accepts the single quotes and bare keys of the expectations; comparing parsed elements
     * ignores spacing and the order of object keys, but not the order of array items.
     */
    static JsonElement json(String text) {
        return JsonParser.parseString(text);
    }

    /**
     * Path of the latest import's report; it keeps its old value when an output's first line names
     * none.
     */
    static Path report;

    static List<String> importing(String command) {
        return reported(run(command));
    }

    /** What an import printed, its report's path (a new one each second) replaced by "REPORT". */
    static List<String> reported(List<String> out) {
        // Only the first output line is searched, so an import whose summary is not first leaves
        // report unchanged; getFirst throws on empty output.
        Matcher m = Pattern.compile("notes in (.*)\\. The book").matcher(out.getFirst());
        if (m.find()) report = Path.of(m.group(1));
        // Until a report has been seen, the lines pass through untouched.
        return out.stream().map(line -> report == null ? line : line.replace(report.toString(), "REPORT")).toList();
    }

    /**
     * Every step sits in one method because each depends on the files, progress and lang keys that
     * the previous step left.
     */
    @Test
    void importWritesTheChapterAndAReportAndTheBookWorks() throws Exception {
        // One chapter and three quests come from the tree, and the 5 notes are the five report
        // lines below; the book has 4 quests because the example game's basics/first_steps is
        // counted along with the three imported ones.
        assertEquals(List.of("Imported 1 chapters and 3 quests; 5 notes in REPORT. The book now has 4 quests and 0 problems."),
                importing("/eq import ftbquests"));
        // Reports go under config/embersquesting/import of the absolute game folder.
        assertTrue(report.startsWith(folder.toAbsolutePath().resolve("config/embersquesting/import")));
        // The name carries eight digits and then six that change each second, so it is matched by
        // pattern rather than compared.
        assertTrue(report.getFileName().toString().matches("ftbquests-\\d{8}-\\d{6}\\.txt"));
        assertEquals("""
                getting_started (1A2B3C4D5E6F7081): imported from chapters/getting_started.snbt
                getting_started/chop_wood (0000000000000A01): imported
                getting_started/zombie_hunt (0000000000000A02): imported
                getting_started/check_in (0000000000000A03): imported
                getting_started: wrote 3 quests
                """, Files.readString(report));

        // Quest files are named after the English title in lower case, with spaces as underscores
        // and the &a code dropped: Chop &aWood gives chop_wood, and Zombie Hunt gives zombie_hunt.
        String chapter = "config/embersquesting/chapters/getting_started/";
        // In the quest below, &a in the title becomes the section-sign colour code, {@pagebreak}
        // becomes a page divider, count 4L becomes 4, and the xp reward's 50 becomes points.
        assertEquals(json("{title: 'Getting Started', icon: 'minecraft:stick', scope: 'team'}"), json(file(chapter + "chapter.json")));
        // A line that is only a {lang key} stays as that key rather than being stripped as markup.
        assertEquals(json("""
                {title: 'Chop \u00a7aWood', description: ['Gather four sticks.', {style: 'page', type: 'divider'}, 'Well done.',
                  '<lang key=ftbquests.chapter.x.quest1.description>'],
                 icon: 'minecraft:stick', tasks: [{item: 'minecraft:stick', count: 4, type: 'item'}],
                 rewards: [{item: 'minecraft:apple', count: 2, type: 'item'}, {points: 50, type: 'xp'}]}"""),
                json(file(chapter + "chop_wood.json")));
        // A dependency given by FTB id becomes a deps.all entry of chapter/quest name, and x 2.0d
        // becomes x 2, while the first quest's x of 0.0d is left out of its file. The kill value
        // 2L becomes count 2, and this command reward, which asked for level 2, is written with no
        // permission key.
        assertEquals(json("""
                {title: 'Zombie Hunt', x: 2, deps: {all: ['getting_started/chop_wood']},
                 tasks: [{entity: 'minecraft:zombie', count: 2, type: 'kill'}],
                 rewards: [{command: '/eq stage add hunter {p}', silent: false, type: 'command'}]}"""),
                json(file(chapter + "zombie_hunt.json")));
        // The last quest depends on the second, which completes the chain; a checkmark task alone
        // carries no other fields.
        assertEquals(json("{title: 'Check In', x: 4, deps: {all: ['getting_started/zombie_hunt']}, tasks: [{type: 'checkmark'}]}"),
                json(file(chapter + "check_in.json")));

        // The imported book plays: hold the sticks, kill the zombies, tick the checkmark.
        game.player.getInventory().add(new ItemStack(Items.STICK, 4));
        // Twenty ticks run between giving the sticks and the claim, which expects the item task to
        // be done by then.
        ticks(20);
        // The four sticks are still in the inventory after the claim, and the item reward's two
        // apples are added.
        assertEquals(List.of("Claimed the rewards of quest getting_started/chop_wood", "Inventory: 4 minecraft:stick, 2 minecraft:apple"),
                run("/eq claim getting_started/chop_wood"));
        // The xp reward of 50 shows up as 50 total experience.
        assertEquals(50, game.player.totalExperience);
        // Two zombie deaths are credited to the player, matching the kill task's count of 2; the
        // zombies are created but never added to the level.
        for (int i = 0; i < 2; i++) {
            NeoForge.EVENT_BUS.post(new LivingDeathEvent(EntityTypes.ZOMBIE.create(game.player.level(), EntitySpawnReason.COMMAND),
                    new DamageSource(game.player, game.player)));
        }
        // Claiming runs the command reward with {p} standing for the player, which adds the hunter
        // stage listed next.
        run("/eq claim getting_started/zombie_hunt");
        assertEquals(List.of("Stages of Player: [hunter]"), run("/eq stage list"));
        // Ticks the checkmark from the client side, task index 0.
        ClientQuests.submit("getting_started/check_in", 0);
        // The progress numbers match each quest's task target (1 checkmark, 4 sticks, 2 kills),
        // and check_in, which has no rewards, shows no claim.
        assertEquals(List.of(OWNERS, "basics/first_steps AVAILABLE", "getting_started/check_in COMPLETED [1]",
                "getting_started/chop_wood COMPLETED [4] claimed", "getting_started/zombie_hunt COMPLETED [2] claimed",
                "stages [hunter]"), run("/eq dump"));

        // Again: the chapter is kept unless replaced; extract moves the text into the pack's lang file.
        assertEquals(List.of("Imported 0 chapters and 0 quests, 1 skipped; 5 notes in REPORT. The book now has 4 quests and 0 problems."),
                importing("/eq import ftbquests"));
        // The second plain import leaves the existing folder alone and writes a skip line as the
        // report's last note.
        assertTrue(Files.readString(report).endsWith("getting_started: skipped, the chapter folder already exists (use replace to overwrite)\n"));
        // With replace, the chapter is written again, and the sixth note is the replace line
        // checked next.
        assertEquals(List.of("Imported 1 chapters and 3 quests; 6 notes in REPORT. The book now has 4 quests and 0 problems.",
                "Moved 11 texts from 7 files to lang keys (11 new, 0 reused, 0 updated) in 1 lang files under eqpack; reloading resources"),
                importing("/eq import ftbquests replace extract"));
        // Four files were in the folder: chapter.json and the three quest files.
        assertTrue(Files.readString(report).contains("getting_started: replaced existing chapter folder (4 files)\n"));
        // The quest files now name lang keys, and the host's client reloaded its languages to read them.
        String title = ClientQuests.book().quests().get("getting_started/zombie_hunt").title();
        // Keys are built as eqpack.quest, then the chapter, then the quest name, then the field.
        assertEquals("<lang key=eqpack.quest.getting_started.zombie_hunt.title>", title);
        // Markup resolves the key through the reloaded languages back to the English title.
        assertEquals("Zombie Hunt", Markup.component(title).getString());
        // The quests keep their names through replace and extract, and the dump matches the one
        // taken before.
        assertEquals(List.of(OWNERS, "basics/first_steps AVAILABLE", "getting_started/check_in COMPLETED [1]",
                "getting_started/chop_wood COMPLETED [4] claimed", "getting_started/zombie_hunt COMPLETED [2] claimed",
                "stages [hunter]"), run("/eq dump"));

        // A level 3 admin (the level the command needs) imports a tree from a folder in the game:
        // command rewards are capped at the importer's level.
        assertEquals(List.of("Imported 1 chapters and 1 quests; 4 notes in REPORT. The book now has 5 quests and 0 problems."),
                reported(runAs(PermissionLevel.ADMINS, "/eq import ftbquests \"packs/admin\"")));
        // The reward asked for level 4, but the import ran at level 3 (ADMINS), so the report
        // notes the cap under the quest's name and FTB id; the book grows from 4 to 5 quests.
        assertTrue(Files.readString(report).contains("admin_tools/op_me (00000000000000D1): "
                + "command reward permission level 4 capped at 3, the level of the source running the import\n"));
        // The quest file keeps the command text with {p} and writes the capped level 3 as
        // permission.
        assertEquals(json("[{command: '/op {p}', permission: 3, silent: false, type: 'command'}]"),
                json(file("config/embersquesting/chapters/admin_tools/op_me.json")).getAsJsonObject().get("rewards"));
    }

    /**
     * Covers the three refusals: too low a permission level, a path leaving the game folder, and a
     * folder that does not exist.
     */
    @Test
    void importRefusesGamemastersPathsOutsideTheGameAndMissingTrees() {
        // At gamemaster level (2) the ftbquests argument is not accepted, so the parser's generic
        // error points at it.
        assertEquals(List.of("Incorrect argument for command", "eq import ftbquests<--[HERE]"),
                runAs(PermissionLevel.GAMEMASTERS, "/eq import ftbquests"));
        // A relative path that climbs out of the game folder is refused, and the message names it
        // as typed.
        assertEquals(List.of("../elsewhere is outside the game folder"), run("/eq import ftbquests \"../elsewhere\""));
        // A missing folder inside the game is reported with its absolute resolved path.
        assertEquals(List.of("Nothing to import at " + folder.toAbsolutePath().resolve("nowhere")), run("/eq import ftbquests nowhere"));
    }
}
