/*
 * Checks two Fabric client pieces. A file written under the config pack folder is served as a
 * resource by the selected embersquesting/pack client pack. The eq commands are split between the
 * client dispatcher and the server, and a mistyped one ends up refused by the server.
 */
package example.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.suggestion.Suggestion;

import java.util.List;

import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Fabric client's own parts: the client commands mirror and the import pack. */
class FabricClientTest extends GameTest {
    @BeforeAll
    static void up() throws Exception {
        // The file's content is just the text png; only its presence as a resource is checked.
        start(EXAMPLE, "config/embersquesting/pack/assets/eqpack/textures/imported/seal.png", "png");
    }

    @Test
    void theImportPackIsASelectedClientPack() {
        assertTrue(game.mc.getResourcePackRepository().getSelectedIds().contains("embersquesting/pack"));
        assertTrue(game.mc.getResourceManager()
                .getResource(Identifier.fromNamespaceAndPath("eqpack", "textures/imported/seal.png")).isPresent());
    }

    @Test
    void clientCommandsRunOnTheClientAndTheRestReachTheServer() throws Exception {
        assertEquals(List.of("basics/first_steps AVAILABLE"), run("/eq status"));
        // Completions for eq guide m come from the client's own dispatcher, parsed with the client
        // source.
        assertEquals(List.of("mode"), game.clientCommands.getCompletionSuggestions(game.clientCommands.parse("eq guide m",
                game.clientSource)).get().getList().stream().map(Suggestion::getText).toList());
        // Giving the wand and dumping the quest state both produce output lines that the test
        // reads back through run.
        assertEquals(List.of("Gave a scene wand to Player", "Inventory: 1 embersquesting:scene_wand"), run("/eq scene give"));
        assertEquals(List.of(OWNERS, "basics/first_steps AVAILABLE", "stages []"), run("/eq dump"));
    }

    @Test
    void aMistypedClientCommandGoesToTheServerWhichRefusesIt() {
        // The error and the line with the cursor marker come back as the command's output.
        assertEquals(List.of("Incorrect argument for command", "eq guide layer 0<--[HERE]"), run("/eq guide layer 0"));
    }
}
