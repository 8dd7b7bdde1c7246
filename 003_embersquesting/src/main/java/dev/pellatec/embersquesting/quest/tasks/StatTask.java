/*
 * A quest task that tracks a vanilla custom stat against a minimum, which Unit.toTicks converts
 * into a whole tick target. By default the tick hook reads the stat's total through
 * StatCondition.value and caps it at the target, so progress mirrors the stat. With since_start,
 * the STAT hook instead adds each delta reported for this same custom stat to stored progress.
 * count picks the display: Unit.format for non-tick units and listed time stats, otherwise the
 * registered stat's own formatter.
 */
package dev.pellatec.embersquesting.quest.tasks;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.Decimals;
import dev.pellatec.embersquesting.quest.Task;
import dev.pellatec.embersquesting.quest.TaskType;
import dev.pellatec.embersquesting.quest.Tasks;
import dev.pellatec.embersquesting.quest.conditions.StatCondition;

import java.text.DecimalFormat;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Completes off a vanilla custom stat, with the minimum given in a {@link Unit}.
 *
 * <p>Without {@code sinceStart} the stat's current value is read every tick. With
 * {@code sinceStart} only the amounts awarded while the task is active are counted.
 */
public record StatTask(Identifier stat, double min, Unit unit, boolean sinceStart) implements Task {
	/**
	 * min must be strictly above 0. unit defaults to ticks and since_start to false, so a bare min
	 * of 200 means 200 ticks of the stat read live.
	 */
	public static final MapCodec<StatTask> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
		Identifier.CODEC.fieldOf("stat").forGetter(StatTask::stat),
		Decimals.CODEC.validate(m -> m.doubleValue() > 0 ? DataResult.success(m)
			: DataResult.error(() -> "min must be above 0")).fieldOf("min").forGetter(StatTask::min),
		Unit.CODEC.optionalFieldOf("unit", Unit.TICKS).forGetter(StatTask::unit),
		Codec.BOOL.optionalFieldOf("since_start", false).forGetter(StatTask::sinceStart))
		.apply(i, StatTask::new));

	public StatTask(Identifier stat, double min) {
		this(stat, min, Unit.TICKS);
	}

	public StatTask(Identifier stat, double min, Unit unit) {
		this(stat, min, unit, false);
	}

	@Override
	public TaskType<?> type() { return Tasks.STAT; }

	@Override
	public ItemStack icon() { return new ItemStack(Items.BOOK); }

	@Override
	public long target() {
		// Rounds min times the unit length and lifts zero to 1. For example, 0.01 seconds gives
		// round(0.2) = 0, raised to 1, and 1.5 minutes gives 1800.
		return Math.max(1, this.unit.toTicks(this.min));
	}

	@Override
	public Set<Hook> hooks() {
		return EnumSet.of(this.sinceStart ? Hook.STAT : Hook.TICK);
	}

	@Override
	public long tick(ServerPlayer player, long current) {
		// In since_start mode, tick leaves progress alone because onStat does the counting.
		// Otherwise progress is overwritten every tick with the capped stat value.
		return this.sinceStart ? current : Math.min(StatCondition.value(player, this.stat), target());
	}

	@Override
	public long onStat(ServerPlayer player, Stat<?> stat, int delta, long current) {
		// A delta counts only when it belongs to the CUSTOM stat type and its value equals this
		// stat's identifier. Any other stat award passes current through.
		return this.sinceStart && stat.getType() == Stats.CUSTOM && this.stat.equals(stat.getValue())
			? current + delta : current;
	}

	@Override
	public Component describe() {
		var name = Component.translatableWithFallback("stat." + this.stat.getNamespace() + "."
			+ this.stat.getPath().replace('/', '.'), Names.humanize(this.stat.toString()));

		return Component.translatable("embersquesting.task.stat", count(target()), name);
	}

	@Override
	public String count(long count) {
		// raw-tick values of non-time stats go through the stat's own formatter.
		if (this.unit != Unit.TICKS || this.stat.getNamespace().equals("minecraft") && TIME.contains(this.stat.getPath()))
			return this.unit.format(count);

		// If the identifier has no custom stat registry entry, the raw number is printed.
		// Otherwise the count is clamped to Integer.MAX_VALUE before the int cast, so large totals
		// do not wrap negative.
		var registered = BuiltInRegistries.CUSTOM_STAT.getValue(this.stat);
		return registered == null ? Long.toString(count) : Stats.CUSTOM.get(registered).format((int) Math.min(count, Integer.MAX_VALUE));
	}

	/**
	 * Stats stored in ticks; with the default TICKS unit these go through Unit.format instead of
	 * the stat's own formatter.
	 */
	private static final Set<String> TIME = Set.of("play_time", "total_world_time", "time_since_death", "time_since_rest", "sneak_time");

	/** Units with their length in ticks. */
	public enum Unit implements StringRepresentable {
		TICKS(1),
		SECONDS(20),
		MINUTES(1_200),
		HOURS(72_000),
		DAYS(1_728_000),
		MC_DAYS(24_000);

		public static final Codec<Unit> CODEC = StringRepresentable.fromEnum(Unit::values);

		private static final DecimalFormat NUMBER = new DecimalFormat("0.#");

		private final long ticks;

		Unit(long ticks) {
			this.ticks = ticks;
		}

		public long toTicks(double amount) {
			return Math.round(amount * this.ticks);
		}

		public String format(long count) {
			// Divides the tick count by the unit length and keeps at most one decimal. For
			// example, 30 ticks in SECONDS prints 1.5 inside the unit's translation.
			return Component.translatable("embersquesting.unit." + getSerializedName(), NUMBER.format((double) count / this.ticks)).getString();
		}

		@Override
		public String getSerializedName() {
			return name().toLowerCase(Locale.ROOT);
		}
	}
}
