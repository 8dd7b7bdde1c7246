/*
 * Exercises each event-driven task kind by posting the game's own NeoForge events straight on the
 * bus, or by calling QuestApi for custom tasks, in a world that up() starts once with one quest
 * per case. It then reads each quest's status and counts back through state(). The kill, use,
 * breakStone and place helpers build the events the game would post, and use also ticks once so
 * right-clicks are counted. All tests share one player and world, so tests that put items in the
 * player's hands empty both hands before returning.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pellatec.embersquesting.server.QuestApi;

import java.util.List;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Tasks that count the game's events: kills, advancements, uses, breaks, placements and calls from other mods. */
class EventTaskTest extends TaskTest {
    @BeforeAll
    static void up() throws Exception {
        // Besides the quest bodies, one extra datapack file defines eq:firsts with two criteria on
        // the minecraft:impossible trigger, which the game never grants by itself, so only the
        // explicit award calls in the advancement test can earn them. The bad quest has a kill
        // task with no entity or tag and an xp task giving both levels and points, which the last
        // test expects validation to reject.
        start(List.of("world/datapacks/eq/data/eq/advancement/firsts.json",
                        "{\"criteria\": {\"a\": {\"trigger\": \"minecraft:impossible\"}, \"b\": {\"trigger\": \"minecraft:impossible\"}}}"),
                "zombies", "\"tasks\": [{\"type\": \"kill\", \"entity\": \"minecraft:zombie\", \"count\": 3}]",
                "alone", "\"tasks\": [{\"type\": \"kill\", \"entity\": \"minecraft:zombie\", \"count\": 3, \"pets\": false}]",
                "firsts", "\"tasks\": [{\"type\": \"advancement\", \"advancement\": \"eq:firsts\"}]",
                "half", "\"tasks\": [{\"type\": \"advancement\", \"advancement\": \"eq:firsts\", \"criterion\": \"a\"}]",
                "grow", "\"tasks\": [{\"type\": \"use_on_block\", \"item\": \"minecraft:bone_meal\", \"block\": \"minecraft:grass_block\", \"count\": 2}]",
                "leash", "\"tasks\": [{\"type\": \"use_on_entity\", \"item\": \"minecraft:lead\", \"entity\": \"minecraft:wolf\"}]",
                "mine", "\"tasks\": [{\"type\": \"break_block\", \"block\": \"minecraft:stone\", \"tool\": \"minecraft:iron_pickaxe\", \"count\": 2}]",
                "wall", "\"tasks\": [{\"type\": \"place_block\", \"block\": \"minecraft:stone_bricks\", \"count\": 2}]",
                "ritual", "\"tasks\": [{\"type\": \"custom\", \"id\": \"eq:ritual\", \"count\": 3}]",
                "later", "\"deps\": {\"all\": [\"t/ritual\"]}, \"tasks\": [{\"type\": \"custom\", \"id\": \"eq:later\"}]",
                "bad", "\"tasks\": [{\"type\": \"kill\", \"count\": 2}, {\"type\": \"xp\", \"levels\": 1, \"points\": 5}]");
    }

