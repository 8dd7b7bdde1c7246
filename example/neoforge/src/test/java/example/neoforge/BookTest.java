/*
 * Covers what a book does for the player. The default book is given at spawn and is soulbound. The
 * guide book opens on villagers and lecterns and has an emergency pack on a 60 second cooldown.
 * Button clicks in bk/shop charge a cost, limited uses, a cooldown or a permission level, and a
 * copy button in clk/note needs server approval. Results are read from inventory counts, canceled
 * events, the chat lines returned by run, ticks and told, and client state. Each click waits 600
 * ms first, past the server's half-second guard.
 */
package example.neoforge;

import static example.neoforge.Ui.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pellatec.embersquesting.client.ClickUses;
import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.Emergency;
import dev.pellatec.embersquesting.client.ui.ClickActions;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.quest.ClickAction;
import dev.pellatec.embersquesting.quest.content.HasActions;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What a book does for a player: gifts, openers, emergency packs, server clicks and celebrations. */
class BookTest extends GameTest {
    @BeforeAll
    static void up() throws Exception {
        start(EXAMPLE, "config/embersquesting/book.json", """
                        {"title": "Starter Book", "item": {"spawn": {"give": true, "respawn": true}, "soulbound": true}}""",
                "config/embersquesting/books/guide/book.json", """
                        {"title": "Guide", "opens": [{"entity": "minecraft:villager"}, {"block": "minecraft:lectern"}],
                         "emergency": {"items": [{"item": "minecraft:apple", "count": 2}], "cooldown": 60}}""",
                "config/embersquesting/chapters/bk/chapter.json", """
                        {"title": "Book", "celebration": {"sound": "minecraft:ui.toast.challenge_complete"}}""",
                "config/embersquesting/chapters/bk/shop.json", """
                        {"title": "Shop", "tasks": [{"type": "checkmark"}], "description": [{"type": "button", "buttons": [
                          {"label": "Buy", "click": {"action": "run_command", "value": "/eq stage add bought", "uses": 1,
                                                     "cost": {"items": ["minecraft:apple"]}}},
                          {"label": "Wait", "click": {"action": "run_command", "value": "/eq stage add waited", "cooldown": 60}},
                          {"label": "Low", "click": {"action": "run_command", "value": "/eq stage add low", "permission": 0, "uses": 5}}]}]}""",
                "config/embersquesting/chapters/clk/chapter.json", "{\"title\": \"Clicks\"}",
                "config/embersquesting/chapters/clk/note.json", """
                        {"title": "Note", "description": [{"type": "button", "buttons": [
                          {"label": "Copy", "click": {"action": "copy", "value": "hello", "uses": 1}}]}]}""",
                "config/embersquesting/chapters/bk/find.json", "{\"title\": \"Find\", \"tasks\": [{\"type\": \"checkmark\"}]}");
    }

    /**
     * Sums stack sizes over the non-equipment slots for stacks of the same item and components as
     * wanted; it is 0 when none match.
     */
    static int count(ItemStack wanted) {
        return game.player.getInventory().getNonEquipmentItems().stream()
                .filter(s -> ItemStack.isSameItemSameComponents(s, wanted)).mapToInt(ItemStack::getCount).sum();
    }

    /** Takes every stack out of the player's inventory. */
    static List<ItemStack> empty() {
        // Walks every slot of the container, then drops the empty stacks from the list it returns.
        List<ItemStack> taken = new ArrayList<>();
        for (int slot = 0; slot < game.player.getInventory().getContainerSize(); slot++) {
            taken.add(game.player.getInventory().getItem(slot));
            game.player.getInventory().setItem(slot, ItemStack.EMPTY);
        }
        return taken.stream().filter(s -> !s.isEmpty()).toList();
    }

    @Test
    void spawnBookIsGivenOnceAndKeptThroughDeath() {
        // Finds the book by registry path only, so any namespace's quest_book matches.
        ItemStack book = game.player.getInventory().getNonEquipmentItems().stream()
                .filter(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).getPath().equals("quest_book")).findFirst().orElseThrow();
        assertEquals(1, count(book), "given at the first login");
        // A second login event must not give another copy.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(game.player));
        assertEquals(1, count(book), "not again at the next");

        // Death: the whole inventory falls out, the soulbound books (a second copy, to tell them from a respawn
        // gift) stay with the player through the respawn.
        game.player.getInventory().add(book.copy());
        // Paper is an ordinary item, so it should be among the drops.
        game.player.getInventory().add(new ItemStack(Items.PAPER));
        game.player.die(new DamageSource(null, null));
        // Item entities within two blocks of the player are taken as what the death dropped.
        List<ItemStack> drops = game.server.overworld().getEntitiesOfClass(ItemEntity.class,
                game.player.getBoundingBox().inflate(2), e -> true).stream().map(ItemEntity::getItem).toList();
        assertTrue(drops.stream().noneMatch(s -> ItemStack.isSameItemSameComponents(s, book)));
        assertEquals(1, drops.stream().filter(s -> s.is(Items.PAPER)).count());
        // Two copies were held at death and two come back, so the respawn gift added nothing.
        game.server.getPlayerList().respawn(game.player, false, Entity.RemovalReason.KILLED);
        assertEquals(2, count(book), "restored, not doubled by the respawn gift");

