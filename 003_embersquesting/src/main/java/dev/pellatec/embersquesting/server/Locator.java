/*
 * Finds quest locate targets for players on the server and reports them back. `run` handles player
 * requests and `reward` handles quest rewards; both call `locate`. `locate` answers from a
 * per-player cache keyed by region, searches points of interest and entities at once, or queues
 * structure and biome searches as jobs that `tick` advances under a per-tick time budget and a
 * shared cap on chunk loads. Every finished search goes through `send`, which caches the result,
 * sends the payload and may add a chat line, a compass and entity glow. The static maps are shared
 * state; `forget` and `clear` empty them and cancel pending searches.
 */
package dev.pellatec.embersquesting.server;

import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;

import dev.pellatec.embersquesting.net.S2CGlowPayload;
import dev.pellatec.embersquesting.net.S2CLocateResultPayload;
import dev.pellatec.embersquesting.platform.NetworkHelper;
import dev.pellatec.embersquesting.platform.PlatformHelper;
import dev.pellatec.embersquesting.progress.OwnerProgress;
import dev.pellatec.embersquesting.progress.ProgressStore;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Decoration;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.Scope;
import dev.pellatec.embersquesting.quest.content.Content;
import dev.pellatec.embersquesting.quest.content.LocateContent;
import dev.pellatec.embersquesting.quest.tasks.Names;
import dev.pellatec.embersquesting.quest.text.Markup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkLevel;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureCheckResult;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Serverside target search: bounded worldgen queries, off-thread scans, 5-minute results. */
public final class Locator {
	/**
	 * Ticket type that `Load` attaches while it waits for a chunk to reach structure starts; it is
	 * added and removed through the per-chunk count in `Load.held`.
	 */
	public static final TicketType TICKET =
		new TicketType(0, 2);

	/**
	 * `owner` is the quest or chapter id that holds the content and forms the gate slot. `scope`
	 * picks who sees the glow. `reward` makes `send` post a chat line and always give the compass.
	 */
	record Found(String owner, Scope scope, LocateContent content, boolean reward) {
		/**
		 * Player-requested lookups use this constructor, so `reward` is false.
		 */
		Found(String owner, Scope scope, LocateContent content) { this(owner, scope, content, false); }
	}

	/**
	 * `at` is in `Util.getMillis` time and is compared with `CACHE` in `fresh`; an empty `pos`
	 * means nothing was found. `entity` is set only by entity searches, so `follow` can move the
	 * result to where the entity is now.
	 */
	record Result(long at, Optional<GlobalPos> pos, String name, @Nullable UUID entity) {
		@Nullable public UUID entity() { return entity; }
	}

	/**
	 * A queued structure or biome search, together with what `tick` needs to send its result
	 * later: `at` is the cache key and `prefix` is passed to `name`.
	 */
	private record Job(String questId, String key, String at, Found found, ServerLevel level, String prefix,
			Search<? extends Pair<BlockPos, ? extends Holder<?>>> search) {}

	/**
	 * Freshness window in milliseconds: 300,000 ms is 5 minutes.
	 */
	static final long CACHE = 300_000L;
	// Cap on chunk loads in flight across all pending searches.
	static final int IN_FLIGHT = 32;
	/**
	 * Per-tick time budget for `tick` in nanoseconds: 4,000,000 ns is 4 ms, shared by all players.
	 */
	private static final long BUDGET = 4_000_000L;
	/**
	 * Key in the player's persistent data that lists the content keys whose compass has already
	 * been given.
	 */
	static final String GIFTED = "embersquesting:located_compasses";
	/**
	 * Per-player request times, handed to `ClickActionRunner.cooled` to throttle requests.
	 */
	private static final Map<UUID, Long> requests = new HashMap<>();
	private static final Map<UUID, Map<String, Result>> cache = new HashMap<>();
	/**
	 * Insertion-ordered, so each player's jobs run in request order and the rotation in `tick`
	 * follows a stable order.
	 */
	private static final Map<UUID, Map<String, Job>> jobs = new LinkedHashMap<>();
	/**
	 * Rotating start index for `tick`; it grows by one on each tick that has jobs.
	 */
	private static int turn;

