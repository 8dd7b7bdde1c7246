/*
 * Wraps the player data condition as a task. It reads and writes the same fields through that
 * condition's codec, and on each tick it rebuilds the condition and tests it against the player,
 * completing once the condition holds.
 */
package dev.pellatec.embersquesting.quest.tasks;

import com.mojang.serialization.MapCodec;

import dev.pellatec.embersquesting.quest.Task;
import dev.pellatec.embersquesting.quest.TaskType;
import dev.pellatec.embersquesting.quest.Tasks;
import dev.pellatec.embersquesting.quest.conditions.PlayerDataCondition;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * A task over the same data as the player data condition: met once the condition holds.
 */
public record PlayerDataTask(String path, Optional<String> value) implements Task {

    /**
     * xmap converts in both directions, so the task and the condition share one data shape.
     */
    public static final MapCodec<PlayerDataTask> CODEC = PlayerDataCondition.CODEC
            .xmap(data -> new PlayerDataTask(data.path(), data.value()), PlayerDataTask::data);

    private PlayerDataCondition data() {
        return new PlayerDataCondition(path, value);
    }

    @Override
    public TaskType<?> type() {
        return Tasks.PLAYER_DATA;
    }

    @Override
    public ItemStack icon() {
        return new ItemStack(Items.NAME_TAG);
    }

    @Override
    public long target() {
        return 1;
    }

    @Override
    public Set<Hook> hooks() {
        return EnumSet.of(Hook.TICK);
    }

    @Override
    public long tick(ServerPlayer player, long current) {
        // A failing test keeps current, so a task that was met once stays at 1.
        return data().test(player) ? 1 : current;
    }

    @Override
    public Component describe() {
        // When a value is set, the text names the wanted value as well as the path.
        return value
                .map(want -> Component.translatable("embersquesting.task.player_data.value", path, want))
                .orElseGet(() -> Component.translatable("embersquesting.task.player_data", path));
    }
}
