/*
 * A quest task with a target of one, checked on the tick hook through Stages.has for the named
 * stage, counting a team-shared stage when team is set. Once the check passes, progress becomes 1.
 * Otherwise the stored progress is handed back unchanged.
 */
package dev.pellatec.embersquesting.quest.tasks;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.Task;
import dev.pellatec.embersquesting.quest.TaskType;
import dev.pellatec.embersquesting.quest.Tasks;
import dev.pellatec.embersquesting.server.Stages;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Completes when the player has the server stage - own or team-shared. */
public record StageTask(String stage, boolean team) implements Task {
	public static final MapCodec<StageTask> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
		Codec.STRING.fieldOf("stage").forGetter(StageTask::stage),
		Codec.BOOL.optionalFieldOf("team", false).forGetter(StageTask::team))
		.apply(i, StageTask::new));

	/**
	 * Convenience constructor for a personal stage check. The codec also defaults team to false
	 * when the field is absent, so both paths build the same task.
	 */
	public StageTask(String stage) {
		this(stage, false);
	}

	@Override
	public TaskType<?> type() { return Tasks.STAGE; }

	@Override
	public ItemStack icon() { return new ItemStack(Items.NAME_TAG); }

	@Override
	public long target() { return 1; }

	@Override
	public Set<Hook> hooks() { return EnumSet.of(Hook.TICK); }

	@Override
	public long tick(ServerPlayer player, long current) {
		// Progress is never lowered here. If the stage is lost after completion, current stays at
		// 1, because the failing branch returns current rather than 0.
		return Stages.has(player, this.stage, this.team) ? 1 : current;
	}

	@Override
	public Component describe() {
		return Component.translatable(this.team ? "embersquesting.task.stage.team" : "embersquesting.task.stage", this.stage);
	}
}