	private Locator() {}

	/** Runs a player-requested locate for `key` from the visible book. */
	public static void run(ServerPlayer player, String questId, String key) {
		long now = Util.getMillis();
		String slot = slot(questId, key);
		// A search already pending in this slot is reported as SEARCHING again and does not spend
		// another gate use.
		Job job = jobs.getOrDefault(player.getUUID(), Map.of()).get(slot);
		if (job != null) {
			reply(player, questId, key, S2CLocateResultPayload.Status.SEARCHING, left(player, job.found(), key));
			return;
		}
		// A throttled request gets a fixed 1-second COOLDOWN reply.
		if (!ClickActionRunner.cooled(requests, player.getUUID(), now)) {
			reply(player, questId, key, S2CLocateResultPayload.Status.COOLDOWN, 1);
			return;
		}
		// The content is looked up in the book this player can see, but the unlock check runs
		// against the full book.
		Found found = find(ServerQuests.visibleBook(player), questId, key);
		ProgressStore store = ProgressStore.get(player.level().getServer());
		if (found == null || !ClickActionRunner.unlocked(ServerQuests.book(),
				Owners.lookup(store, player), found.owner())) {
			reply(player, questId, key, S2CLocateResultPayload.Status.REJECTED, 0);
			return;
		}
		// A positive gate wait is reported in seconds before any use is spent.
		int wait = left(player, found, key);
		if (wait > 0) {
			reply(player, questId, key, S2CLocateResultPayload.Status.COOLDOWN, wait);
			return;
		}
		String use = ClickActionRunner.slot(found.owner(), key);
		// The use is spent only after every check has passed; a refused use is reported as
		// REJECTED.
		if (!ClickActionRunner.use(player, store, use, found.content().gate(), false)) {
			reply(player, questId, key, S2CLocateResultPayload.Status.REJECTED, 0);
			return;
		}
		ClickActionRunner.sync(player, "");
		locate(player, questId, key, slot, found, now);
	}

	/** Starts a reward locate for a quest, unless one is already pending. */
	public static void reward(ServerPlayer player, String questId, LocateContent content) {
		String key = content.key();
		// The `|reward` suffix keeps reward searches apart from player requests, so "q1|k|reward"
		// and "q1|k" can both be pending.
		String slot = slot(questId, key) + "|reward";
		if (jobs.getOrDefault(player.getUUID(), Map.of()).containsKey(slot)) return;
		// Rewards skip cooldown, unlock and gate checks; the quest id is the owner and the scope
		// is SOLO.
		locate(player, questId, key, slot, new Found(questId, Scope.SOLO, content, true), Util.getMillis());
	}

	private static void locate(ServerPlayer player, String questId, String key, String slot, Found found, long now) {
		// The cache key groups positions into 128-block squares: x=300 gives section 18, and 18 >>
		// 3 = 2. Because the shift is arithmetic, x=-1 gives section -1, which stays -1.
		String at = at(key, player.level().dimension(), player.blockPosition());
		Result cached = cache.computeIfAbsent(player.getUUID(), id -> new HashMap<>()).get(at);
		LocateContent content = found.content();
		LocateContent.Kind kind = content.target().kind();
		ServerLevel level = player.level();
		// A fresh hit skips the search and is sent with `fresh` true, so `send` records no compass
		// gift for it.
		if (fresh(cached, now)) {
			send(player, questId, key, at, found, follow(player.level().getServer(), cached), true);
		} else if (kind == LocateContent.Kind.STRUCTURE || kind == LocateContent.Kind.BIOME) {
			boolean structure = kind == LocateContent.Kind.STRUCTURE;
			// Structure and biome searches are only queued here; `tick` runs them and sends the
			// result.
			Search<? extends Pair<BlockPos, ? extends Holder<?>>> search = structure
				? structures(level, content.target(), player.blockPosition(), content.radius())
				: biomes(level, content.target(), player.blockPosition(), content.radius());
			jobs.computeIfAbsent(player.getUUID(), id -> new LinkedHashMap<>())
				.put(slot, new Job(questId, key, at, found, level, structure ? "structure" : "biome", search));
			reply(player, questId, key, S2CLocateResultPayload.Status.SEARCHING, left(player, found, key));
		} else {
			// Points of interest and entities are searched on the spot and answered at once.
			send(player, questId, key, at, found, search(player, content, now), false);
		}
	}