        // A player who lost the book gets a new one at respawn.
        empty();
        game.player.die(new DamageSource(null, null));
        game.server.getPlayerList().respawn(game.player, false, Entity.RemovalReason.KILLED);
        assertEquals(1, count(book));
    }

    @Test
    void clickingAnOpenerEntityOrBlockOpensItsBook() {
        // The guide's first opener names only the entity type, so any villager matches.
        var villager = EntityTypes.VILLAGER.create(game.player.level(), EntitySpawnReason.COMMAND);
        var click = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(game.player, InteractionHand.MAIN_HAND, villager));
        assertTrue(click.isCanceled());
        assertNotNull(game.mc.gui.screen());
        assertEquals("guide", QuestScreen.book());
        game.mc.setScreen(null);
        BlockPos pos = new BlockPos(1, 0, 1);
        game.player.level().setBlockAndUpdate(pos, Blocks.LECTERN.defaultBlockState());
        assertTrue(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(game.player, InteractionHand.MAIN_HAND, pos)).isCanceled());
        assertNotNull(game.mc.gui.screen());
        game.mc.setScreen(null);
    }

    @Test
    void emergencyPackIsGivenOncePerCooldown() throws InterruptedException {
        // The tick lets the server's grant reach the inventory before counting: the pack's two
        // apples.
        Emergency.claim("guide");
        ticks(1);
        assertEquals(2, count(new ItemStack(Items.APPLE)));
        // 60 seconds, or 59 when a second passed since the claim on a slow machine.
        assertTrue(Emergency.remaining("guide") >= 59 && Emergency.remaining("guide") <= 60);
        Thread.sleep(600);
        // A second claim inside the 60 second cooldown adds nothing, so the count stays at 2.
        Emergency.claim("guide");
        ticks(1);
        assertEquals(2, count(new ItemStack(Items.APPLE)));
    }

    /** Clicks the n-th button of bk/shop as the client does, after the server's half-second guard. */
    static List<String> click(int n) throws InterruptedException {
        Thread.sleep(600);
        var quest = ClientQuests.book().quest("bk/shop");
        // The first description entry holds the button group. n indexes its buttons: 0 is Buy, 1
        // is Wait and 2 is Low.
        ClickAction action = ((HasActions) quest.description().getFirst().right().orElseThrow()).actions().get(n);
        // What the server tells the player at once, before the tick that shows the client's chat.
        List<String> said = new ArrayList<>(told(() -> ClickActions.run(quest.id(), quest.chapter(), action)));
        // ticks(1) returns the lines the client shows on the next tick, appended after the
        // server's immediate replies.
        said.addAll(ticks(1));
        return said;
    }

    @Test
    void serverClickActionsChargeTheirGateAndRunAtTheirLevel() throws InterruptedException {
        // With nothing in the inventory, Buy cannot pay its one apple.
        empty();
        assertEquals(List.of("You cannot pay the cost"), click(0));
        // Selects bk/shop in the screen so that find can reach the Buy button.
        QuestScreen.select("bk/shop");
        assertFalse(find("button", "Buy").isActive());
        // The button opens once the apples reach the client's copy of the inventory.
        game.player.getInventory().add(new ItemStack(Items.APPLE, 3));
        // Ten ticks let the added apples sync to the client's inventory.
        ticks(10);
        assertTrue(find("button", "Buy").isActive());
        game.mc.setScreen(null);
        // Paying one apple leaves 3 - 1 = 2.
        assertEquals(List.of("Added stage bought to Player"), click(0));
        assertEquals(2, count(new ItemStack(Items.APPLE)));
        // Buy allows one use, so a second click is refused.
        assertEquals(List.of("No uses left"), click(0));

        // The first Wait click starts its 60 second cooldown; its output is not checked.
        click(1);
        // 60 seconds or 59, as the clock's second turns.
        assertTrue(click(1).getFirst().matches("Wait (1m|59s) before using this again"));
        // Low runs at permission level 0, and the reply is the parser's error pointing at the
        // command text instead of an added stage.
        assertEquals(List.of("Incorrect argument for command", "eq stage add low<--[HERE]"), click(2));
    }

    @Test
    void aGatedClientClickRunsWhenTheServerApprovesIt() throws InterruptedException {
        var quest = ClientQuests.book().quest("clk/note");
        // The note's only button is a client-side copy action limited to one use.
        ClickAction copy = ((HasActions) quest.description().getFirst().right().orElseThrow()).actions().getFirst();
        // After the server's half-second guard against bursts of clicks.
        Thread.sleep(600);
        ClickActions.run(quest.id(), quest.chapter(), copy);
        ticks(1);
        assertEquals("hello", game.mc.keyboardHandler.getClipboard());
        // The use is counted under the quest id joined to the action key by #.
        assertEquals(1, ClickUses.used(quest.id() + "#" + copy.key()));

        // Clears the clipboard so a second copy would show.
        game.mc.keyboardHandler.setClipboard("");
        Thread.sleep(600);
        ClickActions.run(quest.id(), quest.chapter(), copy);
        // With its one use spent, the server refuses and the clipboard stays empty.
        assertEquals(List.of("No uses left"), ticks(1));
        assertEquals("", game.mc.keyboardHandler.getClipboard());
    }

    @Test
    void finishingAChapterCelebratesIt() {
        var played = game.mc.getSoundManager().played;
        // bk/find is still open, so finishing bk/shop alone plays no chapter sound.
        run("/eq complete bk/shop");
        assertTrue(played.stream().noneMatch(s -> s.getLocation().toString().equals("minecraft:ui.toast.challenge_complete")));
        // bk/find is the chapter's last quest, so completing it plays the configured celebration
        // sound.
        run("/eq complete bk/find");
        assertTrue(played.stream().anyMatch(s -> s.getLocation().toString().equals("minecraft:ui.toast.challenge_complete")));
    }
}
