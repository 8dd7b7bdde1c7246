/*
 * Checks two locate paths in a chapter of its own. One is a biome locate given as a quest reward,
 * whose search finishes in the ticks after the claim. The other is an entity locate in a quest
 * description that also hands out a compass. The second test sends the same locate twice and
 * checks that the player still holds one compass and that the locate's key is recorded in the
 * player's persistent data.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.LocateResults;
import dev.pellatec.embersquesting.net.C2SLocatePayload;
import dev.pellatec.embersquesting.platform.NetworkHelper;
import dev.pellatec.embersquesting.platform.PlatformHelper;
import dev.pellatec.embersquesting.quest.content.LocateContent;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Locates the other tests have not: a biome searched over ticks, and a locate's compass given once for good. */
class LocateSearchTest extends GameTest {
    @BeforeAll
    static void up() throws Exception {
        // The desert reward searches for the biome within radius 64. The cow description has an
        // entity locate with compass on and cooldown 0, so the test's second request is searched
        // again.
        start(EXAMPLE, "config/embersquesting/chapters/loc/chapter.json", "{\"title\": \"Locate\"}",
                "config/embersquesting/chapters/loc/desert.json", "{\"title\": \"Desert\", \"tasks\": [{\"type\": \"checkmark\"}], "
                        + "\"rewards\": [{\"type\": \"locate\", \"kind\": \"biome\", \"ref\": \"minecraft:desert\", \"radius\": 64}]}",
                "config/embersquesting/chapters/loc/cow.json", "{\"title\": \"Cow\", \"tasks\": [{\"type\": \"checkmark\"}], \"description\": ["
                        + "{\"type\": \"locate\", \"kind\": \"entity\", \"ref\": \"minecraft:cow\", \"radius\": 16, \"compass\": true, \"cooldown\": 0}]}");
    }

    @Test
    void aBiomeIsSearchedOverTheNextTicks() {
        var level = game.server.overworld();
        // The level's biome is set to desert so the search finds it by the player; plains is set
        // back at the end so later tests do not find desert.
        level.setBiome(level.registryAccess().lookupOrThrow(Registries.BIOME).get(Identifier.parse("minecraft:desert")).orElseThrow());
        game.player.setPos(10.5, 64, 10.5);
        // The quest is completed first so that its rewards can be claimed.
        run("/eq complete loc/desert");
        // The claim answers at once; the search runs in the server ticks after it.
        assertEquals(List.of("Claimed the rewards of quest loc/desert", "Desert found at 10, 64, 10 (0)"),
                said(run("/eq claim loc/desert")));
        level.setBiome(level.registryAccess().lookupOrThrow(Registries.BIOME).get(Identifier.parse("minecraft:plains")).orElseThrow());
    }

    @Test
    void aLocatesCompassIsGivenOnlyOnce() throws InterruptedException {
        // The cow stands 5 blocks from the player along x, well inside the locate's radius of 16.
        var cow = EntityTypes.COW.create(game.player.level(), EntitySpawnReason.COMMAND);
        cow.setPos(5, 0, 0);
        game.player.level().addFreshEntity(cow);
        game.player.setPos(0, 0, 0);
        // The payload names the locate by the key of the content in the client's copy of the
        // quest.
        String key = ((LocateContent) ClientQuests.book().quest("loc/cow").description().getFirst().right().orElseThrow()).key();
        NetworkHelper.getInstance().sendToServer(new C2SLocatePayload("loc/cow", key));
        // One tick lets the server handle the request and hand out the compass.
        ticks(1);
        assertEquals(1, count(Items.COMPASS));
        // Elsewhere, so the search runs again rather than answering from the cache.
        game.player.setPos(1, 0, 0);
        // This waits longer than the half second the server needs between one player's locate
        // requests.
        Thread.sleep(600);
        NetworkHelper.getInstance().sendToServer(new C2SLocatePayload("loc/cow", key));
        ticks(1);
        // The second search still finds the cow at 5, 0, 0.
        assertEquals(new BlockPos(5, 0, 0), LocateResults.get("loc/cow", key).pos().orElseThrow().pos());
        assertEquals(1, count(Items.COMPASS));
        // The key is stored once in the player's located_compasses list, even though the locate
        // was answered twice.
        assertEquals(List.of(StringTag.valueOf(key)),
                List.copyOf(PlatformHelper.getInstance().persistentData(game.player).getListOrEmpty("embersquesting:located_compasses")));
    }
}