	/** Advances searches across online players, alternating which one starts. */
	public static void tick(MinecraftServer server) {
		if (jobs.isEmpty()) return;
		// The loops below compare `nanoTime() - end < 0` rather than the raw values, which stays
		// correct if the counter wraps.
		long end = System.nanoTime() + BUDGET;
		// Total chunk loads in flight before this tick, used to share the `IN_FLIGHT` headroom.
		int total = 0;
		for (Map<String, Job> pending : jobs.values()) {
			for (Job job : pending.values()) total += job.search().inFlight();
		}
		List<UUID> order = new ArrayList<>(jobs.keySet());
		// `floorMod` keeps the index non-negative after `turn` overflows.
		int first = Math.floorMod(turn++, order.size());
		for (int i = 0; i < order.size() && System.nanoTime() - end < 0; i++) {
			// Alternate the starting id so no player starves the rest of the budget.
			UUID id = order.get((first + i) % order.size());
			Map<String, Job> pending = jobs.get(id);
			Iterator<Map.Entry<String, Job>> it = pending.entrySet().iterator();
			while (it.hasNext() && System.nanoTime() - end < 0) {
				Map.Entry<String, Job> next = it.next();
				Job job = next.getValue();
				int before = job.search().inFlight();
				// A job whose level was unloaded or replaced is cancelled and reported as not found.
				boolean gone = server.getLevel(job.level().dimension()) != job.level();
				if (gone) job.search().cancel();
				// A job may reach its own current loads plus whatever global headroom is left.
				// With total 30 and 5 of its own, the limit is 5 + (32 - 30) = 7.
				boolean finished = gone || job.search().run(System::nanoTime, end,
					before + Math.max(0, IN_FLIGHT - total));
				// Later jobs in this tick see the headroom reduced by this job's new loads.
				total += job.search().inFlight() - before;
				if (!finished) continue;
				// A finished job is removed even when its player is offline; that result is then
				// dropped and never cached.
				it.remove();
				ServerPlayer player = server.getPlayerList().getPlayer(id);
				if (player == null) continue;
				// A cancelled job yields an empty position, which `send` reports as NOTHING.
				Pair<BlockPos, ? extends Holder<?>> hit = gone ? null : job.search().result();
				Result result = new Result(Util.getMillis(), Optional.ofNullable(hit)
					.map(h -> GlobalPos.of(job.level().dimension(), h.getFirst())),
					hit == null ? "" : name(job.prefix(), hit.getSecond()), null);
				send(player, job.questId(), job.key(), job.at(), job.found(), result, false);
			}
			// Empty player entries are removed so the `isEmpty` check at the top can return early.
			if (pending.isEmpty()) jobs.remove(id);
		}
	}

	/**
	 * Drops one player's cached results, request times and pending searches, cancelling each
	 * search.
	 */
	public static void forget(UUID player) {
		cache.remove(player);
		requests.remove(player);
		Map<String, Job> dropped = jobs.remove(player);
		if (dropped != null) dropped.values().forEach(job -> job.search().cancel());
	}

	/**
	 * Cancels every pending search and empties all shared maps.
	 */
	public static void clear() {
		jobs.values().forEach(pending -> pending.values().forEach(job -> job.search().cancel()));
		jobs.clear();
		cache.clear();
		requests.clear();
	}

	/**
	 * Status-only reply with no position and an empty name.
	 */
	private static void reply(ServerPlayer player, String questId, String key,
			S2CLocateResultPayload.Status status, int seconds) {
		NetworkHelper.getInstance().sendToPlayer(player,
			new S2CLocateResultPayload(questId, key, status, seconds, Optional.empty(), ""));
	}

