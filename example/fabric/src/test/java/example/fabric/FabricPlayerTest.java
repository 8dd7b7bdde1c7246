/*
 * Drives one game, started once for the class with a life chapter of eight quests written over the
 * example folder, through Fabric's server and client callbacks as the game would fire them. Each
 * test fires a callback or sends a payload, runs ticks so the server and client act on it, then
 * compares the /eq dump line of the quest concerned. All tests share the one game and its player,
 * so what one leaves in the inventory or hand can change what another counts.
 */
package example.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.net.C2SEditorModePayload;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The player's life through Fabric's own callbacks: join and leave, damage, dimensions, kills, the periodic check, and
 * a fluid handed in through the submit payload.
 */
class FabricPlayerTest extends GameTest {
    /**
     * Folder of the chapter the quests below are written into; a quest's id is life/ plus its file
     * name without .json, as the dump lines show (life/unhurt from unhurt.json).
     */
    private static final String LIFE = "config/embersquesting/chapters/life/";

    @BeforeAll
    static void up() throws Exception {
        // Files come as pairs of path and text. The book is given on spawn, which the rejoin test
        // checks is not done twice; secret is hidden and depends on basics/first_steps, so the
        // client sees it only in editor mode; broken names an unknown task type, the problem the
        // join warning counts.
        start(EXAMPLE, "config/embersquesting/book.json", "{\"title\": \"Starter Book\", \"item\": {\"spawn\": {\"give\": true}}}",
                LIFE + "chapter.json", "{\"title\": \"Life\"}",
                LIFE + "secret.json", "{\"title\": \"Secret\", \"visibility\": \"hidden\", \"deps\": {\"all\": [\"basics/first_steps\"]}, \"tasks\": [{\"type\": \"checkmark\"}]}",
                LIFE + "broken.json", "{\"title\": \"Broken\", \"tasks\": [{\"type\": \"no_such_task\"}]}",
                LIFE + "unhurt.json", failOn("{\"type\": \"damage\", \"min\": 5}"),
                LIFE + "stay.json", failOn("{\"type\": \"leave_dimension\", \"dimension\": \"minecraft:overworld\"}"),
                LIFE + "hunt.json", "{\"title\": \"Hunt\", \"tasks\": [{\"type\": \"kill\", \"entity\": \"minecraft:zombie\"}]}",
                LIFE + "gather.json", "{\"title\": \"Gather\", \"tasks\": [{\"type\": \"item\", \"item\": \"minecraft:apple\", \"count\": 2}]}",
                LIFE + "fetch.json", "{\"title\": \"Fetch\", \"tasks\": [{\"type\": \"fluid\", \"fluid\": \"minecraft:water\", \"amount\": 1000}]}",
                LIFE + "pour.json", "{\"title\": \"Pour\", \"tasks\": [{\"type\": \"fluid\", \"fluid\": \"minecraft:water\", \"mode\": \"consume\"}]}");
    }

    /**
     * Builds an accepted checkmark quest that fails on the given trigger with retry type never, so
     * a failed quest stays FAILED for the dump to show; the trigger is spliced into the fail.on
     * array as raw JSON.
     */
    static String failOn(String trigger) {
        return "{\"title\": \"Fail\", \"accept\": true, \"tasks\": [{\"type\": \"checkmark\"}], \"fail\": {\"on\": [" + trigger + "], \"retry\": {\"type\": \"never\"}}}";
    }

    static String state(String quest) {
        // Matches the id followed by a space, so an id is not confused with a longer one that
        // starts with it; a quest with no dump line reads as the id plus none, so the compare
        // fails instead of throwing.
        return run("/eq dump").stream().filter(line -> line.startsWith(quest + " ")).findFirst().orElse(quest + " none");
    }

