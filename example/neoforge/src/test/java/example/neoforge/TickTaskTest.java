/*
 * Checks tasks that the periodic check reads off the player: inventory contents, experience,
 * position and dimension, stages, persistent data and active effects. Each test changes the player
 * directly, then calls ticks(20) so one check runs, and only then reads quest states through
 * TaskTest.state. Detected progress follows the player's current holdings both up and down, while
 * location quests stay completed. Progress shown is capped at each task's target, which the second
 * half of the first test traces.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Tasks the periodic check reads off the player, once a second. */
class TickTaskTest extends TaskTest {
    @BeforeAll
    static void up() throws Exception {
        // spot covers radius 2 around a point; box gives its corners in descending order and also
        // requires the overworld; data wants the value 3 at path rank; fast wants speed with
        // amplifier 1.
        quests("paper", "\"tasks\": [{\"type\": \"item\", \"item\": \"minecraft:paper\", \"count\": 3}]",
                "water", "\"tasks\": [{\"type\": \"fluid\", \"fluid\": \"minecraft:water\", \"amount\": 1500}]",
                "points", "\"tasks\": [{\"type\": \"xp\", \"points\": 20}]",
                "nether", "\"tasks\": [{\"type\": \"location\", \"dimension\": \"minecraft:the_nether\"}]",
                "spot", "\"tasks\": [{\"type\": \"coordinates\", \"pos\": [100, 64, 100], \"radius\": 2}]",
                "box", "\"tasks\": [{\"type\": \"coordinates\", \"from\": [0, 0, 0], \"to\": [-10, 10, -10], \"dimension\": \"minecraft:overworld\"}]",
                "staged", "\"tasks\": [{\"type\": \"stage\", \"stage\": \"gold\"}]",
                "data", "\"tasks\": [{\"type\": \"player_data\", \"path\": \"rank\", \"value\": \"3\"}]",
                "fast", "\"tasks\": [{\"type\": \"effect\", \"effect\": \"minecraft:speed\", \"amplifier\": 1}]");
    }

    @Test
    void detectTasksFollowWhatThePlayerHolds() {
        // 2 paper, 1000 of water from one bucket and 12 points all fall short of their targets.
        game.player.getInventory().add(new ItemStack(Items.PAPER, 2));
        game.player.getInventory().add(new ItemStack(Items.WATER_BUCKET));
        game.player.giveExperiencePoints(12);
        ticks(20);
        assertEquals("paper IN_PROGRESS [2]", state("paper"));
        assertEquals("water IN_PROGRESS [1000]", state("water"));
        assertEquals("points IN_PROGRESS [12]", state("points"));
        // Detected progress follows the inventory down as well.
        game.player.getInventory().getNonEquipmentItems().stream().filter(s -> s.is(Items.PAPER)).forEach(s -> s.shrink(1));
        ticks(20);
        assertEquals("paper IN_PROGRESS [1]", state("paper"));

        // This makes 6 paper, 2000 of water and 22 points; each progress shows its target of 3,
        // 1500 and 20, not the amount held.
        game.player.getInventory().add(new ItemStack(Items.PAPER, 5));
        game.player.getInventory().add(new ItemStack(Items.WATER_BUCKET));
        game.player.giveExperiencePoints(10);
        ticks(20);
        assertEquals("paper COMPLETED [3]", state("paper"));
        assertEquals("water COMPLETED [1500]", state("water"));
        assertEquals("points COMPLETED [20]", state("points"));
    }

    @Test
    void placeTasksFollowWhereThePlayerStands() {
        // The player stands 1 block off the centre on both x and z, within radius 2, but outside
        // the box's x range.
        game.player.setPos(101, 64, 99);
        ticks(20);
        assertEquals("spot COMPLETED [1]", state("spot"));
        assertEquals("box AVAILABLE", state("box"));
        // The coordinates are inside the box, but the player is in the nether, so box waits.
        game.player.setPos(-5, 5, -5);
        game.player.setLevel(game.server.getLevel(Level.NETHER));
        ticks(20);
        assertEquals("nether COMPLETED [1]", state("nether"));
        assertEquals("box AVAILABLE", state("box"));
        // The same position back in the overworld completes box.
        game.player.setLevel(game.server.overworld());
        ticks(20);
        assertEquals("box COMPLETED [1]", state("box"));
    }

    @Test
    void stageDataAndEffectTasks() {
        run("/eq stage add gold");
        CompoundTag persisted = new CompoundTag();
        // An int 3 under PlayerPersisted matches the task's value given as the string "3".
        persisted.putInt("rank", 3);
        game.player.getPersistentData().put("PlayerPersisted", persisted);
        // Amplifier 0 is below the task's amplifier of 1, so fast stays untouched until the
        // stronger effect.
        game.player.addEffect(new MobEffectInstance(MobEffects.SPEED, 600, 0));
        ticks(20);
        assertEquals("staged COMPLETED [1]", state("staged"));
        assertEquals("data COMPLETED [1]", state("data"));
        assertEquals("fast AVAILABLE", state("fast"));
        game.player.addEffect(new MobEffectInstance(MobEffects.SPEED, 600, 1));
        ticks(20);
        assertEquals("fast COMPLETED [1]", state("fast"));
    }
}