	private static void send(ServerPlayer player, String questId, String key, String at, Found found, Result result, boolean fresh) {
		long now = Util.getMillis();
		Map<String, Result> results = cache.computeIfAbsent(player.getUUID(), id -> new HashMap<>());
		// Stale entries are pruned on each store; not-found results are never fresh, so they are
		// pruned on the next store too.
		results.values().removeIf(r -> !fresh(r, now));
		results.put(at, result);
		S2CLocateResultPayload.Status status = result.pos().isPresent()
			? S2CLocateResultPayload.Status.FOUND : S2CLocateResultPayload.Status.NOTHING;
		// Remaining gate time is sent with every result.
		int seconds = left(player, found, key);
		NetworkHelper.getInstance().sendToPlayer(player,
			new S2CLocateResultPayload(questId, key, status, seconds, result.pos(), result.name()));
		LocateContent content = found.content();
		if (found.reward()) {
			player.sendSystemMessage(text(result.pos(), result.name(), content.outputs().coords(),
				player.level().dimension(), player.position()));
		}
		if (result.pos().isEmpty()) return;
		// Rewards always give a compass. Otherwise only a newly searched result gives one, once
		// per content key: `&&` short-circuits, so `gift` records nothing for cached answers.
		if (content.outputs().compass() && (found.reward()
				|| (!fresh && gift(PlatformHelper.getInstance().persistentData(player), key)))) {
			give(player, result.pos().get(), content.label().isEmpty()
				? Component.literal(result.name()) : Markup.component(content.label()));
		}
		// Glow runs for every found result that has a glow setting, cached or not.
		content.outputs().glow().ifPresent(glow -> glow(player, found, result, glow));
	}

	/** Builds the chat line describing a locate result. */
	public static Component text(Optional<GlobalPos> found, String name, boolean coords,
			ResourceKey<Level> dimension, Vec3 from) {
		if (found.isEmpty()) return Component.translatable("embersquesting.locate.none");
		GlobalPos pos = found.get();
		BlockPos at = pos.pos();
		boolean here = pos.dimension().equals(dimension);
		// Same dimension shows the distance in blocks; another dimension shows the dimension id
		// instead.
		Object where = here ? distance(pos, from) : pos.dimension().identifier().toString();
		// `coords` chooses between the format with X, Y and Z and the one with only the name and
		// distance.
		return coords
			? Component.translatable(here ? "embersquesting.locate.found"
				: "embersquesting.locate.found_away",
				name, at.getX(), at.getY(), at.getZ(), where)
			: Component.translatable(here ? "embersquesting.locate.found_near"
				: "embersquesting.locate.found_near_away", name, where);
	}

	/**
	 * Horizontal distance from the player to the block's center, rounded. Target x=10, z=0 from
	 * (0.5, 0.5) gives dx=10, dz=0, so 10.
	 */
	public static int distance(GlobalPos target, Vec3 from) {
		double dx = target.pos().getX() + 0.5 - from.x;
		double dz = target.pos().getZ() + 0.5 - from.z;
		return (int) Math.round(Math.sqrt(dx * dx + dz * dz));
	}

	/** Finds the locate content with `key` in the quest's description or its chapter's decorations. */
	@Nullable
	static Found find(QuestBook book, String questId, String key) {
		Quest quest = book.quests().get(questId);
		// When no quest has this id, the id is tried as a chapter id, so chapter decorations can
		// be found directly.
		Chapter chapter = book.chapters().get(quest != null ? quest.chapter() : questId);
		Scope scope = chapter == null ? Scope.SOLO : chapter.scope();
		if (quest != null) {
			// Quest description lines are searched before chapter decorations, and the first
			// matching key wins.
			for (Either<String, Content> line : quest.description()) {
				if (line.right().orElse(null) instanceof LocateContent locate && locate.key().equals(key))
					return new Found(quest.id(), scope, locate);
			}
		}
		if (chapter != null) {
			for (Decoration decoration : chapter.decorations()) {
				if (decoration.content() instanceof LocateContent locate && locate.key().equals(key))
					return new Found(chapter.id(), scope, locate);
			}
		}
		return null;
	}

