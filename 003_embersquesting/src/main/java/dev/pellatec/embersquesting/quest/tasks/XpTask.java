/*
 * A quest task over either experience levels or experience points, with the target taken from
 * whichever one is set. In DETECT mode, each tick sets progress to the player's current amount
 * capped at the target, so spending experience lowers it. In CONSUME mode, ticks keep progress,
 * and submit removes experience from the player and adds the amount removed to progress. When
 * counting points, have turns the level and the progress bar into a total point count.
 */
package dev.pellatec.embersquesting.quest.tasks;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.Task;
import dev.pellatec.embersquesting.quest.TaskType;
import dev.pellatec.embersquesting.quest.Tasks;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Accumulates experience, either detected off the player's current experience or taken from it on submit. */
public record XpTask(int levels, int points, ItemTask.Mode mode) implements Task {
	public static final MapCodec<XpTask> CODEC = RecordCodecBuilder.<XpTask>mapCodec(i -> i.group(
		Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("levels", 0).forGetter(XpTask::levels),
		Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("points", 0).forGetter(XpTask::points),
		ItemTask.Mode.CODEC.optionalFieldOf("mode", ItemTask.Mode.DETECT).forGetter(XpTask::mode))
		.apply(i, XpTask::new))
		.validate(t -> (t.levels > 0) == (t.points > 0) ? DataResult.error(() -> "Xp task needs either levels or points") : DataResult.success(t));

	@Override
	public TaskType<?> type() { return Tasks.XP; }

	@Override
	public ItemStack icon() { return new ItemStack(Items.EXPERIENCE_BOTTLE); }

	@Override
	public long target() { return this.levels > 0 ? this.levels : this.points; }

	@Override
	public Set<Hook> hooks() { return EnumSet.of(Hook.TICK, Hook.SUBMIT); }

	@Override
	public long tick(ServerPlayer player, long current) {
		return this.mode == ItemTask.Mode.DETECT ? Math.min(have(player), target()) : current;
	}

	@Override
	public boolean submittable() {
		return this.mode == ItemTask.Mode.CONSUME;
	}

	@Override
	public long submit(ServerPlayer player, long current) {
		if (this.mode != ItemTask.Mode.CONSUME)
			return current;

		// Removes only what is still owed. With a target of 30 points, current at 10 and 50 points
		// held, min(50, 20) = 20 points are taken.
		int take = (int) Math.min(have(player), target() - current);

		// If the player holds nothing or the task is already complete, progress is returned
		// unchanged and the player's experience is not touched.
		if (take <= 0)
			return current;

		if (this.levels > 0)
			player.giveExperienceLevels(-take);
		else
			player.giveExperiencePoints(-take);

		return current + take;
	}

	private long have(ServerPlayer player) {
		return this.levels > 0 ? player.experienceLevel
			: points(player.experienceLevel) + Math.round(player.experienceProgress * player.getXpNeededForNextLevel());
	}

	/** Total points needed to reach a level from zero. */
	private static long points(int level) {
		// Three quadratic bands by level. For example, level 20 gives round(1000 - 810 + 360) =
		// 550.
		if (level <= 16)
			return (long) level * level + 6L * level; // total xp = L^2 + 6L up to level 16

		return level <= 31
			? Math.round(2.5 * level * level - 40.5 * level + 360)
			: Math.round(4.5 * level * level - 162.5 * level + 2220);
	}

	@Override
	public Component describe() {
		var unit = this.levels > 0 ? "levels" : "points";
		// The translation key is built from the unit and the mode's serialized name, and the
		// target is passed as the number.
		return Component.translatable("embersquesting.task.xp." + unit + "." + this.mode.getSerializedName(), target());
	}
}
