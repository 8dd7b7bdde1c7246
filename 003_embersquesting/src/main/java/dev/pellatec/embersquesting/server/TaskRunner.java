package dev.pellatec.embersquesting.server;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.edit.Editors;
import dev.pellatec.embersquesting.net.C2SListenPayload;
import dev.pellatec.embersquesting.progress.ProgressLookup;
import dev.pellatec.embersquesting.progress.ProgressStore;
import dev.pellatec.embersquesting.progress.Progression;
import dev.pellatec.embersquesting.progress.QuestProgress;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.FailTrigger;
import dev.pellatec.embersquesting.quest.ProgressionMode;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.Scope;
import dev.pellatec.embersquesting.quest.Task;
import dev.pellatec.embersquesting.quest.tasks.BuildTask;
import dev.pellatec.embersquesting.quest.tasks.ConditionedTask;
import dev.pellatec.embersquesting.quest.tasks.CriterionTask;
import dev.pellatec.embersquesting.quest.tasks.CustomTask;
import dev.pellatec.embersquesting.quest.tasks.ItemStatTask;
import dev.pellatec.embersquesting.quest.tasks.StatTask;
import dev.pellatec.embersquesting.reward.Reward;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;

import net.minecraft.advancements.predicates.entity.EntityPredicate;
import net.minecraft.advancements.triggers.CriterionTrigger;
import net.minecraft.advancements.triggers.SimpleCriterionTrigger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.stats.StatType;
import net.minecraft.stats.Stats;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Translates in-world occurrences into task progress. Hooks call into this and it
 * fans the event out to every relevant quest, applies it, and fires the per-task
 * progress event for anything that moved, and the completion event for anything
 * that finished.
 *
 * <p>{@link CustomTask} has no game hook here; custom tasks advance only through
 * {@link #custom}.
 */
public final class TaskRunner {
	// The book the indexes below were built from.
	private static QuestBook indexed;
	private static Map<Task.Hook, List<Quest>> index = Map.of();
	private static List<Quest> repeating = List.of();
	private static List<Quest> failing = List.of();
	private static Set<Identifier> triggers = Set.of();
	private static Set<StatType<?>> statTypes = Set.of();
	private static Set<Identifier> customStats = Set.of();

	private TaskRunner() {}

	/** Per-player tick: resets due repeatables, checks failures, then runs tick tasks. */
	public static void tick(ServerPlayer player) {
		// Resets run before failures, so a quest rearmed this tick is not checked for failing in
		// the same tick.
		TaskRunner.repeats(player);
		TaskRunner.failures(player);
		Penalties.sweep(player);
		Stages.poll(player);
		// Tick tasks run last, after any reset or failure this tick has applied.
		TaskRunner.run(player, Task.Hook.TICK, (task, value) -> task.tick(player, value));
	}

	public static void kill(ServerPlayer player, LivingEntity victim, boolean directly) {
		TaskRunner.run(player, Task.Hook.KILL, (task, value) -> task.onKill(player, victim, directly, value));
	}

	public static void useBlock(ServerPlayer player, BlockPos pos, BlockState state, ItemStack tool) {
		TaskRunner.run(player, Task.Hook.USE_BLOCK, (task, value) -> task.onUseBlock(player, pos, state, tool, value));
	}

	public static void breakBlock(ServerPlayer player, ServerLevel level, BlockPos pos, BlockState state) {
		TaskRunner.run(player, Task.Hook.BREAK_BLOCK, (task, value) -> task.onBreakBlock(player, level, pos, state, value));
	}

	/**
	 * Dispatches a placed block. Quests holding a build task only receive it while
	 * they are active; the other quests on the hook always do.
	 */
	public static void placeBlock(ServerPlayer player, ServerLevel level, BlockPos pos, BlockState state) {
		QuestBook book = ServerQuests.book();
		ProgressLookup lookup = Owners.lookup(ProgressStore.get(player.level().getServer()), player);
		List<Quest> open =
				TaskRunner.quests(book, Task.Hook.PLACE_BLOCK).stream()
						.filter(quest -> quest.tasks().stream()
								.noneMatch(task -> {
									// Conditions are looked through, so a conditioned build task
									// also holds its quest back until it is active.
									Task inner = task instanceof ConditionedTask conditioned ? conditioned.inner() : task;
									return inner instanceof BuildTask;
								})
								|| TaskRunner.active(book, lookup, quest))
						.toList();
		TaskRunner.run(player, book, open, (task, value) -> task.onPlaceBlock(player, level, pos, state, value));
	}

	public static void useEntity(ServerPlayer player, Entity target, ItemStack tool) {
		TaskRunner.run(player, Task.Hook.USE_ENTITY, (task, value) -> task.onUseEntity(player, target, tool, value));
	}

	/**
	 * Samples what the player is looking at. A vision is an accumulating dwell, not
	 * an event: it advances only while the task keeps observing the hit, is cleared
	 * the moment it stops, and is only run for the quests still active.
	 */
	public static void observe(ServerPlayer player) {
		QuestBook book = ServerQuests.book();
		List<Quest> indexed = TaskRunner.quests(book, Task.Hook.OBSERVE);
		if (indexed.isEmpty()) return;

		ProgressLookup lookup = Owners.lookup(ProgressStore.get(player.level().getServer()), player);
		List<Quest> open =
				indexed.stream().filter(quest -> TaskRunner.active(book, lookup, quest)).toList();
		// The dwells are pruned even with no open quest on them, or they would grow over
		// every look and survive until the player logs off.
		Map<Task, Long> since = LOOKS.computeIfAbsent(player, gone -> new IdentityHashMap<>());
		// With no open quest, every kept start time is dropped, so returning to a quest later
		// restarts its dwell.
		if (open.isEmpty()) {
			since.clear();
			return;
		}

		HitResult hit = TaskRunner.look(player);
		long now = player.level().getGameTime();
		TaskRunner.run(player, book, open, (task, value) -> {
			// A task already at its target, or no longer looking at its hit, drops its start time,
			// so a later look begins a new dwell from 1.
			if (value >= task.target() || !task.observes(player, hit)) {
				since.remove(task);
				return value;
			}
			// The first tick a task observes the hit records the start; the dwell passed on counts
			// that tick, so the first sample gives 1 and a look held from tick 100 to tick 104
			// gives 5.
			long seen = since.computeIfAbsent(task, key -> now);
			long result = task.onObserve(now - seen + 1L, value);
			// Reaching the target clears the start time, so the map keeps nothing for finished
			// tasks.
			if (result >= task.target()) since.remove(task);
			return result;
		});
	}

	/** Credits a sound the player reports hearing to the active quests listening for it. */
	public static void listen(ServerPlayer player, C2SListenPayload payload) {
		Identifier source = Identifier.tryParse(payload.source());
		if (source == null) return;

		QuestBook book = ServerQuests.book();
		ProgressLookup lookup = Owners.lookup(ProgressStore.get(player.level().getServer()), player);
		List<Quest> open =
				TaskRunner.quests(book, Task.Hook.LISTEN).stream()
						.filter(quest -> quest.tasks().stream().anyMatch(task -> task.listens(source))
								&& TaskRunner.active(book, lookup, quest))
						.toList();
		if (open.isEmpty()) return;

		// Listen state is kept per player and per sound source, and is dropped on a book swap or
		// by forget.
		Heard heard = HEARD.computeIfAbsent(player.getUUID(), gone -> new HashMap<>())
				.computeIfAbsent(source, gone -> new Heard());
		// A sample the listen state refuses credits nothing.
		if (!heard.accept(payload.duration(), payload.ranges(), Util.getMillis())) return;

		TaskRunner.run(player, book, open, (task, value) -> task.listens(source)
				? heard.credit(task, value, payload.ranges(), gained -> task.onListen(player, gained, heard.duration()))
				: value);
	}

	/** Forgets the sounds kept for a player. The dwells are keyed weakly by the player
	 * and go with him. */
	public static void forget(UUID playerId) {
		HEARD.remove(playerId);
	}

	private static final Map<ServerPlayer, Map<Task, Long>> LOOKS = new WeakHashMap<>();
	private static final Map<UUID, Map<Identifier, Heard>> HEARD = new HashMap<>();

	/**
	 * Where the player is looking: the entity along the ray, otherwise the block, or a
	 * miss. Tested against the server's own position and view. An entity counts within
	 * entity reach and not behind the first block; a block counts within block reach.
	 */
	private static HitResult look(ServerPlayer player) {
		double blockReach = player.blockInteractionRange();
		double entityReach = player.entityInteractionRange();
		double reach = Math.max(blockReach, entityReach);
		Vec3 eye = player.getEyePosition();

		HitResult block = player.pick(reach, 1.0F, false);
		// With no block in reach the wall sits at the full reach, so entities are searched out to
		// the entity reach; otherwise they must be nearer than the block.
		double wall = block.getType() == HitResult.Type.MISS ? reach * reach : block.getLocation().distanceToSqr(eye);

		// The ray is as long as the entity reach, and the search box is swept along it and grown
		// by one block on every side.
		Vec3 ray = player.getViewVector(1.0F).scale(entityReach);
		EntityHitResult entity = ProjectileUtil.getEntityHitResult(player, eye, eye.add(ray),
				player.getBoundingBox().expandTowards(ray).inflate(1.0),
				target -> !target.isSpectator() && target.isPickable(), Math.min(wall, entityReach * entityReach));
		if (entity != null) return entity;

		// A block only counts within block reach, even when it was picked using the longer entity
		// reach; with block reach 4.5 a block at distance 5 is a miss.
		return wall <= blockReach * blockReach
				? block
				: BlockHitResult.miss(eye, Direction.UP, player.blockPosition());
	}

	public static void advancement(ServerPlayer player, Identifier id) {
		TaskRunner.run(player, Task.Hook.ADVANCEMENT, (task, value) -> task.onAdvancement(player, id, value));
	}

	/**
	 * Credits a player's statistic delta to the quests counting statistics, but only
	 * when some quest in the book watches this statistic at all.
	 */
	public static void stat(ServerPlayer player, Stat<?> stat, int delta) {
		QuestBook book = ServerQuests.book();
		if (!TaskRunner.watches(book, stat)) return;
		TaskRunner.run(player, book, TaskRunner.quests(book, Task.Hook.STAT), (task, value) -> task.onStat(player, stat, delta, value));
	}

	/** Whether a quest anywhere in the book counts this statistic. */
	static boolean watches(QuestBook book, Stat<?> stat) {
		TaskRunner.reindex(book);
		// Custom statistics are matched by the identifier they count, and other statistics by
		// their type alone.
		return stat.getType() == Stats.CUSTOM
				? stat.getValue() instanceof Identifier id && TaskRunner.customStats.contains(id)
				: TaskRunner.statTypes.contains(stat.getType());
	}

	/**
	 * Credits a vanilla trigger firing to the quests with criterion tasks on it.
	 * {@code predicate} is the trigger's own test for its instances.
	 */
	public static void criterion(ServerPlayer player, CriterionTrigger<?> trigger, Predicate<?> predicate) {
		QuestBook book = ServerQuests.book();
		List<Quest> open = TaskRunner.quests(book, Task.Hook.CRITERION);
		// The trigger set comes from the reindex done while the quests were looked up, so it is
		// already current for this book.
		if (TaskRunner.triggers.isEmpty())
			return;

		Identifier id = BuiltInRegistries.TRIGGER_TYPES.getKey(trigger);
		// A trigger with no registry key, or one no task uses, is ignored before anything is
		// decoded.
		if (id == null || !TaskRunner.triggers.contains(id))
			return;

		// The decoded conditions are kept only as long as these registries are in use.
		TaskRunner.decode(open, id, player.registryAccess());

		@SuppressWarnings("unchecked")
		Predicate<Object> test = (Predicate<Object>) predicate;
		LootContext context = EntityPredicate.createContext(player, player);
		// A decoded instance matches when the trigger accepts it and its player
		// condition, if it has one, holds for this player.
		TaskRunner.run(player, book, open, (task, value) -> task.onCriterion(player, id, fired -> {
			// A task with no cache entry is treated like one that failed to decode and does not
			// match.
			return TaskRunner.CRITERIA.getOrDefault(fired, Optional.empty())
					.filter(instance -> test.test(instance)
							&& instance.player().map(condition -> condition.matches(context)).orElse(true))
					.isPresent();
		}, value));
	}

	/**
	 * Decodes the conditions of the criterion tasks on {@code id} the first time the
	 * trigger fires. A task whose conditions fail to decode is logged once and never
	 * matches.
	 */
	private static void decode(List<Quest> open, Identifier id, HolderLookup.Provider registries) {
		// A new registry provider drops every decoded instance, since it was decoded against the
		// old registries.
		if (TaskRunner.criteriaFor != registries) {
			TaskRunner.CRITERIA.clear();
			TaskRunner.criteriaFor = registries;
		}

		for (Quest quest : open) {
			for (Task task : quest.tasks()) {
				Task inner = task instanceof ConditionedTask conditioned ? conditioned.inner() : task;

				if (inner instanceof CriterionTask criterion && criterion.trigger().equals(id)) {
					// A failed decode is stored as empty, so the warning is logged once and the
					// task never matches until the cache is cleared.
					TaskRunner.CRITERIA.computeIfAbsent(criterion, gone -> criterion.decode(registries)
							.ifError(error -> Constants.LOGGER.warn("Criterion task on quest {} has bad {} conditions, it will never progress: {}", quest.id(), id, error.message()))
							.result()
							.filter(SimpleCriterionTrigger.SimpleInstance.class::isInstance)
							.map(SimpleCriterionTrigger.SimpleInstance.class::cast));
				}
			}
		}
	}

	private static final Map<Task, Optional<SimpleCriterionTrigger.SimpleInstance>> CRITERIA = new IdentityHashMap<>();
	private static @Nullable HolderLookup.Provider criteriaFor;

	/**
	 * Advances custom tasks matching {@code id} by {@code amount}, clamped to each
	 * task's target, looking through any conditions on them.
	 */
	public static void custom(ServerPlayer player, String id, long amount) {
		Identifier target = Identifier.tryParse(id);
		// Unparseable ids and non-positive amounts credit nothing.
		if (target == null || amount <= 0) return;

		QuestBook book = ServerQuests.book();
		TaskRunner.run(player, book, book.quests().values(),
				(task, value) -> TaskRunner.custom(player, task, target) ? value + Math.min(amount, task.target()) : value);
	}

	/**
	 * Whether a task is a custom task matching {@code id}, with any conditions on it
	 * passing for the player.
	 */
	private static boolean custom(ServerPlayer player, Task task, Identifier id) {
		if (task instanceof ConditionedTask conditioned)
			return conditioned.test(player) && TaskRunner.custom(player, conditioned.inner(), id);

		return task instanceof CustomTask custom && custom.matches(id);
	}

	/**
	 * Applies a player's submission to one task of a quest, against progress read
	 * fresh from the store.
	 *
	 * @return a refusal saying why nothing was accepted, or {@code null} otherwise
	 * @see Refusal
	 */
	@Nullable
	public static Refusal submit(ServerPlayer player, String questId, int taskIndex) {
		QuestBook book = ServerQuests.book();
		Quest quest = book.quest(questId);
		if (quest == null) return Refusal.NOT_VISIBLE;

		UUID owner = Owners.of(player, quest);
		ProgressStore store = ProgressStore.get(player.level().getServer());
		ProgressLookup lookup = Owners.lookup(store, player);
		if (ServerQuests.concealed(book, lookup, quest)) return Refusal.NOT_VISIBLE;

		Refusal refusal = TaskRunner.refusal(quest, taskIndex,
				// A secret quest is refused before its state is looked at.
				Refusal.secret(book, lookup, quest, Editors.isEditor(player)),
				Progression.state(book, lookup, quest, null),
				() -> ServerQuests.shown(player).contains(quest.id()));
		if (refusal != null) return refusal;

		QuestProgress progress = store.owner(owner).getOrCreate(quest);
		// A sequence takes submissions only at its open task.
		if (quest.taskLocked(taskIndex, progress.tasks)) return Refusal.LOCKED;
		// A submission that would start the quest needs its start requirement met.
		if (!progress.started() && Starts.blocked(quest, player) >= 0) return Refusal.START_BLOCKED;
		Task task = quest.tasks().get(taskIndex);

		long before = progress.tasks[taskIndex];
		// The task's own result is clamped to 0 through the target.
		long after = TaskRunner.clamp(task.submit(player, before), task);
		// A submission that changes nothing does not start the quest, mark it dirty or fire
		// events.
		if (after == before) return null;

		progress.tasks[taskIndex] = after;
		QuestEngine.started(progress, player.level().getGameTime(), player.getUUID());
		boolean done = QuestEngine.finishIfDone(book, Owners.lookup(store, player), quest, progress);
		store.markDirty(owner, quest.id());
		TaskRunner.fire(player.level().getServer(), player, null, owner, quest,
				List.of(new Change(taskIndex, before, after)), done, new HashSet<>());
		return null;
	}

	/**
	 * The reason a submission would be refused, or {@code null} when none is known yet.
	 * A quest that is not active answers with its state's refusal only when
	 * {@code visible} says the player may see it, and {@link Refusal#NOT_VISIBLE}
	 * otherwise.
	 */
	@Nullable
	static Refusal refusal(Quest quest, int taskIndex, @Nullable Refusal secret, QuestState state, BooleanSupplier visible) {
		if (secret != null) return secret;
		// A quest the player may not see gets the same refusal as a missing one.
		if (!TaskRunner.active(state, quest)) return visible.getAsBoolean() ? Refusal.of(state) : Refusal.NOT_VISIBLE;
		// A bad index or a non-submittable task is answered as a changed state.
		if (taskIndex < 0 || taskIndex >= quest.tasks().size() || !quest.tasks().get(taskIndex).submittable()) return Refusal.STATE_CHANGED;
		return null;
	}

	/**
	 * Supplies {@code amount} to a quest's tasks from outside the game, paying into
	 * the owner's progress. {@code index} names the task, or {@code -1} for the first
	 * task that can take anything.
	 *
	 * @param server the server to resolve owners against
	 * @param placer the party behind the request
	 * @param limit how much of a task the source can give at once
	 * @return the amount accepted
	 */
	public static long supply(MinecraftServer server, Owners.Placer placer, String questId,
							  int index, long amount, boolean simulate, ToLongFunction<Task> limit) {
		QuestBook book = ServerQuests.book();
		Quest quest = book.quest(questId);
		if (quest == null) return 0;

		// Without the placer online, only a quest with no start requirement can be started.
		ServerPlayer online = placer.online(server);
		ProgressStore store = ProgressStore.get(server);
		ProgressLookup lookup = Owners.lookup(store, server, placer);
		// An offline placer can only start a quest whose start requirement is empty.
		boolean startable = online == null ? quest.start().isEmpty() : Starts.blocked(quest, online) < 0;
		Supplied supplied = TaskRunner.supply(book, lookup, quest, index, amount, simulate, startable,
				// A conditioned task takes nothing unless the placer is online and meets
				// its conditions.
				task -> task instanceof ConditionedTask conditioned
						? !conditioned.conditions().isEmpty() && (online == null || !conditioned.test(online))
								? 0L
								: limit.applyAsLong(conditioned.inner())
						: limit.applyAsLong(task));

		TaskRunner.Advance advance = supplied.advance();
		if (advance != null) {
			UUID owner = placer.owner(Owners.scope(quest), online);
			QuestEngine.started(lookup.forQuest(quest).getOrCreate(quest),
					server.overworld().getGameTime(), placer.player());
			store.markDirty(owner, quest.id());
			TaskRunner.fire(server, online, placer, owner, quest, advance.changes, advance.finished, new HashSet<>());
		}
		return supplied.accepted();
	}

	/**
	 * Credits a supply request to the first task in range that can take any of it,
	 * without firing events or marking anything dirty. With {@code simulate} the
	 * progress is left untouched.
	 *
	 * @param placing whether the request may start a quest not yet started
	 */
	static Supplied supply(QuestBook book, ProgressLookup lookup, Quest quest,
						   int index, long amount, boolean simulate, boolean placing, ToLongFunction<Task> limit) {
		QuestProgress peek = lookup.forQuest(quest).get(quest.id());
		// Nothing is taken by an inactive quest, or by one not started that may not be.
		if (amount <= 0 || index >= quest.tasks().size()
				|| !(peek != null && peek.started() || placing)
				|| !TaskRunner.active(book, lookup, quest)) return Supplied.NONE;

		long[] tasks = peek == null ? null : peek.tasks;
		int last = index < 0 ? quest.tasks().size() - 1 : index;
		// A non-negative index checks only that task; -1 scans every task in order.
		for (int i = Math.max(index, 0); i <= last; i++) {
			Task task = quest.tasks().get(i);
			// The amount taken is the smallest of the request, the source limit, and what the task
			// still lacks; for target 10, progress 7, request 5 and limit 64, it is 3.
			long can = Math.min(amount, Math.min(limit.applyAsLong(task),
					task.target() - (tasks == null ? 0 : tasks[i])));
			// Tasks that take nothing or are locked in a sequence are skipped, so with index -1
			// the first task that can take any of the amount receives it.
			if (can <= 0 || quest.taskLocked(i, tasks)) continue;

			// A simulation reports what would be taken and leaves the progress and its record
			// untouched.
			if (simulate) return new Supplied(can, null);

			QuestProgress progress = lookup.forQuest(quest).getOrCreate(quest);
			long before = progress.tasks[i];
			progress.tasks[i] = before + can;
			return new Supplied(can, new Advance(quest, List.of(new Change(i, before, before + can)),
					QuestEngine.finishIfDone(book, lookup, quest, progress)));
		}
		return Supplied.NONE;
	}

	/** What a supply credited, and what it completed, for the caller to fire. */
	record Supplied(long accepted, @Nullable TaskRunner.Advance advance) {
		static final Supplied NONE = new Supplied(0, null);
	}

	/** Runs a step over every quest indexed under {@code hook}. */
	private static void run(ServerPlayer player, Task.Hook hook, Step step) {
		QuestBook book = ServerQuests.book();
		TaskRunner.run(player, book, TaskRunner.quests(book, hook), step);
	}

	private static void run(ServerPlayer player, QuestBook book, Collection<Quest> open, Step step) {
		ProgressStore store = ProgressStore.get(player.level().getServer());
		// One name set across the whole pass, shared by every quest finishing in it.
		Set<String> announced = new HashSet<>();
		for (Advance advance : TaskRunner.advance(book, open, Owners.lookup(store, player),
				// Quests not kept per player may only move forward.
				quest -> Owners.scope(quest) != Scope.SOLO,
				quest -> Starts.blocked(quest, player) < 0, step)) {
			UUID owner = Owners.of(player, advance.quest);
			QuestEngine.started(store.owner(owner).getOrCreate(advance.quest),
					player.level().getGameTime(), player.getUUID());
			store.markDirty(owner, advance.quest.id());
			TaskRunner.fire(player.level().getServer(), player, null, owner, advance.quest, advance.changes, advance.finished, announced);
		}
	}

	@FunctionalInterface
	interface Step {
		long apply(Task task, long value);
	}

	record Change(int index, long from, long to) {}

	record Advance(Quest quest, List<Change> changes, boolean finished) {}

	/**
	 * Computes what {@code step} changes on each quest, then applies the changes of
	 * the quests that are active and reports them. Once a quest has finished in the
	 * pass, the later ones are checked again for being active before they apply.
	 *
	 * @param merge whether the quest's progress is shared, so it may only rise
	 * @param placing whether a quest not yet started may be started
	 */
	static List<Advance> advance(QuestBook book, Collection<Quest> open, ProgressLookup lookup,
			Predicate<Quest> merge, Predicate<Quest> placing, Step step) {
		List<Advance> moved = new ArrayList<>();
		for (Quest quest : open) {
			boolean joint = merge.test(quest);
			QuestProgress existing = lookup.forQuest(quest).get(quest.id());
			if (existing == null || !existing.started()) {
				// A quest not yet started is only advanced where it may be started.
				if (!placing.test(quest)) continue;
			}
			List<Change> changes = null;
			// Only the open task of a sequence can be advanced.
			int openTask = quest.sequential() ? quest.openTask(existing == null ? null : existing.tasks) : -1;
			for (int t = 0; t < quest.tasks().size(); t++) {
				if (openTask >= 0 && t != openTask) continue;

				Task task = quest.tasks().get(t);
				// A quest with no stored progress is treated as all zeros, and its progress record
				// is only created when a change is applied.
				long current = existing == null ? 0 : existing.tasks[t];
				long next = TaskRunner.clamp(step.apply(task, current), task);
				// Shared progress never goes down through a step: a lower clamped value is
				// skipped, while a solo quest may be lowered by its task.
				if (next == current || joint && next < current) continue;

				if (changes == null) changes = new ArrayList<>();
				changes.add(new Change(t, current, next));
			}
			if (changes != null) moved.add(new Advance(quest, changes, false));
		}

		// A finished quest can change which of the others are still active.
		List<Advance> active = moved.stream().filter(advance -> TaskRunner.active(book, lookup, advance.quest)).toList();
		List<Advance> applied = new ArrayList<>();
		boolean pooled = false;
		for (Advance entry : active) {
			Quest quest = entry.quest;
			// Once some quest has finished in this pass, each later quest is checked again, since
			// that finish may have locked or concealed it.
			if (pooled && !TaskRunner.active(book, lookup, quest)) continue;

			QuestProgress progress = lookup.forQuest(quest).getOrCreate(quest);
			for (Change change : entry.changes) progress.tasks[change.index] = change.to;

			Advance advanced = new Advance(quest, entry.changes, QuestEngine.finishIfDone(book, lookup, quest, progress));
			// The flag stays set for the rest of the pass once any quest finishes.
			pooled |= advanced.finished;
			applied.add(advanced);
		}
		return applied;
	}

	/**
	 * Fires the progress events for a quest once its new values are stored, then the
	 * completion event if it just finished.
	 */
	private static void fire(MinecraftServer server, @Nullable ServerPlayer player, @Nullable Owners.Placer placer, UUID owner, Quest quest, List<Change> changes, boolean done, Set<String> announced) {
		for (Change change : changes)
			QuestEvents.taskProgress(player, owner, quest, change.index, change.from, change.to);
		if (done)
			QuestEvents.finished(server, player, placer, owner, quest, announced);
	}

	/**
	 * Resets repeatable quests whose interval has elapsed since their completion,
	 * zeroing the task counters and rearming the quest. The completion timestamp is
	 * what gates this, so a player who was away catches up on their next tick. A quest
	 * with rewards to claim is held until the online sharers have claimed it.
	 */
	private static void repeats(ServerPlayer player) {
		ProgressStore store = ProgressStore.get(player.level().getServer());
		long now = System.currentTimeMillis();
		QuestBook book = ServerQuests.book();
		TaskRunner.reindex(book);
		for (Quest quest : TaskRunner.repeating) {
			UUID owner = Owners.of(player, quest);
			QuestProgress progress = store.owner(owner).get(quest.id());
			if (progress == null || !progress.completed) continue;

			// The sharers are read afresh each time rather than remembered.
			Scope scope = Owners.scope(quest);
			if (!TaskRunner.due(quest, progress, scope, TaskRunner.sharers(player, scope, owner), now)) continue;

			// A new zeroed array sized to the current task list replaces the old counters.
			progress.tasks       = new long[quest.tasks().size()];
			progress.completed   = false;
			progress.claimedBy.clear();
			progress.autoClaimedBy.clear();
			progress.teamClaimed     = false;
			progress.teamAutoClaimed = false;
			progress.completedAt = 0;
			// A fresh cycle starts unaccepted and unstarted, with its failures rearmed.
			progress.accepted = false;
			// -1 marks the quest as not started.
			progress.startedAt = -1;
			progress.startedBy = null;
			progress.failFired.clear();
			store.markDirty(owner, quest.id());
		}
	}

	/**
	 * Whose claim a reset waits for: nobody for a solo quest, the online team members
	 * for a team quest, and every online player for a server quest.
	 */
	private static Collection<UUID> sharers(ServerPlayer player, Scope scope, UUID owner) {
		return switch (scope) {
			case SOLO -> Set.of();
			case TEAM -> TeamProviders.current().members(owner).stream()
					.filter(member -> player.level().getServer().getPlayerList().getPlayer(member) != null)
					.toList();
			case SERVER -> player.level()
					.getServer()
					.getPlayerList()
					.getPlayers()
					.stream()
					.map(Entity::getUUID)
					.toList();
		};
	}

	/**
	 * Whether a completed quest rearms now, with {@code online} the sharers whose
	 * claims it waits for.
	 */
	static boolean due(Quest quest, QuestProgress progress, Scope scope, Collection<UUID> online, long now) {
		// A quest with no completion time never rearms.
		if (!progress.completed || progress.completedAt <= 0) return false;

		// A solo quest waits on any reward; a shared one only on manually claimed rewards.
		boolean gated = scope == Scope.SOLO
				? !quest.rewards().isEmpty()
				: quest.rewards().stream().anyMatch(reward -> reward.auto() == Reward.Auto.MANUAL);
		// A gated quest waits until some player has claimed and every listed sharer is among the
		// claimants; an empty list needs only one claim.
		if (gated && (progress.claimedBy.isEmpty() || !progress.claimedBy.containsAll(online)))
			return false;
		// Only quests with a repeat setting are listed, so the setting is present here.
		return now >= quest.repeat().orElseThrow().readyAt(progress.completedAt);
	}

	/**
	 * Rearms retries that are due and fails the running quests whose fail trigger is
	 * met: an expired timer, leaving the area, or no longer meeting a condition.
	 */
	private static void failures(ServerPlayer player) {
		ProgressStore store = ProgressStore.get(player.level().getServer());
		long now = player.level().getGameTime();
		QuestBook book = ServerQuests.book();
		TaskRunner.reindex(book);
		for (Quest quest : TaskRunner.failing) {
			UUID owner = Owners.of(player, quest);
			QuestProgress progress = store.owner(owner).get(quest.id());
			if (progress == null || progress.completed) continue;

			// Retries are rearmed before the fail triggers are checked.
			if (QuestEngine.retry(quest.fail().orElseThrow(), progress, now))
				store.markDirty(owner, quest.id());

			// Fail triggers are checked only for an attempt that has started.
			if (!progress.started()) continue;

			Scope scope = Owners.scope(quest);
			QuestEngine.fail(player, quest, trigger -> trigger instanceof FailTrigger.Timer timer && timer.expired(progress.startedAt, now)
					// Area and condition triggers count only for a player the attempt is bound to.
					|| trigger instanceof FailTrigger.LeaveArea area
							&& !area.inside(player.level().dimension(), player.blockPosition())
							&& QuestEngine.bound(area, scope, progress.startedBy, player.getUUID())
					|| trigger instanceof FailTrigger.Leave leave
							&& !leave.condition().test(player)
							&& QuestEngine.bound(leave, scope, progress.startedBy, player.getUUID()));
		}
	}

	/**
	 * Rebuilds the hook index and the derived lists when the book has been swapped.
	 */
	private static void reindex(QuestBook book) {
		// Rebuilding happens only when a different book object is in use; an equal but distinct
		// book is indexed again.
		if (book == TaskRunner.indexed) return;
		// Listen state belongs to the old book's tasks.
		TaskRunner.HEARD.clear();
		TaskRunner.index = TaskRunner.index(book);
		TaskRunner.repeating = book.quests().values().stream()
				.filter(quest -> quest.repeat().isPresent()).toList();
		TaskRunner.failing = book.quests().values().stream()
				.filter(quest -> quest.fail().isPresent()).toList();
		// A conditioned criterion is looked through, so its trigger is indexed too.
		TaskRunner.triggers = book.quests().values().stream()
				.flatMap(quest -> quest.tasks().stream())
				.map(task -> task instanceof ConditionedTask conditioned ? conditioned.inner() : task)
				.filter(CriterionTask.class::isInstance)
				.map(task -> ((CriterionTask) task).trigger())
				.collect(Collectors.toSet());
		Set<StatType<?>> types = new HashSet<>();
		Set<Identifier> custom = new HashSet<>();
		book.quests().values().stream()
				.flatMap(quest -> quest.tasks().stream())
				.map(task -> task instanceof ConditionedTask conditioned ? conditioned.inner() : task)
				.forEach(task -> {
					if (task instanceof ItemStatTask item) types.add(item.kind().stat());
					else if (task instanceof StatTask stat && stat.sinceStart()) custom.add(stat.stat());
				});
		TaskRunner.statTypes = types;
		TaskRunner.customStats = custom;
		// Decoded criteria belong to the old book's tasks.
		TaskRunner.CRITERIA.clear();
		// Build task state belongs to the old book's tasks.
		BuildTask.forget();
		TaskRunner.indexed = book;
	}

	/** The quests with a task on {@code hook}, from the index of this book. */
	private static List<Quest> quests(QuestBook book, Task.Hook hook) {
		// Looking up reindexes a swapped book first, so the derived sets are current as well.
		TaskRunner.reindex(book);
		return TaskRunner.index.getOrDefault(hook, List.of());
	}

	static Map<Task.Hook, List<Quest>> index(QuestBook book) {
		Map<Task.Hook, List<Quest>> map = new EnumMap<>(Task.Hook.class);
		for (Quest quest : book.quests().values()) {
			for (Task.Hook hook : Task.Hook.values()) {
				// A quest is listed under every hook any of its tasks uses, once per hook.
				if (quest.tasks().stream().anyMatch(task -> task.hooks().contains(hook)))
					map.computeIfAbsent(hook, key -> new ArrayList<>()).add(quest);
			}
		}
		// Hooks no quest uses have no entry.
		return map;
	}

	private static boolean active(QuestBook book, ProgressLookup lookup, Quest quest) {
		// Active in its current state and not concealed from the owner.
		return TaskRunner.active(Progression.state(book, lookup, quest, null), quest)
				&& !ServerQuests.concealed(book, lookup, quest);
	}

	private static boolean active(QuestState state, Quest quest) {
		// In progress, or available (or locked in a flexible quest) without needing acceptance.
		return state == QuestState.IN_PROGRESS
				|| (state == QuestState.AVAILABLE || state == QuestState.LOCKED
						&& quest.mode() == ProgressionMode.FLEXIBLE)
				&& !quest.accept();
	}

	private static long clamp(long value, Task task) {
		// Progress is held between 0 and the task's target.
		return Math.clamp(value, 0L, task.target());
	}
}
