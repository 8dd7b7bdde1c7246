/*
 * Checks a death and a respawn through Fabric's events. A quest set to fail on death becomes
 * failed, the items the player carried drop except the soulbound quest book, and the respawned
 * player has that book again. The death event and the respawn event are fired by hand after the
 * game's own die and respawn calls.
 */
package example.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Death through Fabric's own code: the death-loot mixin, then a respawn that carries the persisted attachment over. */
class FabricDeathTest extends GameTest {
    @BeforeAll
    static void up() throws Exception {
        start(EXAMPLE, "config/embersquesting/book.json",
                "{\"title\": \"Starter Book\", \"item\": {\"spawn\": {\"give\": true}, \"soulbound\": true}}",
                "config/embersquesting/chapters/life/chapter.json", "{\"title\": \"Life\"}",
                "config/embersquesting/chapters/life/survive.json", "{\"title\": \"Survive\", \"accept\": true, "
                        + "\"tasks\": [{\"type\": \"checkmark\"}], \"fail\": {\"on\": [{\"type\": \"death\"}], \"retry\": {\"type\": \"never\"}}}");
    }

    /**
     * Writes each non-empty stack as its count and item id, so item lists compare as plain
     * strings.
     */
    static List<String> items(List<ItemStack> stacks) {
        return stacks.stream().filter(s -> !s.isEmpty()).map(s -> s.getCount() + " " + BuiltInRegistries.ITEM.getKey(s.getItem())).toList();
    }

    @Test
    void deathFailsTheQuestAndKeepsTheSoulboundBookForTheRespawn() {
        run("/eq accept life/survive");
        game.player.getInventory().add(new ItemStack(Items.APPLE, 3));
        // A bare damage source built with null arguments.
        DamageSource fall = new DamageSource(null, null);
        game.player.die(fall);
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(game.player, fall);

        // Only the three apples lie within two blocks of the player; the soulbound book is not
        // among the dropped items.
        assertEquals(List.of("3 minecraft:apple"), items(game.server.overworld()
                .getEntitiesOfClass(ItemEntity.class, game.player.getBoundingBox().inflate(2), e -> true).stream()
                .map(ItemEntity::getItem).toList()));
        // The third dump line shows that the death failed the quest accepted above.
        assertEquals("life/survive FAILED [0]", run("/eq dump").get(2));

        // The server builds the new player, and then the after-respawn event runs with the old and
        // new players; afterwards the new inventory holds just the book.
        ServerPlayer respawned = game.server.getPlayerList().respawn(game.player, false, Entity.RemovalReason.KILLED);
        ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(game.player, respawned, false);
        assertEquals(List.of("1 embersquesting:quest_book"), items(respawned.getInventory().getNonEquipmentItems()));
    }
}
