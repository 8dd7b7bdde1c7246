/*
 * Checks what claiming a quest gives the player for each reward type. The setup writes chapter rt
 * with one quest per group of rewards, plus a datapack holding an advancement and a loot table and
 * a reward table named pair. Each test claims its quest through claim, which drops the inventory
 * line from the reply. It then inspects the player, the stage list, the bank or the chapter list.
 * Some rewards are checked in more detail: the attribute reward through its stored penalty entry
 * and the events that restore it, and the custom reward through a listener that is registered for
 * just that test.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pellatec.embersquesting.platform.PlatformHelper;
import dev.pellatec.embersquesting.reward.CustomReward;
import dev.pellatec.embersquesting.server.QuestEvents;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The reward types: what claiming a quest with each gives the player. */
class RewardTypesTest extends GameTest {
    /** A quest file in chapter rt with one checkmark task and the given rewards. */
    static String[] quest(String name, String rewards) {
        return new String[] {"config/embersquesting/chapters/rt/" + name + ".json",
                "{\"title\": \"" + name + "\", \"tasks\": [{\"type\": \"checkmark\"}], \"rewards\": [" + rewards + "]}"};
    }

    @BeforeAll
    static void up() throws Exception {
        // The advancement has only impossible criteria, so only the reward can complete it. The
        // loot table always yields 4 feathers.
        List<String> files = new ArrayList<>(List.of("config/embersquesting/chapters/rt/chapter.json", "{\"title\": \"Rewards\"}",
                "config/embersquesting/chapters/secret/chapter.json", "{\"title\": \"Secret\"}",
                "world/datapacks/test/pack.mcmeta", "{\"pack\": {\"description\": \"test\", \"pack_format\": 88}}",
                "world/datapacks/test/data/test/advancement/goal.json", "{\"criteria\": {\"a\": {\"trigger\": \"minecraft:impossible\"}, "
                        + "\"b\": {\"trigger\": \"minecraft:impossible\"}}}",
                "world/datapacks/test/data/test/loot_table/chest.json", "{\"pools\": [{\"rolls\": 1, \"entries\": [{\"type\": \"minecraft:item\", "
                        + "\"name\": \"minecraft:feather\", \"functions\": [{\"function\": \"minecraft:set_count\", \"count\": 4}]}]}]}",
                "config/embersquesting/reward_tables/pair.json",
                "{\"options\": [{\"type\": \"item\", \"item\": \"minecraft:apple\"}, {\"type\": \"item\", \"item\": \"minecraft:paper\"}]}"));
        // One quest per reward group: gifts, commands, picks, bank, learn, hide, show, slow,
        // custom and find.
        for (String[] quest : List.of(
                quest("gifts", """
                        {"type": "item", "item": "minecraft:iron_ingot", "count": 70},
                        {"type": "xp", "levels": 3, "points": 5},
                        {"type": "effect", "effect": "minecraft:speed", "seconds": 10, "amplifier": 1},
                        {"type": "stage", "stage": "gifted"},
                        {"type": "stage", "stage": "old", "remove": true}"""),
                quest("commands", """
                        {"type": "command", "command": "/eq stage add {p}.{team}.{x}.{y}.{z}"},
                        {"type": "command", "command": "eq complete {quest}", "silent": false},
                        {"type": "command", "command": "eq stage add low", "permission": 0, "silent": false}"""),
                quest("picks", """
                        {"type": "choice", "options": [{"type": "item", "item": "minecraft:apple"}, {"type": "item", "item": "minecraft:paper"}]},
                        {"type": "random", "options": [{"type": "item", "item": "minecraft:gold_nugget", "weight": 3}], "rolls": 2},
                        {"type": "table", "table": "pair", "mode": "all"}"""),
                quest("bank", """
                        {"type": "fluid", "fluid": "minecraft:water", "amount": 1500},
                        {"type": "resource", "resource": "botania:mana", "amount": 300}"""),
                quest("learn", """
                        {"type": "recipe", "recipes": ["minecraft:cake"]},
                        {"type": "advancement", "advancement": "test:goal"},
                        {"type": "loot_table", "table": "test:chest"}"""),
                quest("hide", "{\"type\": \"chapter\", \"chapter\": \"secret\", \"action\": \"hide\"}"),
                quest("show", "{\"type\": \"chapter\", \"chapter\": \"secret\"}"),
                quest("slow", "{\"type\": \"attribute\", \"attribute\": \"minecraft:movement_speed\", \"amount\": -0.5, "
                        + "\"operation\": \"add_multiplied_total\", \"seconds\": 3}"),
                quest("custom", "{\"type\": \"custom\", \"id\": \"test:gem\"}"),
                quest("find", "{\"type\": \"locate\", \"kind\": \"entity\", \"ref\": \"minecraft:pig\", \"radius\": 16, \"compass\": true}"))) {
            files.addAll(List.of(quest));
        }
        start(EXAMPLE, files.toArray(String[]::new));
    }

