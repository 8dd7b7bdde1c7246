package example.neoforge;

import dev.pellatec.embersquesting.client.ClientQuests;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

/** A game with one chapter, {@code t}, of quests that each hold the given tasks. */
abstract class TaskTest extends GameTest {
    /**
     * Every quest goes into chapter t, so its id is "t/<name>"; state and submit build on that
     * prefix.
     */
    private static final String DIR = "config/embersquesting/chapters/t/";

    /** Pairs of a quest name and its JSON body without the braces (tasks and any other field). */
    static void quests(String... quests) throws Exception {
        start(List.of(), quests);
    }

    /** As {@link #quests}, with further files: pairs of a path in the game folder and its text. */
    static void start(List<String> extra, String... quests) throws Exception {
        List<String> files = new ArrayList<>(extra);
        files.addAll(List.of(DIR + "chapter.json", "{\"title\": \"T\"}"));
        // Quests come in pairs, so an odd count throws on quests[i + 1].
        for (int i = 0; i < quests.length; i += 2) {
            files.add(DIR + quests[i] + ".json");
            // For example, ("a", "\"tasks\": []") writes t/a.json as {"title": "a", "tasks": []}.
            files.add("{\"title\": \"" + quests[i] + "\", " + quests[i + 1] + "}");
        }
        start(EXAMPLE, files.toArray(String[]::new));
    }

    /** The quest's line in {@code /eq dump}, without the chapter: {@code name STATE [progress]}. */
    static String state(String quest) {
        // substring(2) drops the "t/" prefix. A quest with no line in the dump throws here.
        return run("/eq dump").stream().filter(line -> line.startsWith("t/" + quest + " ")).findFirst()
                .orElseThrow().substring(2);
    }

    /** Sends the submit payload as the quest screen's button does; returns what the player was told. */
    static List<String> submit(String quest, int task) {
        ClientQuests.submit("t/" + quest, task);
        // One tick lets the server take up the payload; the messages of that tick are returned.
        return ticks(1);
    }

    /** The player places the block from the main hand, as the game does before it posts the placement. */
    static void place(BlockPos pos, BlockState state) {
        // The hand holds the block's item when the event is posted, as it would in the game.
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(state.getBlock()));
        game.player.level().setBlock(pos, state, 3);
        NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(game.player.level(), pos, state, game.player));
    }
}
