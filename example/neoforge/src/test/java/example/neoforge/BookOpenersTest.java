/*
 * Posts NeoForge interaction events straight to the event bus and checks when a book opener fires.
 * An opener that fires cancels the event and leaves its book's name in QuestScreen.book(). A
 * datapack tag supplies the block set for the shelf opener.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pellatec.embersquesting.client.ui.QuestScreen;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.VillagerData;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.npc.villager.VillagerType;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Book openers that need more than the clicked thing's id: a villager's profession, a block tag, sneaking. */
class BookOpenersTest extends GameTest {
    @BeforeAll
    static void up() throws Exception {
        // The tag eq:shelves holds the bookshelf. The library book opens on a villager only when
        // it is a librarian; the shelf book opens on a block in that tag, and only while the
        // player sneaks.
        start(EXAMPLE, "world/datapacks/eq/data/eq/tags/block/shelves.json", "{\"values\": [\"minecraft:bookshelf\"]}",
                "config/embersquesting/books/library/book.json",
                "{\"title\": \"Library\", \"opens\": [{\"entity\": \"minecraft:villager\", \"profession\": \"minecraft:librarian\"}]}",
                "config/embersquesting/books/shelf/book.json", "{\"title\": \"Shelf\", \"opens\": [{\"block\": \"#eq:shelves\", \"sneak\": true}]}");
    }

    @Test
    void aVillagerOfTheProfessionOpensItsBook() {
        // The villager is only created, never added to the world; the event just needs an entity
        // to carry.
        var villager = EntityTypes.VILLAGER.create(game.player.level(), EntitySpawnReason.COMMAND);
        villager.setVillagerData(new VillagerData(Holder.direct(new VillagerType()),
                BuiltInRegistries.VILLAGER_PROFESSION.getOrThrow(VillagerProfession.FARMER), 1));
        // A farmer does not match the librarian profession, so the event is not canceled and no
        // book opens.
        assertFalse(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(game.player, InteractionHand.MAIN_HAND, villager)).isCanceled());
        villager.setVillagerData(new VillagerData(Holder.direct(new VillagerType()),
                BuiltInRegistries.VILLAGER_PROFESSION.getOrThrow(VillagerProfession.LIBRARIAN), 1));
        // Once the villager is a librarian the opener fires and cancels the click.
        assertTrue(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(game.player, InteractionHand.MAIN_HAND, villager)).isCanceled());
        assertEquals("library", QuestScreen.book());
        // Closes the screen so later tests start with none open.
        game.mc.setScreen(null);
    }

    @Test
    void aBlockOfTheTagOpensItsBookOnlyWhenSneaking() {
        BlockPos pos = new BlockPos(2, 0, 2);
        game.player.level().setBlockAndUpdate(pos, Blocks.BOOKSHELF.defaultBlockState());
        // Without sneaking the bookshelf click passes through.
        assertFalse(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(game.player, InteractionHand.MAIN_HAND, pos)).isCanceled());
        game.player.setShiftKeyDown(true);
        assertTrue(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(game.player, InteractionHand.MAIN_HAND, pos)).isCanceled());
        // Sneaking is switched off before the assertion, so a failing check cannot leave the
        // player sneaking for later tests.
        game.player.setShiftKeyDown(false);
        assertEquals("shelf", QuestScreen.book());
        game.mc.setScreen(null);
    }
}
