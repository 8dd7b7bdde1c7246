/*
 * Writes an FTB Quests tree into the world: a data file with emergency items, a chapter group, one
 * chapter with two quests, and two reward tables, plus an empty loot table in the eq datapack. The
 * test then runs /eq import ftbquests once and compares each file it writes under
 * config/embersquesting with an expected tree. json() and file() parse both sides with Gson, so
 * the comparison ignores key order and layout. The lenient parser also accepts the single quotes
 * and unquoted keys of the expected texts.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /eq import ftbquests on what FtbqImportTest's tree has not (other task, reward and text kinds, shared tables, chapter groups,
 * emergency items): what each becomes in the written files. */
class FtbqConvertTest extends GameTest {
    static final String FTBQ = "config/ftbquests/quests/";

    @BeforeAll
    static void up() throws Exception {
        // The empty eq:crate loot table gives the crate reward table's loot_table_id an existing
        // table to name.
        start(EXAMPLE, "world/datapacks/eq/data/eq/loot_table/crate.json", "{\"pools\": []}",
                FTBQ + "data.snbt", "{ version: 13, emergency_items: [{ id: \"minecraft:bread\", count: 2 }], emergency_items_cooldown: 600 }",
                FTBQ + "chapter_groups.snbt", "{ chapter_groups: [{ id: \"00000000000000E1\", title: \"Side Trips\" }] }",
                FTBQ + "chapters/more.snbt", """
                {
                	id: "00000000000000C1"
                	group: "00000000000000E1"
                	quests: [
                		{ id: "0000000000000101", title: "Tour", x: 0.0d, y: 0.0d
                			tasks: [
                				{ id: "0000000000000201", type: "gamestage", stage: "ready" }
                				{ id: "0000000000000202", type: "location", position: [I; 0, 64, 0], size: [I; 3, 1, 3], dimension: "minecraft:overworld" }
                				{ id: "0000000000000203", type: "stat", stat: "minecraft:jump", value: 10L }
                				{ id: "0000000000000204", type: "xp", value: 5L, points: true }
                				{ id: "0000000000000205", type: "observation", to_observe: "minecraft:pig", observe_type: 5, timer: 40L }
                				{ id: "0000000000000206", type: "dimension", dimension: "minecraft:the_nether" }
                				{ id: "0000000000000207", type: "biome", biome: "minecraft:desert" }
                				{ id: "0000000000000208", type: "structure", structure: "minecraft:village_plains" }
                			]
                			rewards: [
                				{ id: "0000000000000301", type: "xp_levels", xp_levels: 3 }
                				{ id: "0000000000000302", type: "gamestage", stage: "toured" }
                				{ id: "0000000000000303", type: "choice", table_id: 161L }
                				{ id: "0000000000000304", type: "all_table", table_id: 161L }
                				{ id: "0000000000000305", type: "random", table_id: -1L, table_data: { rewards: [
                					{ type: "item", item: { id: "minecraft:apple", count: 1 }, weight: 1.5f }
                					{ type: "item", item: { id: "minecraft:stick", count: 1 }, weight: 0.5f } ] } }
                				{ id: "0000000000000306", type: "loot", table_id: 162L }
                				{ id: "0000000000000307", type: "command", command: "/ftbquests change_progress @p complete 0000000000000102",
                					elevate_perms: true, permission_level: 2 }
                			]
                		}
                		{ id: "0000000000000102", title: "Links", x: 2.0d, y: 0.0d
                			description: [
                				'{"text": "Back", "clickEvent": {"action": "change_page", "value": "0000000000000101"}}'
                				'{"text": "Site", "clickEvent": {"action": "open_url", "value": "https://example.com"}}'
                				'{"text": "Code", "clickEvent": {"action": "copy_to_clipboard", "value": "abc"}}'
                				"&cRed &land bold"
                				"Look: {image:eq:textures/map.png width:32 height:16 align:left}"
                			]
                			tasks: [{ id: "0000000000000209", type: "checkmark" }]
                		}
                	]
                }
                """, FTBQ + "reward_tables/metals.snbt", """
                { id: "00000000000000A1", title: "Metals", rewards: [
                	{ type: "item", item: { id: "minecraft:iron_ingot", count: 1 } }
                	{ type: "item", item: { id: "minecraft:emerald", count: 1 } } ] }
                """, FTBQ + "reward_tables/crate.snbt", """
                { id: "00000000000000A2", title: "Crate", loot_table_id: "eq:crate", rewards: [] }
                """);
    }

