/*
 * Tests the condition types two ways. As a quest's start gate, it reads what the client is told
 * about each gate quest after a poll; as a task's while wrapper, it checks quest state from /eq
 * dump. Setup writes one quest per GATES and BAD entry, plus flow quests, an advancement and a
 * biome tag. Each test then changes the shared player or world as the game would, calls blocked()
 * for the gates it covers, and resets what it changed. For one-condition gates, 0 in blocked()
 * means held back and -1 means open.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.pellatec.embersquesting.client.ClientQuests;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.stats.Stats;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The condition types as a quest's start gate (what the client is told blocks each quest, one quest per
 * condition) and as a task's while wrapper, with the player's and the world's state set as the game sets it.
 */
class ConditionsTest extends GameTest {
    /** Quest gate/<name> starts once its one start condition holds ("first" has two). */
    static final Map<String, String> GATES = Map.ofEntries(
            Map.entry("holding", "{'type':'holding','item':'minecraft:stick','hand':'off'}"),
            Map.entry("inventory", "{'type':'inventory','item':'minecraft:apple','count':5}"),
            Map.entry("equipped", "{'type':'equipped','item':'minecraft:iron_chestplate','slot':'chest'}"),
            Map.entry("curios", "{'type':'curios','item':'minecraft:stick'}"),
            Map.entry("health", "{'type':'health','max':10}"),
            Map.entry("hunger", "{'type':'hunger','min':18}"),
            Map.entry("xp_level", "{'type':'xp_level','min':5}"),
            Map.entry("effect", "{'type':'effect','effect':'minecraft:speed','amplifier':1}"),
            Map.entry("gamemode", "{'type':'gamemode','gamemode':['creative','spectator']}"),
            Map.entry("tag", "{'type':'tag','tag':'chosen'}"),
            Map.entry("team", "{'type':'team','team':'red'}"),
            Map.entry("score", "{'type':'score','objective':'kills','min':3}"),
            Map.entry("stage", "{'type':'stage','stage':'gate_open'}"),
            Map.entry("quest", "{'type':'quest','quest':'gate/target'}"),
            Map.entry("advancement", "{'type':'advancement','advancement':'eq:explore'}"),
            Map.entry("criterion", "{'type':'advancement','advancement':'eq:explore','criterion':'cave'}"),
            Map.entry("player_data", "{'type':'player_data','path':'skills.level','value':'3'}"),
            Map.entry("stat", "{'type':'stat','stat':'minecraft:jump','min':10}"),
            Map.entry("kubejs", "{'type':'kubejs','id':'always'}"),
            Map.entry("mod_loaded", "{'type':'mod_loaded','mod':'embersquesting'}"),
            Map.entry("mod_missing", "{'type':'mod_loaded','mod':'jei'}"),
            Map.entry("state", "{'type':'state','state':'sneaking'}"),
            Map.entry("predicate", "{'type':'predicate','predicate':'eq:sneaky'}"),
            Map.entry("riding", "{'type':'riding','entity':'minecraft:horse'}"),
            Map.entry("standing_on", "{'type':'standing_on','block':'minecraft:grass_block'}"),
            Map.entry("near_entity", "{'type':'near_entity','entity':'minecraft:zombie','radius':5,'count':2}"),
            Map.entry("time", "{'type':'time','min':20000,'max':2000}"),
            Map.entry("day", "{'type':'day','min':3}"),
            Map.entry("moon_phase", "{'type':'moon_phase','phase':[4,5]}"),
            Map.entry("rain", "{'type':'weather','weather':'rain'}"),
            Map.entry("snow", "{'type':'weather','weather':'snow'}"),
            Map.entry("thunder", "{'type':'weather','weather':'thunder'}"),
            Map.entry("difficulty", "{'type':'difficulty','difficulty':'hard'}"),
            Map.entry("dimension", "{'type':'dimension','dimension':'minecraft:the_nether'}"),
            Map.entry("biome", "{'type':'biome','biome':'minecraft:desert'}"),
            Map.entry("biome_tag", "{'type':'biome','biome':'#eq:hot'}"),
            Map.entry("area", "{'type':'area','from':[10,0,10],'to':[20,10,20]}"),
            Map.entry("height", "{'type':'height','min':100}"),
            Map.entry("sky", "{'type':'sky','sky':false}"),
            Map.entry("light", "{'type':'light','max':7}"),
            Map.entry("structure", "{'type':'structure','structure':'minecraft:village_plains'}"),
            Map.entry("not", "{'type':'not','condition':{'type':'tag','tag':'cursed'}}"),
            Map.entry("any", "{'type':'any','conditions':[{'type':'tag','tag':'knight'},{'type':'tag','tag':'mage'}]}"),
            Map.entry("all", "{'type':'all','conditions':[{'type':'tag','tag':'knight'},{'type':'tag','tag':'mage'}]}"),
            Map.entry("first", "{'type':'tag','tag':'first'},{'type':'tag','tag':'second'}"));

