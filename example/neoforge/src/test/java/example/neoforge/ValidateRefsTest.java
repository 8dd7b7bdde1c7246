/*
 * Starts a game with one chapter whose files name a world, predicate, loot table, recipe, empty
 * block tag, item component value and KubeJS trigger that the running game cannot resolve. It then
 * checks that /eq validate refs reports each one on its own line, in a fixed order.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /eq validate on references only the running game can check (the loading problems: QuestLoadingTest). */
class ValidateRefsTest extends GameTest {
    @BeforeAll
    static void up() throws Exception {
        // After the example pack come pairs of path and content. The empty none.json in the
        // world's datapack makes the tag eq:none exist with no blocks, and the build key #eq:none
        // refers to it.
        start(EXAMPLE, "world/datapacks/eq/data/eq/tags/block/none.json", "{\"values\": []}",
                "config/embersquesting/chapters/refs/chapter.json", "{\"title\": \"Refs\", \"world\": \"nowhere\"}",
                "config/embersquesting/chapters/refs/all.json", """
                        {"title": "All", "accept": true, "start": [{"type": "predicate", "predicate": "eq:nope"}],
                         "tasks": [{"type": "build", "layers": [["n"]], "key": {"n": "#eq:none"}}],
                         "rewards": [{"type": "loot_table", "table": "eq:nope"}, {"type": "recipe", "recipes": ["eq:nope"]},
                                     {"type": "item", "item": "minecraft:apple", "components": "{'minecraft:rarity': 'mythic'}"}],
                         "fail": {"on": [{"type": "kubejs", "id": "boom"}]}}""");
    }

    @Test
    void unknownLootTablesPredicatesRecipesWorldsAndMissingScriptsAreReported() {
        String dir = "config/embersquesting/chapters/refs/";
        // assertEquals on lists needs these lines in exactly this order. Output lines that don't
        // start with config/ are filtered out first. The components written with single quotes in
        // all.json come back re-encoded with double quotes and no spaces.
        assertEquals(List.of(
                dir + "chapter.json: Unknown world nowhere, use a world id from assets/<namespace>/eq_worlds, a block id, or leave it empty",
                dir + "all.json: Unknown predicate eq:nope",
                dir + "all.json: Unknown loot table eq:nope",
                dir + "all.json: Unknown recipe eq:nope",
                dir + "all.json: Block tag eq:none is empty, so the build task can never match",
                dir + "all.json: Bad item components {\"minecraft:rarity\":\"mythic\"}: Unknown element name:mythic",
                dir + "all.json: KubeJS fail trigger boom needs KubeJS, which is not loaded"),
                run("/eq validate refs").stream().filter(line -> line.startsWith("config/")).toList());
    }
}
