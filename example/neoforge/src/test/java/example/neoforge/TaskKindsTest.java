/*
 * Covers task options that take other routes into the mod. Kill tasks are fed by posting
 * LivingDeathEvent on the NeoForge bus, biome and look tasks by the periodic check over ticks, and
 * build tasks by a block-placement event matched against a structure file in the import pack. The
 * game starts with a world datapack that defines an entity tag and a biome tag, and with the
 * structure file written beside it. The static helpers create entities and place blocks just as
 * the tests need, and the tests read each quest's state straight after.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Task options that take another way through the mod: kills by tag, name and NBT, biomes, looking at mobs, structure blueprints. */
class TaskKindsTest extends TaskTest {
    @BeforeAll
    static void up() throws Exception {
        // The extra files come first: eq:undead holds zombie and skeleton, and eq:dry holds
        // desert, so both location quests complete in a desert.
        start(List.of("world/datapacks/eq/data/eq/tags/entity_type/undead.json", "{\"values\": [\"minecraft:zombie\", \"minecraft:skeleton\"]}",
                        "world/datapacks/eq/data/eq/tags/worldgen/biome/dry.json", "{\"values\": [\"minecraft:desert\"]}"),
                "undead", "\"tasks\": [{\"type\": \"kill\", \"tag\": \"eq:undead\", \"count\": 2}]",
                "boss", "\"tasks\": [{\"type\": \"kill\", \"entity\": \"minecraft:zombie\", \"name\": \"Grunt\"}]",
                "marked", "\"tasks\": [{\"type\": \"kill\", \"entity\": \"minecraft:zombie\", \"nbt\": {\"Tags\": [\"marked\"]}}]",
                "desert", "\"tasks\": [{\"type\": \"location\", \"biome\": \"minecraft:desert\"}]",
                "dry", "\"tasks\": [{\"type\": \"location\", \"biome\": \"#eq:dry\"}]",
                "pig", "\"tasks\": [{\"type\": \"observe\", \"entity\": \"minecraft:pig\", \"ticks\": 10}]",
                "pillar", "\"tasks\": [{\"type\": \"build\", \"structure\": \"eqtest:structures/pillar.nbt\"}]");
        // A stone with glass on top, as /eq scene capture writes it, in the import pack's assets.
        structure("config/embersquesting/pack/assets/eqtest/structures/pillar.nbt", new BlockPos(1, 2, 1),
                List.of("minecraft:stone", "minecraft:glass"), BlockPos.ZERO, new BlockPos(0, 1, 0));
    }

    /**
     * Creates the entity without adding it to the world and posts its death with the player as the
     * source, as a kill by that player; returns the victim so callers can inspect it.
     */
    static LivingEntity killed(EntityType<? extends LivingEntity> type) {
        LivingEntity victim = type.create(game.player.level(), EntitySpawnReason.COMMAND);
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(victim, new DamageSource(game.player, game.player)));
        return victim;
    }

    @Test
    void killsByTagNameAndData() {
        // The pig is outside eq:undead, so after a zombie and a pig the count is 1.
        killed(EntityTypes.ZOMBIE);
        killed(EntityTypes.PIG);
        assertEquals("undead IN_PROGRESS [1]", state("undead"));
        killed(EntityTypes.SKELETON);
        assertEquals("undead COMPLETED [2]", state("undead"));
        // Plain zombies from killed carry neither the name nor the tag, so both filtered quests
        // stay untouched.
        assertEquals(List.of("boss AVAILABLE", "marked AVAILABLE"), List.of(state("boss"), state("marked")));

        // One zombie that matches both the name and the NBT filter counts for both quests at once.
        LivingEntity grunt = EntityTypes.ZOMBIE.create(game.player.level(), EntitySpawnReason.COMMAND);
        grunt.setCustomName(Component.literal("Grunt"));
        // The entity's tags are what the nbt filter's Tags list is matched against.
        grunt.entityTags().add("marked");
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(grunt, new DamageSource(game.player, game.player)));
        assertEquals(List.of("boss COMPLETED [1]", "marked COMPLETED [1]"), List.of(state("boss"), state("marked")));
    }

    @Test
    void biomesByIdOrTag() {
        var level = game.server.overworld();
        // One check first shows the player is not in a desert at the start.
        ticks(20);
        assertEquals(List.of("desert AVAILABLE", "dry AVAILABLE"), List.of(state("desert"), state("dry")));
        level.setBiome(level.registryAccess().lookupOrThrow(Registries.BIOME).get(Identifier.parse("minecraft:desert")).orElseThrow());
        ticks(20);
        // Setting plains after the check leaves both quests COMPLETED, so location progress does
        // not go back.
        level.setBiome(level.registryAccess().lookupOrThrow(Registries.BIOME).get(Identifier.parse("minecraft:plains")).orElseThrow());
        assertEquals(List.of("desert COMPLETED [1]", "dry COMPLETED [1]"), List.of(state("desert"), state("dry")));
    }

    @Test
    void lookingAtAMob() {
        // The pig stands two blocks along +z and one block up; with yaw 0 the player faces +z and
        // with pitch 0 looks level, so the pig is in view.
        var pig = EntityTypes.PIG.create(game.player.level(), EntitySpawnReason.COMMAND);
        pig.setPos(70.5, 65, 72.5);
        game.player.level().addFreshEntity(pig);
        game.player.setPos(70.5, 64, 70.5);
        game.player.setXRot(0);
        game.player.setYRot(0);
        // Ten ticks match the task's ticks value; turning away afterwards leaves the completed
        // quest as it is.
        ticks(10);
        game.player.setYRot(180);
        assertEquals("pig COMPLETED [1]", state("pig"));
    }

    @Test
    void buildingAStructureFromThePack() {
        // Stone alone matches only part of the blueprint, so the quest is untouched.
        place(new BlockPos(80, 64, 80), Blocks.STONE.defaultBlockState());
        assertEquals("pillar AVAILABLE", state("pillar"));
        place(new BlockPos(80, 65, 80), Blocks.GLASS.defaultBlockState());
        assertEquals("pillar COMPLETED [1]", state("pillar"));
        // Empties the main hand that place filled, so later tests do not start holding glass.
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }
}