    /** Quests badgates/<name> whose start condition cannot be read. */
    static final Map<String, String> BAD = Map.of(
            "unbounded", "{'type':'health'}",
            "inverted", "{'type':'xp_level','min':5,'max':2}",
            "empty", "{'type':'any','conditions':[]}",
            "unknown", "{'type':'weathr','weather':'rain'}",
            "badpath", "{'type':'player_data','path':'a..b'}",
            "late", "{'type':'time','min':0,'max':30000}");

    @BeforeAll
    static void up() throws Exception {
        // Path and content pairs: the gate/target quest that the quest gate points at, three flow
        // quests whose tasks carry while conditions, an advancement with two impossible-trigger
        // criteria so only direct awards grant them, and an eq:hot biome tag holding the desert.
        List<String> files = new ArrayList<>(List.of(
                "config/embersquesting/chapters/gate/chapter.json", "{\"title\": \"Gate\"}",
                "config/embersquesting/chapters/gate/target.json", json("{'title':'T','tasks':[{'type':'checkmark'}],"
                        + "'rewards':[{'type':'item','item':'minecraft:stick'}]}"),
                "config/embersquesting/chapters/flow/chapter.json", "{\"title\": \"Flow\"}",
                "config/embersquesting/chapters/badgates/chapter.json", "{\"title\": \"Bad\"}",
                "config/embersquesting/chapters/flow/held.json", json("{'title':'T','tasks':[{'type':'stage','stage':'held',"
                        + "'while':[{'type':'holding','item':'minecraft:stick'}]}]}"),
                "config/embersquesting/chapters/flow/at_target.json", json("{'title':'T','tasks':[{'type':'break_block',"
                        + "'block':'minecraft:stone','while':[{'type':'height','min':50,'at':'target'}]}]}"),
                "config/embersquesting/chapters/flow/at_player.json", json("{'title':'T','tasks':[{'type':'break_block',"
                        + "'block':'minecraft:stone','while':[{'type':'height','min':50}]}]}"),
                "world/datapacks/eq/data/eq/advancement/explore.json",
                json("{'criteria':{'cave':{'trigger':'minecraft:impossible'},'peak':{'trigger':'minecraft:impossible'}}}"),
                "world/datapacks/eq/data/eq/tags/worldgen/biome/hot.json", json("{'values':['minecraft:desert']}")));
        // Each GATES and BAD entry becomes a quest in its chapter whose start array holds the
        // entry text as is. "first", with its two objects, becomes a two-condition gate; every
        // other entry is a single condition.
        Map.of("gate", GATES, "badgates", BAD).forEach((chapter, gates) -> gates.forEach((name, start) -> {
            files.add("config/embersquesting/chapters/" + chapter + "/" + name + ".json");
            files.add(json("{'title':'" + name + "','start':[" + start + "],'tasks':[{'type':'checkmark'}]}"));
        }));
        start(EXAMPLE, files.toArray(String[]::new));
    }

    /**
     * Lets the JSON here be written with single quotes; an apostrophe inside a value would also
     * turn into a double quote.
     */
    static String json(String quoted) {
        return quoted.replace('\'', '"');
    }

    /** After a start-gate poll, the index of the first failing start condition the client holds per quest, -1 for none. */
    static List<Integer> blocked(String... quests) {
        // Twenty ticks are run so the server can poll the start gates and the client receive the
        // result before startBlocked is read. Names get the gate/ chapter prefix here.
        ticks(20);
        return Arrays.stream(quests).map(q -> ClientQuests.startBlocked("gate/" + q)).toList();
    }

