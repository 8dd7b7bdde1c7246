/*
 * Checks what exists once the game has started, before any player acts: the mod's three items in
 * the tools tab in order, its open key among the game's key mappings, and its chunk ticket type
 * under the mod's id. It also checks that a recipe serializer registered later joins Fabric's
 * synchronized serializers once the registry's entry-added event fires.
 */
package example.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pellatec.embersquesting.client.EqKeys;
import dev.pellatec.embersquesting.server.Locator;

import java.util.List;

import net.fabricmc.fabric.api.event.registry.RegistryEntryAddedCallback;
import net.fabricmc.fabric.api.recipe.v1.sync.RecipeSynchronization;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.crafting.RecipeSerializer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What the host and the mod set up at start, before any player acts. */
class StartTest extends GameTest {
    @BeforeAll
    static void up() throws Exception {
        start(EXAMPLE);
    }

    @Test
    void hostDoesTheGamesPartAtStart() {
        assertEquals(List.of("embersquesting:quest_book", "embersquesting:quest_screen", "embersquesting:quest_port"),
                game.toolsTab.stream().map(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).toString()).toList());
        assertTrue(List.of(game.mc.options.keyMappings).contains(EqKeys.OPEN));
        // The chunk ticket that structure searches hold, under the mod's id.
        assertSame(Locator.TICKET, BuiltInRegistries.TICKET_TYPE.getValue(Identifier.parse("embersquesting:locate")));
    }

    @Test
    void recipeSerializersRegisteredLaterAreSyncedToo() {
        // An empty serializer under another mod's id; it is registered, then the entry-added event
        // is fired by hand with its raw id, as Fabric would.
        RecipeSerializer<?> serializer = new RecipeSerializer<>() {};
        Identifier id = Identifier.parse("othermod:press");
        // Another mod registers its serializer after this one started; Fabric tells the registry's listeners.
        Registry.register(BuiltInRegistries.RECIPE_SERIALIZER, id, serializer);
        RegistryEntryAddedCallback.event(BuiltInRegistries.RECIPE_SERIALIZER).invoker()
                .onEntryAdded(BuiltInRegistries.RECIPE_SERIALIZER.getId(serializer), id, serializer);
        assertTrue(RecipeSynchronization.synchronizedSerializers().contains(serializer));
    }
}