    static Object json(String text) {
        return JsonParser.parseString(text);
    }

    static Object file(String path) throws Exception {
        // Paths are relative to the mod's config folder inside the test's game folder.
        return json(Files.readString(folder.resolve("config/embersquesting/" + path)));
    }

    @Test
    void tasksRewardsTextTablesGroupsAndEmergencyItemsBecomeTheirCounterparts() throws Exception {
        String out = run("/eq import ftbquests").getFirst();
        // Only the chapters/more.snbt chapter and its two quests are counted. Reward tables,
        // groups and emergency items are not part of this count.
        assertTrue(out.startsWith("Imported 1 chapters and 2 quests; "), out);
        // Worked cases: position [0, 64, 0] with size [3, 1, 3] becomes the inclusive box from [0,
        // 64, 0] to [2, 64, 2]. Points-mode xp of 5 becomes 5 points to consume, and random
        // weights of 1.5 and 0.5 become 15 and 5. Dimension, biome and structure tasks all become
        // location tasks. The change_progress command naming the second quest becomes /eq complete
        // more/links @p.
        assertEquals(json("""
                {title: 'Tour', tasks: [
                  {stage: 'ready', type: 'stage'},
                  {dimension: 'minecraft:overworld', from: [0, 64, 0], to: [2, 64, 2], type: 'coordinates'},
                  {stat: 'minecraft:jump', min: 10, type: 'stat'},
                  {points: 5, mode: 'consume', type: 'xp'},
                  {entity: 'minecraft:pig', ticks: 40, type: 'observe'},
                  {dimension: 'minecraft:the_nether', type: 'location'},
                  {biome: 'minecraft:desert', type: 'location'},
                  {structure: 'minecraft:village_plains', type: 'location'}],
                 rewards: [
                  {levels: 3, type: 'xp'},
                  {stage: 'toured', type: 'stage'},
                  {table: 'metals', mode: 'choice', type: 'table'},
                  {table: 'metals', mode: 'all', type: 'table'},
                  {options: [{item: 'minecraft:apple', type: 'item', weight: 15}, {item: 'minecraft:stick', type: 'item', weight: 5}], type: 'random'},
                  {table: 'eq:crate', type: 'loot_table'},
                  {command: '/eq complete more/links @p', silent: false, type: 'command'}]}"""), file("chapters/more/tour.json"));
        // Links keeps x of 2, while Tour's zero coordinates do not appear. The change_page link
        // becomes an open_quest link to more/tour, and copy_to_clipboard becomes copy. The &
        // colour codes become section signs, and the image tag splits its line into the text
        // before it and an image object.
        assertEquals(json("""
                {title: 'Links', x: 2, tasks: [{type: 'checkmark'}], description: [
                  "<click action=open_quest value='more/tour'>Back</click>",
                  "<click action=open_url value='https://example.com'>Site</click>",
                  "<click action=copy value='abc'>Code</click>",
                  '\u00a7cRed \u00a7land bold',
                  'Look: ',
                  {texture: 'eq:textures/map.png', width: 32, height: 16, align: 'left', type: 'image'}]}"""), file("chapters/more/links.json"));
        // The chapter's group and the emergency items go into the book, beside what it had.
        assertEquals(json("""
                {title: 'Starter Book', groups: {side_trips: {title: 'Side Trips'}},
                 emergency: {items: [{item: 'minecraft:bread', count: 2}], cooldown: 600}}"""), file("book.json"));
        // The chapter has no title, so it takes its file name, more, and its group is the key
        // side_trips derived from the group title.
        assertEquals(json("{title: 'more', scope: 'team', group: 'side_trips'}"), file("chapters/more/chapter.json"));
        // Items with a count of 1 are written without a count.
        assertEquals(json("{title: 'Metals', options: [{item: 'minecraft:iron_ingot', type: 'item'}, {item: 'minecraft:emerald', type: 'item'}]}"),
                file("reward_tables/metals.json"));
    }
}