    /** Completes and claims a quest of chapter rt; returns what the claim printed but the inventory line. */
    static List<String> claim(String name, String... choice) {
        run("/eq complete rt/" + name);
        // The "Inventory: " line is dropped so the expected lists need not follow what the
        // inventory holds.
        return run("/eq claim rt/" + name + (choice.length > 0 ? " " + choice[0] : "")).stream()
                .filter(line -> !line.startsWith("Inventory: ")).toList();
    }

    static List<String> stages() {
        // Takes the text between the first '[' and the final character and splits it on ", ". For
        // example, "stages [a, b]" gives [a, b], and an empty list gives a single empty string.
        String line = run("/eq stage list").getFirst();
        return List.of(line.substring(line.indexOf('[') + 1, line.length() - 1).split(", "));
    }

    @Test
    void itemXpEffectAndStageRewardsReachThePlayer() {
        // Added first so that the "remove" reward has a stage to take away.
        run("/eq stage add old");
        assertEquals(List.of("Claimed the rewards of quest rt/gifts"), claim("gifts"));
        // 70 iron ingots arrive as a full stack of 64 and a stack of 6.
        assertEquals(List.of(64, 6), game.player.getInventory().getNonEquipmentItems().stream()
                .filter(s -> s.is(Items.IRON_INGOT)).map(s -> s.getCount()).toList());
        assertEquals(3, game.player.experienceLevel);
        assertEquals(5, game.player.totalExperience);
        // The effect's amplifier of 1 from the reward is kept unchanged.
        assertEquals(1, game.player.getEffect(MobEffects.SPEED).getAmplifier());
        assertTrue(stages().contains("gifted"));
        assertFalse(stages().contains("old"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void recipeAdvancementAndLootTableRewardsReachThePlayer() throws ReflectiveOperationException {
        assertEquals(List.of("Claimed the rewards of quest rt/learn"), claim("learn"));
        // The stand-in keeps the recipes a player knows where the game's recipe book would show them.
        Field known = ServerPlayer.class.getDeclaredField("knownRecipes");
        known.setAccessible(true);
        assertEquals(Set.of(ResourceKey.create(Registries.RECIPE, Identifier.parse("minecraft:cake"))), known.get(game.player));
        var goal = game.server.getAdvancements().get(Identifier.parse("test:goal"));
        // The criteria can never trigger on their own, so a finished advancement means the reward
        // granted it.
        assertTrue(game.player.getAdvancements().getOrStartProgress(goal).isDone());
        assertEquals(4, count(Items.FEATHER));
    }

    @Test
    void commandRewardFillsPlaceholdersAndRunsAtItsOwnLevel() {
        // The second command runs "eq complete" on a quest that is already complete and is not
        // silent, so its reply appears. The third runs at permission 0 and fails with the parser's
        // error, so the stage low is never added.
        assertEquals(List.of("Quest rt/commands was already complete for Player",
                "Incorrect argument for command", "eq stage add low<--[HERE]",
                "Claimed the rewards of quest rt/commands"), claim("commands"));
        // The leading slash is accepted. The expected stage shows {p} and {team} both giving the
        // scoreboard name and {x}.{y}.{z} giving 0.0.0.
        assertTrue(stages().contains("Player.Player.0.0.0"));
        assertFalse(stages().contains("low"));
    }

    @Test
    void choiceRandomAndTableRewardsResolveToTheirPicks() {
        assertEquals(List.of("Claimed the rewards of quest rt/picks"), claim("picks", "1"));
        // Choice 1 gives one paper. The only random option is drawn twice, giving two nuggets.
        // Table mode all gives one apple and one paper, so paper totals 2.
        assertEquals(List.of(1, 2, 2), List.of(count(Items.APPLE), count(Items.PAPER), count(Items.GOLD_NUGGET)));
    }

    @Test
    void fluidAndResourceRewardsCreditTheBank() {
        // Each bank reward replies with its amount, and the fluid reply uses a thousands
        // separator.
        assertEquals(List.of("Added to the bank: 1,500 mB of block.minecraft.water", "Added to the bank: 300 Mana",
                "Claimed the rewards of quest rt/bank"), claim("bank"));
        // A player without a team banks as his own team; the server bank is apart.
        assertEquals(List.of("Team bank: 1,500 mB of block.minecraft.water, 300 Mana", "Server bank: The bank is empty"),
                run("/eq bank"));
    }

    @Test
    void chapterRewardsHideAndShowAChapter() {
        claim("hide");
        // Only the secret chapter's line is kept, and it ends in its current visibility.
        assertEquals(List.of("secret hidden"), run("/eq chapter list").stream().filter(l -> l.startsWith("secret ")).toList());
        claim("show");
        assertEquals(List.of("secret shown"), run("/eq chapter list").stream().filter(l -> l.startsWith("secret ")).toList());
    }

    @Test
    void attributeRewardIsATimedModifierReappliedOnRespawnAndLogin() {
        var speed = game.player.getAttribute(Attributes.MOVEMENT_SPEED);
        claim("slow");
        // -0.5 with add_multiplied_total halves the base speed of 0.7 to 0.35.
        assertEquals(0.35, speed.getValue(), 1e-9);
        // A respawned player is a fresh entity: its transient modifiers are gone until the mod puts them back.
        CompoundTag penalty = PlatformHelper.getInstance().persistentData(game.player).getListOrEmpty("embersquesting:penalties").getCompoundOrEmpty(0);
        speed.removeModifier(Identifier.parse(penalty.getStringOr("id", "")));
        assertEquals(0.7, speed.getValue(), 1e-9);
        // Posting the respawn event makes the mod apply the stored modifier again, bringing the
        // speed back to 0.35.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(game.player));
        assertEquals(0.35, speed.getValue(), 1e-9);
        // So is a player logging in again.
        speed.removeModifier(Identifier.parse(penalty.getStringOr("id", "")));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(game.player));
        assertEquals(0.35, speed.getValue(), 1e-9);
        // 60 ticks at 20 per second cover the 3-second duration, after which the modifier is
        // swept.
        ticks(60);
        assertEquals(0.7, speed.getValue(), 1e-9, "swept once its 3 seconds are up");
    }

    @Test
    void customRewardGoesToTheListenerThatHandlesIt() {
        List<String> got = new ArrayList<>();
        // register returns a Runnable that removes the listener. handles picks rewards by id, and
        // customReward records each call and returns true.
        Runnable off = QuestEvents.register(new QuestEvents.Listener() {
            @Override public boolean handles(CustomReward reward) { return reward.id().equals("test:gem"); }
            @Override public boolean customReward(ServerPlayer player, CustomReward reward) {
                return got.add(player.getScoreboardName() + " " + reward.id());
            }
        });
        try {
            assertEquals(List.of("Claimed the rewards of quest rt/custom"), claim("custom"));
        } finally {
            off.run();
        }
        assertEquals(List.of("Player test:gem"), got);
    }

    @Test
    void locateRewardFindsTheNearestEntityAndGivesACompass() {
        var pig = EntityTypes.PIG.create(game.player.level(), EntitySpawnReason.COMMAND);
        pig.setPos(3, 0, 4);
        game.player.level().addFreshEntity(pig);
        // Vanilla's language file is not in the game folder, so the pig's name shows as its key.
        assertEquals(List.of("entity.minecraft.pig found at 3, 0, 4 (6)", "Claimed the rewards of quest rt/find"), claim("find"));
        // "compass": true adds exactly one compass to the inventory.
        assertEquals(1, count(Items.COMPASS));
    }
}