    /**
     * The killer is the entity credited with the kill and direct is what dealt the blow, so the
     * arrow case credits the player while the arrow is the direct entity.
     */
    static void kill(LivingEntity victim, Entity killer, Entity direct) {
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(victim, new DamageSource(killer, direct)));
    }

    /**
     * Traced: a player kill counts 1, the arrow kill counts 2, the zombie villager is not
     * minecraft:zombie and the stray wolf has no owner, so both quests stand at 2. The tamed
     * wolf's kill brings zombies to 3 and completes it, but alone sets pets to false, so it stays
     * at 2.
     */
    @Test
    void killsCountDirectlyAndThroughArrowsAndPets() {
        var level = game.player.level();
        kill(new Zombie(EntityTypes.ZOMBIE, level), game.player, game.player);
        kill(new Zombie(EntityTypes.ZOMBIE, level), game.player, new Arrow(EntityTypes.ARROW, level));
        // A Zombie object built with the zombie villager type shows that the task matches the
        // entity type, not the Java class.
        kill(new Zombie(EntityTypes.ZOMBIE_VILLAGER, level), game.player, game.player);
        Wolf stray = new Wolf(EntityTypes.WOLF, level);
        kill(new Zombie(EntityTypes.ZOMBIE, level), stray, stray);
        assertEquals("zombies IN_PROGRESS [2]", state("zombies"));
        assertEquals("alone IN_PROGRESS [2]", state("alone"));

        Wolf pet = new Wolf(EntityTypes.WOLF, level);
        pet.tame(game.player);
        kill(new Zombie(EntityTypes.ZOMBIE, level), pet, pet);
        assertEquals("zombies COMPLETED [3]", state("zombies"));
        assertEquals("alone IN_PROGRESS [2]", state("alone"));
    }

    @Test
    void advancementsByTheEventAndCriteriaByTheCheck() {
        // This is the advancement that up() placed in the eq datapack, looked up by its id.
        AdvancementHolder firsts = game.server.getAdvancements().get(Identifier.fromNamespaceAndPath("eq", "firsts"));
        game.player.getAdvancements().award(firsts, "a");
        // One second of ticks lets the periodic check see criterion a, which completes half, while
        // firsts still waits for the whole advancement.
        ticks(20);
        assertEquals("half COMPLETED [1]", state("half"));
        assertEquals("firsts AVAILABLE", state("firsts"));
        game.player.getAdvancements().award(firsts, "b");
        NeoForge.EVENT_BUS.post(new AdvancementEvent.AdvancementEarnEvent(game.player, firsts));
        // No periodic check runs before the dump.
        assertEquals("firsts COMPLETED [1]", state("firsts"));
    }

    /** Right-clicks as the game does, once for each hand, then lets the server tick flush them. */
    static void use(PlayerInteractEvent.RightClickBlock main, PlayerInteractEvent.RightClickBlock off) {
        NeoForge.EVENT_BUS.post(main);
        NeoForge.EVENT_BUS.post(off);
        ticks(1);
    }

    /**
     * Traced: each click posts a main-hand and an off-hand event, but the bone meal is only in the
     * main hand, so a click on grass counts 1 and a click on stone counts nothing. The loop
     * therefore leaves grow at 1, and a second click on grass completes it at 2.
     */
    @Test
    void usesOnBlocksAndEntitiesCountOncePerClick() {
        var level = game.player.level();
        BlockPos grass = new BlockPos(5, 64, 5), stone = new BlockPos(6, 64, 5);
        level.setBlock(grass, Blocks.GRASS_BLOCK.defaultBlockState(), 3);
        level.setBlock(stone, Blocks.STONE.defaultBlockState(), 3);
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BONE_MEAL, 8));
        for (BlockPos pos : List.of(grass, stone)) {
            use(new PlayerInteractEvent.RightClickBlock(game.player, InteractionHand.MAIN_HAND, pos),
                    new PlayerInteractEvent.RightClickBlock(game.player, InteractionHand.OFF_HAND, pos));
        }
        assertEquals("grow IN_PROGRESS [1]", state("grow"));
        use(new PlayerInteractEvent.RightClickBlock(game.player, InteractionHand.MAIN_HAND, grass),
                new PlayerInteractEvent.RightClickBlock(game.player, InteractionHand.OFF_HAND, grass));
        assertEquals("grow COMPLETED [2]", state("grow"));

        Wolf wolf = new Wolf(EntityTypes.WOLF, level);
        level.addFreshEntity(wolf);
        // Both hands are empty here, apart from the bone meal still in the main hand, so
        // interacting with the wolf does not count for the lead task.
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(game.player, InteractionHand.MAIN_HAND, wolf));
        ticks(1);
        assertEquals("leash AVAILABLE", state("leash"));
        // With the lead in the off hand, the main-hand and off-hand events of one click must add
        // only a single count, which the COMPLETED [1] below checks.
        game.player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.LEAD));
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(game.player, InteractionHand.MAIN_HAND, wolf));
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(game.player, InteractionHand.OFF_HAND, wolf));
        ticks(1);
        assertEquals("leash COMPLETED [1]", state("leash"));
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        game.player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
    }

    static void breakStone() {
        NeoForge.EVENT_BUS.post(new BreakBlockEvent(game.player.level(), BlockPos.ZERO, Blocks.STONE.defaultBlockState(), game.player));
    }

    static void place(BlockState state) {
        NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(game.player.level(), BlockPos.ZERO, state, game.player));
    }

    /**
     * Traced: breaking stone with a stick does not count, and placing stone bricks with only a
     * stick in hand does not count either. Breaking with the iron pickaxe counts 1, and wall stays
     * untouched.
     */
    @Test
    void breaksNeedTheToolAndPlacementsTheItem() {
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
        breakStone();
        place(Blocks.STONE_BRICKS.defaultBlockState());
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
        breakStone();
        assertEquals("mine IN_PROGRESS [1]", state("mine"));
        assertEquals("wall AVAILABLE", state("wall"));

        // A break in creative mode is not counted, so mine stays at 1 until the survival break
        // completes it at 2.
        game.player.gameMode.changeGameModeForPlayer(GameType.CREATIVE);
        breakStone();
        game.player.gameMode.changeGameModeForPlayer(GameType.SURVIVAL);
        assertEquals("mine IN_PROGRESS [1]", state("mine"));
        breakStone();
        assertEquals("mine COMPLETED [2]", state("mine"));

        // Two stone-brick items in the off hand let placements count. Placing plain stone counts
        // nothing, so only the two stone-brick placements bring wall to 2.
        game.player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.STONE_BRICKS, 2));
        place(Blocks.STONE_BRICKS.defaultBlockState());
        place(Blocks.STONE.defaultBlockState());
        place(Blocks.STONE_BRICKS.defaultBlockState());
        assertEquals("wall COMPLETED [2]", state("wall"));
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        game.player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
    }

    /**
     * Traced: progress sent to later while it is locked is dropped, so later still needs its 1
     * once unlocked. Ritual gets 2, progress for eq:other reaches neither quest, and another 2
     * takes ritual past its count of 3, so it shows COMPLETED [3].
     */
    @Test
    void customTasksAdvanceThroughTheApiOnceUnlocked() {
        QuestApi.progress(game.player, "eq:later", 1);
        assertEquals("later LOCKED", state("later"));
        QuestApi.progress(game.player, "eq:ritual", 2);
        QuestApi.progress(game.player, "eq:other", 2);
        assertEquals("ritual IN_PROGRESS [2]", state("ritual"));
        QuestApi.progress(game.player, "eq:ritual", 2);
        assertEquals("ritual COMPLETED [3]", state("ritual"));
        QuestApi.progress(game.player, "eq:later", 1);
        assertEquals("later COMPLETED [1]", state("later"));
    }

    @Test
    void badTasksKeepTheirQuestOut() {
        // Validation names the file and the index of each bad task, and the first two lines of
        // output are these errors.
        assertEquals(List.of("config/embersquesting/chapters/t/bad.json: tasks[0]: Kill task needs an entity or a tag",
                "config/embersquesting/chapters/t/bad.json: tasks[1]: Xp task needs either levels or points"),
                run("/eq validate").subList(0, 2));
        // No dump line starts with t/bad, so a quest with an invalid task is left out entirely
        // rather than loaded without that task.
        assertTrue(run("/eq dump").stream().noneMatch(line -> line.startsWith("t/bad")));
    }
}