	/** Records one compass delivery for content key; false when already gifted. */
	static boolean gift(CompoundTag data, String key) {
		// The list is written back so that a list created empty here is stored; a duplicate key
		// returns false and changes nothing.
		ListTag keys = data.getListOrEmpty(GIFTED);
		StringTag tag = StringTag.valueOf(key);
		if (keys.contains(tag)) return false;
		keys.add(tag);
		data.put(GIFTED, keys);
		return true;
	}

	/**
	 * Keys already given a compass; entries that are not strings are skipped.
	 */
	static Set<String> gifted(CompoundTag data) {
		return data.getListOrEmpty(GIFTED).stream().flatMap(tag -> tag.asString().stream())
			.collect(Collectors.toSet());
	}

	private static String slot(String questId, String key) {
		return questId + "|" + key;
	}

	/**
	 * Remaining gate time for the owner/key use slot, cast to int and sent as the seconds field.
	 */
	private static int left(ServerPlayer player, Found found, String key) {
		OwnerProgress mine = ProgressStore.get(player.level().getServer()).owner(player.getUUID());
		return (int) found.content().gate().remaining(
			mine.actionUses.get(ClickActionRunner.slot(found.owner(), key)), ClickActionRunner.now());
	}

	static String at(String key, ResourceKey<Level> dimension, BlockPos pos) {
		return key + "|" + dimension.identifier() + "|"
			+ (SectionPos.blockToSectionCoord(pos.getX()) >> 3) + ","
			+ (SectionPos.blockToSectionCoord(pos.getZ()) >> 3);
	}

	/**
	 * Results with an empty position are never fresh, so not-found answers are searched again.
	 */
	static boolean fresh(@Nullable Result result, long now) {
		return result != null && result.pos().isPresent() && now - result.at() < CACHE;
	}

	/**
	 * Moves a cached entity result to the entity's current position while it is
	 * loaded and alive; otherwise the cached position is kept.
	 */
	private static Result follow(MinecraftServer server, Result result) {
		if (result.entity() == null) return result;
		// Entity results always carry a position, since `entity` is only set together with `pos`,
		// so `orElseThrow` does not fail here.
		ServerLevel level = server.getLevel(result.pos().orElseThrow().dimension());
		Entity entity = level == null ? null : level.getEntity(result.entity());
		return entity != null && entity.isAlive()
			? new Result(result.at(), Optional.of(GlobalPos.of(level.dimension(), entity.blockPosition())),
				result.name(), result.entity())
			: result;
	}

	private static Result search(ServerPlayer player, LocateContent content, long now) {
		ServerLevel level = player.level();
		BlockPos origin = player.blockPosition();
		LocateContent.Target target = content.target();
		int radius = content.radius();
		BlockPos pos = null;
		String name = "";
		UUID entity = null;
		switch (target.kind()) {
			case POI -> {
				// Nearest matching point of interest within the radius, occupied or not; its name
				// is humanized from the registry key.
				Optional<Pair<Holder<PoiType>, BlockPos>> hit = level.getPoiManager().findClosestWithType(
					matches(target, Registries.POINT_OF_INTEREST_TYPE),
					origin, radius, PoiManager.Occupancy.ANY);
				if (hit.isPresent()) {
					pos = hit.get().getSecond();
					name = hit.get().getFirst().unwrapKey()
						.map(k -> Names.humanize(k.identifier().toString())).orElse("");
				}
			}
			// Nearest matching living entity within the radius, other than the player.
			case ENTITY -> {
				Entity found = level.getEntities((Entity) null, new AABB(origin).inflate(radius),
					e -> e != player && e.isAlive() && is(target, e)
						&& e.distanceToSqr(player) <= (double) radius * radius)
					.stream().min(Comparator.comparingDouble(e -> e.distanceToSqr(player))).orElse(null);
				if (found != null) {
					pos = found.blockPosition();
					name = found.getName().getString();
					entity = found.getUUID();
				}
			}
			// Only POI and ENTITY reach this method, because `locate` queues the other kinds.
			default -> {} // structures and biomes are searched over ticks
		}
		return new Result(now, Optional.ofNullable(pos).map(p -> GlobalPos.of(level.dimension(), p)), name, entity);
	}