    static String dump(String quest) {
        // Unlike CompatTest.quest, a quest missing from the dump throws here.
        return run("/eq dump").stream().filter(line -> line.startsWith(quest + " ")).findFirst().orElseThrow();
    }

    /**
     * Creates the entity in the player's level with the COMMAND spawn reason, places it and adds
     * it, returning it so callers can ride or move it.
     */
    static <T extends Entity> T spawn(EntityType<T> type, double x, double y, double z) {
        T entity = type.create(game.player.level(), EntitySpawnReason.COMMAND);
        entity.setPos(x, y, z);
        game.player.level().addFreshEntity(entity);
        return entity;
    }

    /**
     * Looks up a vanilla biome by path in the server's registry, throwing if it is absent.
     */
    static Holder<Biome> biome(String name) {
        return game.server.registryAccess().lookupOrThrow(Registries.BIOME).get(Identifier.withDefaultNamespace(name)).orElseThrow();
    }

    @Test
    void itemsInHandInventoryAndArmour() {
        var player = game.player;
        // Each gate fails at first, since the player holds and wears none of the items.
        assertEquals(List.of(0, 0, 0, 0), blocked("holding", "inventory", "equipped", "curios"));
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.STICK));
        player.getInventory().setItem(1, new ItemStack(Items.APPLE, 2));
        player.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.IRON_CHESTPLATE));
        // Near misses: the stick is in the main hand where the gate wants the off hand, 2 apples
        // fall short of 5, and the chestplate sits in the feet slot.
        assertEquals(List.of(0, 0, 0, 0), blocked("holding", "inventory", "equipped", "curios"), "wrong hand, too few, wrong slot");
        player.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.STICK));
        player.getInventory().setItem(2, new ItemStack(Items.APPLE, 3));
        player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE));
        // Two stacks add up; without Curios nothing is worn in a curio slot.
        assertEquals(List.of(-1, -1, -1, 0), blocked("holding", "inventory", "equipped", "curios"));
        // Empties every slot up to the inventory's container size so the shared player starts the
        // next test without these items.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) player.getInventory().setItem(slot, ItemStack.EMPTY);
    }

    @Test
    void healthHungerExperienceEffectsAndGameMode() {
        var player = game.player;
        // A fresh player passes only the hunger gate (min 18). Health max 10 fails at full health,
        // level 0 is below 5, there is no speed effect, and survival is not a listed mode.
        assertEquals(List.of(0, -1, 0, 0, 0), blocked("health", "hunger", "xp_level", "effect", "gamemode"));
        player.setHealth(6);
        player.getFoodData().setFoodLevel(6);
        player.giveExperienceLevels(4);
        player.addEffect(new MobEffectInstance(MobEffects.SPEED, 600, 0));
        player.gameMode.changeGameModeForPlayer(GameType.ADVENTURE);
        // Health 6 meets max 10, but food 6 drops below 18; level 4, speed amplifier 0 and
        // adventure mode still miss.
        assertEquals(List.of(-1, 0, 0, 0, 0), blocked("health", "hunger", "xp_level", "effect", "gamemode"));
        // One more level reaches 5, amplifier 2 clears the minimum of 1, and spectator is one of
        // the two listed modes.
        player.giveExperienceLevels(1);
        player.addEffect(new MobEffectInstance(MobEffects.SPEED, 600, 2));
        player.gameMode.changeGameModeForPlayer(GameType.SPECTATOR);
        // The amplifier is a minimum; the game mode any one of the listed.
        assertEquals(List.of(-1, 0, -1, -1, -1), blocked("health", "hunger", "xp_level", "effect", "gamemode"));
        // Only health, food and game mode are reset; the levels and effect stay on the player.
        player.setHealth(20);
        player.getFoodData().setFoodLevel(20);
        player.gameMode.changeGameModeForPlayer(GameType.SURVIVAL);
    }

    @Test
    void tagsTeamsScoresStagesAndOtherQuests() {
        var player = game.player;
        Scoreboard scoreboard = game.server.getScoreboard();
        String[] gates = {"tag", "team", "score", "stage", "quest"};
        // Nothing holds yet: no tag, team, score or stage, and gate/target is not finished.
        assertEquals(List.of(0, 0, 0, 0, 0), blocked(gates));
        // Each change misses on purpose: the tag is capitalised, the team is blue not red, and the
        // new kills objective holds no score for the player.
        player.entityTags().add("Chosen");
        scoreboard.addPlayerToTeam("Player", scoreboard.addPlayerTeam("blue"));
        Objective kills = scoreboard.addObjective("kills");
        assertEquals(List.of(0, 0, 0, 0, 0), blocked(gates), "tags match case, no score on the objective");
        // A score of 2 is below the minimum of 3, and stage other is not gate_open.
        scoreboard.getOrCreatePlayerScore(player, kills).set(2);
        run("/eq stage add other");
        assertEquals(List.of(0, 0, 0, 0, 0), blocked(gates));
        // Now the tag, team, score and stage match, and the target quest is completed.
        player.entityTags().add("chosen");
        scoreboard.addPlayerToTeam("Player", scoreboard.addPlayerTeam("red"));
        scoreboard.getOrCreatePlayerScore(player, kills).set(3);
        run("/eq stage add gate_open");
        run("/eq complete gate/target");
        assertEquals(List.of(-1, -1, -1, -1, -1), blocked(gates));
        // Claiming the target's reward must not undo the quest gate.
        run("/eq claim gate/target");
        assertEquals(List.of(-1), blocked("quest"), "a claimed quest is still a completed one");
    }

    @Test
    void advancementsPlayerDataStatsAndMods() {
        var player = game.player;
        var explore = game.server.getAdvancements().get(Identifier.parse("eq:explore"));
        String[] gates = {"advancement", "criterion", "player_data", "stat", "kubejs", "mod_loaded", "mod_missing"};
        // Only mod_loaded passes at the start, for the loaded embersquesting; this server was
        // started without a list of extra mods, and the jei and kubejs gates stay blocked
        // throughout.
        assertEquals(List.of(0, 0, 0, 0, 0, -1, 0), blocked(gates));
        // Awarding cave satisfies the criterion gate but not the whole advancement, the stored
        // level 2 differs from 3, and 9 jumps are one short.
        player.getAdvancements().award(explore, "cave");
        CompoundTag skills = new CompoundTag();
        skills.putInt("level", 2);
        CompoundTag persisted = new CompoundTag();
        persisted.put("skills", skills);
        // The player_data path skills.level is expected to resolve inside the PlayerPersisted tag
        // of the persistent data.
        player.getPersistentData().put("PlayerPersisted", persisted);
        player.getStats().setValue(Stats.CUSTOM.get(Stats.JUMP), 9);
        assertEquals(List.of(0, -1, 0, 0, 0, -1, 0), blocked(gates));
        // With peak awarded, the advancement is done, and the jump stat reaches its minimum of 10.
        player.getAdvancements().award(explore, "peak");
        // A double in the data equals the SNBT 3.
        skills.put("level", DoubleTag.valueOf(3));
        player.getStats().setValue(Stats.CUSTOM.get(Stats.JUMP), 10);
        assertEquals(List.of(-1, -1, -1, -1, 0, -1, 0), blocked(gates));
    }

    @Test
    void postureRidingGroundAndNearbyMobs() {
        var player = game.player;
        ServerLevel level = player.level();
        // Registers eq:sneaky at runtime as a loot condition that passes when the context's
        // THIS_ENTITY is an entity holding shift, so the predicate gate works without a datapack
        // file.
        Registry.register(game.server.reloadableRegistries().lookup().lookupOrThrow(Registries.PREDICATE),
                Identifier.parse("eq:sneaky"), (LootItemCondition) context ->
                        context.params().params().get(LootContextParams.THIS_ENTITY) instanceof Entity e && e.isShiftKeyDown());
        // The player stands on stone riding a pig. One zombie at x 103 is inside radius 5 and one
        // at x 107 is outside, so only one of the two needed zombies counts.
        player.setPos(100.5, 65, 100.5);
        level.setBlockAndUpdate(new BlockPos(100, 64, 100), Blocks.STONE.defaultBlockState());
        player.setOnGround(true);
        player.startRiding(spawn(EntityTypes.PIG, 100, 65, 100));
        spawn(EntityTypes.ZOMBIE, 103, 65, 100);
        Entity far = spawn(EntityTypes.ZOMBIE, 107, 65, 100);
        String[] gates = {"state", "predicate", "riding", "standing_on", "near_entity"};
        assertEquals(List.of(0, 0, 0, 0, 0), blocked(gates));
        // Sneaking meets both the state and the predicate gates, the horse replaces the pig, grass
        // replaces stone, and moving far to z 104 brings a second zombie in range.
        player.setShiftKeyDown(true);
        player.startRiding(spawn(EntityTypes.HORSE, 100, 65, 100));
        level.setBlockAndUpdate(new BlockPos(100, 64, 100), Blocks.GRASS_BLOCK.defaultBlockState());
        far.setPos(100, 65, 104);
        assertEquals(List.of(-1, -1, -1, -1, -1), blocked(gates));
        // Leaving the ground fails standing_on even with grass below.
        player.setOnGround(false);
        assertEquals(List.of(0), blocked("standing_on"), "not while airborne");
        // Undoes sneaking, riding and position for later tests.
        player.setShiftKeyDown(false);
        player.stopRiding();
        player.setPos(0, 0, 0);
    }

    @Test
    void timeOfDayDaysAndMoonPhases() {
        ServerLevel overworld = game.server.overworld();
        // At day time 12000 on day 0, the time window (20000 to 2000, wrapping past midnight), the
        // day minimum of 3 and moon phases 4 or 5 all fail.
        overworld.setDayTime(12000);
        assertEquals(List.of(0, 0, 0), blocked("time", "day", "moon_phase"));
        // Day 4, an hour into it: inside the window that wraps past midnight.
        overworld.setDayTime(4 * 24000 + 1000);
        // 97000 ticks gives time 1000 on day 4, and the test expects day 4's moon phase to be one
        // of the two listed.
        assertEquals(List.of(-1, -1, -1), blocked("time", "day", "moon_phase"));
        // 84000 ticks is day 3 at 12000: it meets the day minimum of 3 but falls outside the time
        // window and the listed moon phases.
        overworld.setDayTime(3 * 24000 + 12000);
        assertEquals(List.of(0, -1, 0), blocked("time", "day", "moon_phase"));
        overworld.setDayTime(0);
    }

    @Test
    void weatherDifficultyAndDimension() {
        ServerLevel overworld = game.server.overworld();
        String[] gates = {"rain", "snow", "thunder", "difficulty", "dimension"};
        // Clear weather, normal difficulty and the overworld fail all five gates.
        assertEquals(List.of(0, 0, 0, 0, 0), blocked(gates));
        // Starts rain without thunder (clear time 0, rain time 6000), sets hard difficulty and
        // moves the player into the nether.
        overworld.setWeatherParameters(0, 6000, true, false);
        game.server.setDifficulty(Difficulty.HARD, true);
        game.player.setLevel(game.server.getLevel(Level.NETHER));
        assertEquals(List.of(0, 0, 0, -1, -1), blocked(gates), "the nether's weather");
        game.player.setLevel(overworld);
        // Back in the overworld's plains, rain and the hard difficulty hold while the dimension
        // gate fails.
        assertEquals(List.of(-1, 0, 0, -1, 0), blocked(gates));
        // In snowy plains the same precipitation counts as snow rather than rain.
        overworld.setBiome(biome("snowy_plains"));
        assertEquals(List.of(0, -1, 0), blocked("rain", "snow", "thunder"));
        // Turning thunder on keeps snow and adds thunder.
        overworld.setWeatherParameters(0, 6000, true, true);
        assertEquals(List.of(0, -1, -1), blocked("rain", "snow", "thunder"));
        overworld.setBiome(biome("desert"));
        assertEquals(List.of(0, 0, 0), blocked("rain", "snow", "thunder"), "no rain falls in a desert");
        overworld.setBiome(biome("plains"));
        // Resets clear weather, normal difficulty and the plains biome for later tests.
        overworld.setWeatherParameters(6000, 0, false, false);
        game.server.setDifficulty(Difficulty.NORMAL, true);
    }

    @Test
    void biomeAreaHeightSkyLightAndStructure() {
        var player = game.player;
        String[] gates = {"biome", "biome_tag", "area", "height", "sky", "light", "structure"};
        // At the origin in plains, each gate here fails: outside the 10 to 20 area, below height
        // 100, under open sky, and too bright for light max 7.
        player.setPos(0.5, 0, 0.5);
        assertEquals(List.of(0, 0, 0, 0, 0, 0, 0), blocked(gates));
        game.server.overworld().setBiome(biome("desert"));
        // In the desert at y 120, both biome gates and height pass, while y 120 lies above the
        // area's top at 10.
        player.setPos(15.5, 120, 15.5);
        assertEquals(List.of(-1, -1, 0, -1, 0, 0, 0), blocked(gates), "above the area");
        // At y 5, the stone block at y 30 roofs the player: the area, no-sky and dark gates pass,
        // height fails, and the structure gate stays failed throughout.
        player.setPos(15.5, 5, 15.5);
        player.level().setBlockAndUpdate(new BlockPos(15, 30, 15), Blocks.STONE.defaultBlockState());
        assertEquals(List.of(-1, -1, -1, 0, -1, -1, 0), blocked(gates), "under a roof");
        game.server.overworld().setBiome(biome("plains"));
        player.setPos(0, 0, 0);
    }

    @Test
    void notAnyAllAndTheFirstFailingCondition() {
        var tags = game.player.entityTags();
        String[] gates = {"not", "any", "all", "first"};
        // Without tags, only not passes; any and all lack knight and mage, and first fails at
        // index 0.
        assertEquals(List.of(-1, 0, 0, 0), blocked(gates));
        // cursed breaks not, mage alone satisfies any but not all, and first still fails at index
        // 0 without its first tag.
        tags.addAll(List.of("cursed", "mage", "second"));
        assertEquals(List.of(0, -1, 0, 0), blocked(gates));
        // With knight and first added and second removed, all passes, and first now reports index
        // 1, its second condition.
        tags.addAll(List.of("knight", "first"));
        tags.remove("second");
        assertEquals(List.of(0, -1, -1, 1), blocked(gates));
        tags.add("second");
        // Both tags open the two-condition gate, and every tag added in this test is then removed.
        assertEquals(List.of(-1), blocked("first"));
        tags.removeAll(List.of("cursed", "mage", "knight", "first", "second"));
    }

    @Test
    void whileHoldsATaskUntilItsConditionsPass() {
        // The stage task is met but held by its while condition, so the quest stays available
        // until a stick is in a hand (here the off hand) and a second of ticks passes.
        run("/eq stage add held");
        assertEquals("flow/held AVAILABLE", dump("flow/held"));
        game.player.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.STICK));
        ticks(20);
        assertEquals("flow/held COMPLETED [1]", dump("flow/held"));
        game.player.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
    }

    @Test
    void atTargetTestsWhereTheBlockBrokeNotWhereThePlayerStands() {
        game.player.setPos(0, 0, 0);
        // Stone breaks at y 60 while the player is at y 0. The at target check reads the block's
        // height and completes, while the check at the player does not.
        NeoForge.EVENT_BUS.post(new BreakBlockEvent(game.player.level(), new BlockPos(0, 60, 0), Blocks.STONE.defaultBlockState(), game.player));
        assertEquals("flow/at_target COMPLETED [1]", dump("flow/at_target"));
        assertEquals("flow/at_player AVAILABLE", dump("flow/at_player"));
    }

    @Test
    void conditionsThatCannotBeReadAreReported() {
        String file = "config/embersquesting/chapters/badgates/";
        // The validate output must list one error per bad quest in file-name order, keeping only
        // lines that start with config/. late fails because 30000 is past the 0 to 24000 range,
        // and unbounded because health gets neither min nor max.
        assertEquals(List.of(
                file + "badpath.json: Invalid NBT path a..b: Invalid NBT path element at position 2: a.<--[HERE]",
                file + "empty.json: List must have contents",
                file + "inverted.json: min 5 is above max 2",
                file + "late.json: Value 30000 outside of range [0:24000]",
                file + "unbounded.json: Needs min, max or both",
                file + "unknown.json: Unknown condition type: weathr"),
                run("/eq validate badgates").stream().filter(line -> line.startsWith("config/")).toList());
    }
}