    @Test
    void rejoinForgetsTheEditorThenSyncsWarnsAndGivesNoSecondBook() {
        // Editor mode on makes the synced book include the hidden secret quest, which the rejoin
        // must then drop.
        ClientPlayNetworking.send(new C2SEditorModePayload(true));
        ticks(1);
        assertTrue(ClientQuests.book().quests().containsKey("life/secret"));

        // Disconnect then join as Fabric fires them, with a sender that delivers each payload to
        // the same player; told collects what the server said meanwhile.
        List<String> told = told(() -> {
            ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(game.player.connection, game.server);
            ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(game.player.connection,
                    payload -> ServerPlayNetworking.send(game.player, payload), game.server);
        });
        ticks(1);
        // The one warning is from the broken quest; the hidden quest is gone again since the
        // rejoin left editor mode, and exactly one quest book is held because the spawn gift is
        // not repeated.
        assertEquals(List.of("The quests have 1 problems, see /eq validate"), told);
        assertTrue(ClientQuests.book().quests().containsKey("life/unhurt"));
        assertTrue(!ClientQuests.book().quests().containsKey("life/secret"));
        assertEquals(1, game.player.getInventory().getNonEquipmentItems().stream()
                .filter(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).getPath().equals("quest_book")).count());
    }

    @Test
    void damageFailsTheQuestOnlyFromItsMinimum() {
        run("/eq accept life/unhurt");
        // Damage of 4 is under the trigger's min of 5, so the quest stays in progress; the next
        // hit of 5 meets the minimum and fails it.
        ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(game.player, new DamageSource(null, null), 4, 4, false);
        assertEquals("life/unhurt IN_PROGRESS [0]", state("life/unhurt"));
        ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(game.player, new DamageSource(null, null), 5, 5, false);
        assertEquals("life/unhurt FAILED [0]", state("life/unhurt"));
    }

    @Test
    void leavingTheOverworldFailsTheQuest() {
        run("/eq accept life/stay");
        // Moving from the overworld to the nether is a leave of the overworld, the stay quest's
        // fail trigger.
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.invoker().afterChangeLevel(game.player,
                game.server.overworld(), game.server.getLevel(Level.NETHER));
        assertEquals("life/stay FAILED [0]", state("life/stay"));
    }

    @Test
    void killingAZombieCreditsThePlayer() {
        // The zombie is never added to the level; the death event alone, with the player as both
        // entities of the damage source, credits the kill.
        Zombie zombie = new Zombie(EntityTypes.ZOMBIE, game.server.overworld());
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(zombie, new DamageSource(game.player, game.player));
        assertEquals("life/hunt COMPLETED [1]", state("life/hunt"));
    }

    @Test
    void heldItemsAndFluidsCountAtTheNextPeriodicCheck() {
        // No event is fired here; within twenty ticks the periodic check counts the two apples and
        // the bucket's 1000 mB of water, completing both quests at their counts.
        game.player.getInventory().add(new ItemStack(Items.APPLE, 2));
        game.player.getInventory().add(new ItemStack(Items.WATER_BUCKET));
        ticks(20);
        assertEquals("life/gather COMPLETED [2]", state("life/gather"));
        assertEquals("life/fetch COMPLETED [1000]", state("life/fetch"));
    }

    @Test
    void submittingAConsumedFluidEmptiesTheHeldBucket() {
        // The current main-hand item is kept so it can be put back once the bucket's result is
        // read.
        ItemStack held = game.player.getMainHandItem();
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WATER_BUCKET));
        // Sent as the quest panel's button does
        ClientQuests.submit("life/pour", 0);
        // One tick carries the submit to the server and its result back; the hand is read before
        // it is restored.
        ticks(1);
        ItemStack left = game.player.getMainHandItem();
        // What the hand held before goes back, as the other tests count the book
        game.player.setItemInHand(InteractionHand.MAIN_HAND, held);
        // Consume mode takes the bucket's 1000 mB, completes the quest and leaves an empty bucket
        // in the hand.
        assertEquals("life/pour COMPLETED [1000]", state("life/pour"));
        assertEquals(Items.BUCKET, left.getItem());
    }
}