	private static BiomeSearch<Holder<Biome>> biomes(ServerLevel level,
			LocateContent.Target target, BlockPos origin, int radius) {
		BiomeSource source = level.getChunkSource().getGenerator().getBiomeSource();
		Climate.Sampler sampler = level.getChunkSource().randomState().sampler();
		// Only biomes the generator can produce and that match the target are wanted; with none,
		// no sample heights are built.
		Set<Holder<Biome>> wanted = source.possibleBiomes().stream()
			.filter(matches(target, Registries.BIOME))
			.collect(Collectors.toUnmodifiableSet());
		// Sample heights fan out from the player's Y in 64-block steps.
		int[] heights = wanted.isEmpty() ? new int[0] : Mth.outFromOrigin(origin.getY(),
			level.getMinY() + 1, level.getMaxY() + 1, 64).toArray();
		// The sampler turns block coordinates into quart coordinates and returns the biome only if
		// it is wanted, else null.
		return new BiomeSearch<>(origin, radius, IN_FLIGHT, heights, (x, y, z) -> {
			Holder<Biome> biome = source.getNoiseBiome(
				QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z), sampler);
			return wanted.contains(biome) ? biome : null;
		});
	}

	private static StructureSearch<Pair<BlockPos, Holder<Structure>>> structures(ServerLevel level,
			LocateContent.Target target, BlockPos origin, int radius) {
		var registry = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
		// A tag target resolves to the tag's set and a plain id to a one-element set; a missing
		// entry leaves no placements.
		Optional<HolderSet<Structure>> set = target.tag()
			? registry.get(TagKey.create(Registries.STRUCTURE, target.id())).map(s -> (HolderSet<Structure>) s)
			: registry.get(ResourceKey.create(Registries.STRUCTURE, target.id()))
				.map(h -> (HolderSet<Structure>) HolderSet.direct(h));
		ChunkGeneratorStructureState state = level.getChunkSource().getGeneratorState();
		Map<StructurePlacement, Set<Holder<Structure>>> placements = new LinkedHashMap<>();
		// Structures are grouped by placement, so each placement is checked once for all the
		// structures that share it.
		set.ifPresent(s -> s.forEach(holder -> state.getPlacementsForStructure(holder)
			.forEach(placement -> placements.computeIfAbsent(placement, p -> new LinkedHashSet<>())
				.add(holder))));
		StructureManager manager = level.structureManager();
		List<List<Supplier<StructureSearch.Pending<Pair<BlockPos, Holder<Structure>>>>>> fixed =
			new ArrayList<>();
		List<RandomSpreadStructurePlacement> spreads = new ArrayList<>();
		List<Set<Holder<Structure>>> spreadSets = new ArrayList<>();
		placements.forEach((placement, holders) -> {
			// Concentric-ring positions are fixed; they are sorted by distance from the origin,
			// measured to each chunk's center at y 32, and each becomes a lazy check.
			if (placement instanceof ConcentricRingsStructurePlacement rings) {
				List<ChunkPos> positions = state.getRingPositionsFor(rings);
				fixed.add(positions == null ? List.of() : positions.stream()
					.sorted(Comparator.comparingDouble(c -> new BlockPos(
						SectionPos.sectionToBlockCoord(c.x(), 8), 32,
						SectionPos.sectionToBlockCoord(c.z(), 8)).distSqr(origin)))
					.map(c -> (Supplier<StructureSearch.Pending<
						Pair<BlockPos, Holder<Structure>>>>) () ->
						start(level, manager, holders, placement, c)).toList());
			} else if (placement instanceof RandomSpreadStructurePlacement spread) {
				spreads.add(spread);
				spreadSets.add(holders);
			}
		});
		long seed = state.getLevelSeed();
		// For grid cell (x, z) of spread `i`, the callback checks that placement's candidate
		// chunk; hits are ranked by squared distance from the origin.
		return new StructureSearch<>(fixed,
			spreads.stream().mapToInt(RandomSpreadStructurePlacement::spacing).toArray(),
			SectionPos.blockToSectionCoord(origin.getX()), SectionPos.blockToSectionCoord(origin.getZ()), radius,
			(i, x, z) -> start(level, manager, spreadSets.get(i), spreads.get(i),
				spreads.get(i).getPotentialStructureChunk(seed, x, z)),
			hit -> origin.distSqr(hit.getFirst()));
	}

	private static StructureSearch.Pending<Pair<BlockPos, Holder<Structure>>> start(ServerLevel level,
			StructureManager manager, Set<Holder<Structure>> holders,
			StructurePlacement placement, ChunkPos chunk) {
		List<Holder<Structure>> unknown = new ArrayList<>();
		for (Holder<Structure> holder : holders) {
			// A START_PRESENT answer is returned at once only if no earlier structure was
			// undecided, which keeps the holders' order as priority.
			StructureCheckResult check = manager.checkStructurePresence(chunk, holder.value(), placement, false);
			if (check == StructureCheckResult.START_PRESENT && unknown.isEmpty())
				return StructureSearch.Pending.of(Pair.of(placement.getLocatePos(chunk), holder));
			// Once any structure is undecided, later present ones also go to `unknown`, so the
			// loaded chunk is read in the same order.
			if (check != StructureCheckResult.START_NOT_PRESENT) unknown.add(holder);
		}
		// Every structure is known absent, so no chunk load is needed.
		if (unknown.isEmpty()) return StructureSearch.Pending.of(null);
		return new Load(level, chunk, access -> {
			for (Holder<Structure> holder : unknown) {
				// The chunk's starts are read for each undecided structure in order, and the first
				// valid one wins.
				StructureStart start = manager.getStartForStructure(SectionPos.bottomOf(access), holder.value(), access);
				if (start != null && start.isValid())
					return Pair.of(placement.getLocatePos(start.getChunkPos()), holder);
			}
			return null;
		});
	}

	/** One off-thread chunk-start load, with a reference-counted generation ticket held until dropped. */
	private static final class Load implements StructureSearch.Pending<Pair<BlockPos, Holder<Structure>>> {
		// The ticket never expires on its own, so holders are counted per level and chunk.
		private static final Map<Pair<ServerLevel, ChunkPos>, Integer> held = new HashMap<>();
		private final ServerLevel level;
		private final ChunkPos pos;
		/**
		 * Makes `drop` release its count at most once, even when `get` also calls it.
		 */
		private boolean ticket = true;
		private final Function<ChunkAccess, Pair<BlockPos, Holder<Structure>>> read;
		private final CompletableFuture<ChunkResult<ChunkAccess>> chunk;

		Load(ServerLevel level, ChunkPos pos, Function<ChunkAccess,
				Pair<BlockPos, Holder<Structure>>> read) {
			this.level = level;
			this.pos = pos;
			this.read = read;
			ServerChunkCache source = level.getChunkSource();
			// Only the first holder of a chunk adds the ticket; a second `Load` for the same chunk
			// just raises the count to 2.
			if (held.merge(Pair.of(level, pos), 1, Integer::sum) == 1)
				source.addTicketWithRadius(TICKET, pos, distance());
			// The chunk is requested to STRUCTURE_STARTS on the background executor, and
			// `thenCompose` flattens the nested future.
			chunk = CompletableFuture
				.supplyAsync(() -> source.getChunkFuture(pos.x(), pos.z(),
					ChunkStatus.STRUCTURE_STARTS, true), Util.backgroundExecutor())
				.thenCompose(f -> f);
		}

		@Override public boolean ready() { return chunk.isDone(); }

		@Nullable
		@Override
		public Pair<BlockPos, Holder<Structure>> get() {
			// The ticket is released before reading; `join` blocks if the future is not yet done.
			drop();
			// A thrown error or an empty chunk result both become null, meaning no hit.
			ChunkAccess access = chunk
				.handle((r, e) -> e == null ? r.orElse(null) : null)
				.join();
			return access == null ? null : read.apply(access);
		}

		@Override
		public void drop() {
			if (!ticket) return;
			ticket = false;
			// The entry is removed when the count falls from 1, and only then is the ticket
			// removed.
			if (held.compute(Pair.of(level, pos), (key, count) ->
					count == 1 ? null : count - 1) == null)
				level.getChunkSource().removeTicketWithRadius(TICKET, pos, distance());
		}

		private static int distance() {
			// Ticket radius is the gap between the chunk levels of FULL and STRUCTURE_STARTS; the
			// same value is used to add and to remove the ticket, so the two calls match.
			return ChunkLevel.byStatus(FullChunkStatus.FULL) - ChunkLevel.byStatus(ChunkStatus.STRUCTURE_STARTS);
		}
	}

	private static <T> Predicate<Holder<T>> matches(LocateContent.Target target, ResourceKey<? extends Registry<T>> registry) {
		// Tag targets match on tag membership; otherwise the holder must have exactly the target
		// id.
		if (target.tag()) {
			TagKey<T> tag = TagKey.create(registry, target.id());
			return holder -> holder.is(tag);
		}
		return holder -> holder.is(target.id());
	}

	private static boolean is(LocateContent.Target target, Entity entity) {
		// Entity version of `matches`: a type tag, or an exact type key.
		return target.tag()
			? entity.is(TagKey.create(Registries.ENTITY_TYPE, target.id()))
			: EntityType.getKey(entity.getType()).equals(target.id());
	}

	private static String name(String prefix, Holder<?> holder) {
		// The display name is built from the prefix ("structure" or "biome") and the key; an
		// unkeyed holder gives "".
		return holder.unwrapKey().map(k -> Names.named(prefix, k.identifier().toString()).getString()).orElse("");
	}

	private static void give(ServerPlayer player, GlobalPos pos, Component name) {
		ItemStack stack = new ItemStack(Items.COMPASS);
		// The lodestone tracker points the compass at the found position, with tracking off.
		stack.set(DataComponents.LODESTONE_TRACKER, new LodestoneTracker(Optional.of(pos), false));
		stack.set(DataComponents.CUSTOM_NAME, name);
		// When the inventory is full, the compass is dropped at the player instead.
		if (!player.getInventory().add(stack)) player.drop(stack, false);
	}

	private static void glow(ServerPlayer player, Found found, Result result, LocateContent.Glow glow) {
		ServerLevel level = player.level().getServer().getLevel(result.pos().get().dimension());
		if (level == null) return;
		LocateContent.Target target = found.content().target();
		BlockPos pos = result.pos().get().pos();
		double range = (double) glow.radius() * glow.radius();
		// Marks entities within the glow radius of the found block's center: for entity targets,
		// matching ones; otherwise any living non-player.
		List<Integer> ids = level.getEntities((Entity) null, new AABB(pos).inflate(glow.radius()),
			e -> e.isAlive() && e.distanceToSqr(Vec3.atCenterOf(pos)) <= range
				&& (target.kind() == LocateContent.Kind.ENTITY
					? is(target, e) : e instanceof LivingEntity && !(e instanceof Player)))
			.stream().map(Entity::getId).toList();
		if (ids.isEmpty()) return;
		// Team scope sends the glow to every team member; other scopes send it only to the
		// requesting player.
		Collection<UUID> members = found.scope() == Scope.TEAM
			? TeamProviders.current().members(Owners.of(player, Scope.TEAM))
			: List.of(player.getUUID());
		// Glow duration is converted from seconds to ticks, so 5 seconds becomes 100.
		S2CGlowPayload payload = new S2CGlowPayload(ids, glow.seconds() * 20);
		for (UUID id : members) {
			ServerPlayer member = player.level().getServer().getPlayerList().getPlayer(id);
			// Only members who are online and in the found position's level receive the glow.
			if (member != null && member.level() == level)
				NetworkHelper.getInstance().sendToPlayer(member, payload);
		}
	}
}
