package dev.pellatec.embersquesting.server;

import com.google.common.hash.Hashing;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.data.QuestLoader;
import dev.pellatec.embersquesting.data.QuestValidator;
import dev.pellatec.embersquesting.edit.Editors;
import dev.pellatec.embersquesting.edit.Templates;
import dev.pellatec.embersquesting.net.S2CProgressPayload;
import dev.pellatec.embersquesting.net.S2CQuestBookPayload;
import dev.pellatec.embersquesting.platform.NetworkHelper;
import dev.pellatec.embersquesting.platform.PlatformHelper;
import dev.pellatec.embersquesting.progress.OwnerProgress;
import dev.pellatec.embersquesting.progress.ProgressLookup;
import dev.pellatec.embersquesting.progress.ProgressStore;
import dev.pellatec.embersquesting.progress.Progression;
import dev.pellatec.embersquesting.progress.QuestProgress;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.progress.ReloadRules;
import dev.pellatec.embersquesting.quest.Book;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.ChapterVisibility;
import dev.pellatec.embersquesting.quest.Dependencies;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.Visibility;
import dev.pellatec.embersquesting.reward.RewardTable;
import dev.pellatec.embersquesting.reward.TableReward;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.jetbrains.annotations.Nullable;

/**
 * Owns the loaded quest book on the server side: loads it on reload and sends each player the part
 * of it they may see.
 */
public final class ServerQuests {

	/**
	 * Replaced as a whole on each load or check, never mutated, so readers always see one
	 * consistent book.
	 */
	private static QuestBook book = QuestBook.EMPTY;
	private static Set<String> failed = Set.of();
	/** Labels from the last load, used to relabel validation problems. */
	private static Map<String, String> labels = Map.of();
	/** The shape each player was last sent. */
	private static final Map<UUID, Shape> lastVisible = new HashMap<>();
	/**
	 * Stays zero until the first reload.
	 */
	private static long reloaded;

	/** When the book was last loaded, in epoch millis. */
	static long reloaded() {
		return reloaded;
	}

	private ServerQuests() { }

	/**
	 * Loads the book, syncs every online player and checks the book against the server.
	 * @param server server receiving the data reload
	 * @param manager resources used to read quest files
	 * @return the loaded and checked book
	 */
	public static QuestBook reload(MinecraftServer server, ResourceManager manager) {
		// Stamped before loading, so the time marks when this reload began.
		reloaded = System.currentTimeMillis();
		// Load must come before check: check validates whatever book is current and keeps its
		// problems.
		load(server, manager);
		check(server);
		return book();
	}

	/** The loaded book, or {@link QuestBook#EMPTY} before the first data load. */
	public static QuestBook book() {
		return book;
	}

	/** Ids of quest files that failed to parse. */
	public static Set<String> failed() {
		return failed;
	}

	/** Re-checks the loaded book against the running server's registries. */
	public static void check(MinecraftServer server) {
		var serverRegistries = server.registryAccess();
		var advancements = server.getAdvancements().getAllAdvancements().stream()
				.map(AdvancementHolder::id)
				.collect(Collectors.toSet());
		var lootTables = reloadable(server, Registries.LOOT_TABLE);
		var predicates = reloadable(server, Registries.PREDICATE);
		var dimensions = server.levelKeys().stream().map(ResourceKey::identifier).collect(Collectors.toSet());
		var recipes = server.getRecipeManager().getRecipes().stream()
				.map(RecipeHolder::id)
				.map(ResourceKey::identifier)
				.collect(Collectors.toSet());

		// Problems from parsing come first, then the ones found against the running server's
		// registries.
		var problems = new ArrayList<>(book.problems());
		problems.addAll(QuestLoader.relabel(QuestValidator.world(book, serverRegistries, advancements, lootTables, predicates, dimensions, recipes, PlatformHelper.getInstance().isModLoaded("kubejs")), labels));
		// The book is rebuilt with the merged problems; chapters, quests, aliases, books and
		// tables carry over unchanged.
		book = new QuestBook(book.chapters(), book.quests(), book.aliases(), List.copyOf(problems), book.books(), book.tables());
		for (var problem : book.problems()) Constants.LOGGER.warn("Quest problem: {}", problem);
		Constants.LOGGER.info("Loaded {} quests in {} chapters, {} problems", book.quests().size(), book.chapters().size(), book.problems().size());
	}

	/**
	 * Ids of every element of one reloadable registry, such as loot tables or predicates.
	 */
	private static Set<Identifier> reloadable(MinecraftServer server, ResourceKey<? extends Registry<?>> registry) {
		return server.reloadableRegistries().lookup().lookupOrThrow(registry).listElementIds()
				.map(ResourceKey::identifier).collect(Collectors.toSet());
	}

	/** Points a gamemaster at the problems the last reload found. */
	public static void warn(ServerPlayer player) {
		// Only gamemasters are told, and only when the last reload found problems.
		if (book.problems().isEmpty() || !player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) return;

		var hint = Component.translatable("embersquesting.command.reload.hint")
				.withStyle(s -> s.withColor(ChatFormatting.YELLOW).withUnderlined(true)
						.withClickEvent(new ClickEvent.RunCommand("/eq validate")));
		player.sendSystemMessage(Component.translatable("embersquesting.problems.notice", book.problems().size(), hint));
	}

	/** Reports what the reload loaded, pointing at {@code /eq validate} when there was anything to fix. */
	public static Component summary(QuestBook book) {
		if (book.problems().isEmpty()) return Component.translatable("embersquesting.command.reload", book.quests().size());

		var hint = Component.translatable("embersquesting.command.reload.hint")
				.withStyle(s -> s.withUnderlined(true).withClickEvent(new ClickEvent.RunCommand("/eq validate")));
		return Component.translatable("embersquesting.command.reload.problems", book.quests().size(), book.problems().size(), hint);
	}

	/** Loads the book and templates, applies reload rules and syncs every online player. */
	public static void load(MinecraftServer server, ResourceManager manager) {
		Path configDir = PlatformHelper.getInstance().getConfigDir();
		// The previous book's chapters are passed to the loader along with the config directory.
		var loaded = QuestLoader.loadLabeled(configDir, manager, book.chapters());
		book = loaded.book();
		failed = loaded.failed();
		labels = loaded.labels();

		var store = ProgressStore.get(server);
		// Reload rules run against the new book before anything is synced, and the dirty marks
		// they leave are drained straight away.
		ReloadRules.apply(store, book);
		store.drainDirty();

		Templates.load(configDir);
		// Templates go out before the book sync, and only to editors.
		sendTemplates(server);
		syncAll(server);
	}

	/** Sends the template registry to every online editor. */
	public static void sendTemplates(MinecraftServer server) {
		var payload = Templates.payload();
		for (var player : server.getPlayerList().getPlayers()) {
			if (Editors.isEditor(player)) NetworkHelper.getInstance().sendToPlayer(player, payload);
		}
	}

	/** Syncs every online player. */
	public static void syncAll(MinecraftServer server) {
		for (var player : server.getPlayerList().getPlayers()) sync(player);
	}

	/** What {@code player} is shown; editors see the whole book. */
	public static QuestBook visibleBook(ServerPlayer player) {
		// Editors skip the mask and see every quest.
		if (Editors.isEditor(player)) return book;
		return visibleBook(book, Owners.lookup(ProgressStore.get(player.level().getServer()), player));
	}

	/** The book as one owner's progress lets them see it. */
	public static QuestBook visibleBook(QuestBook source, OwnerProgress progress) {
		return visibleBook(source, ProgressLookup.of(progress));
	}

	/** The book as seen through {@code progress}. */
	public static QuestBook visibleBook(QuestBook source, ProgressLookup progress) {
		return mask(source, Shape.of(source, progress));
	}

	/** Who is shown what by a player's owner progress. */
	private record Shape(Set<String> quests, Set<String> withheld, Set<String> redacted, Set<String> muted,
						 Set<String> secret, Set<String> chapters, Set<String> finished, Set<String> sealed,
						 Set<String> sealedDone) {

		/**
		 * Builds the sets that decide what one owner sees. Chapters come first because a quest in
		 * a hidden chapter is withheld whatever its own visibility.
		 */
		static Shape of(QuestBook book, ProgressLookup progress) {
			var chapters = new HashSet<String>();
			for (var chapter : book.chapters().values()) {
				if (hidden(book, progress, chapter)) chapters.add(chapter.id());
			}

			var withheld = new HashSet<String>();
			var redacted = new HashSet<String>();
			var muted = new HashSet<String>();
			var secret = new HashSet<String>();
			var finished = new HashSet<String>();
			// Shared across all quests so each dependency's visibility is worked out once per
			// shape.
			var hearable = new HashMap<String, Boolean>();
			for (var quest : book.quests().values()) {
				var pulled = progress.forQuest(quest).get(quest.id());
				if (chapters.contains(quest.chapter()) || waiting(book, progress, quest, hearable)) {
					withheld.add(quest.id());
					// A withheld quest that is already done is remembered, so references to it
					// read "done/" and not "hidden/".
					if (done(pulled)) finished.add(quest.id());
					continue;
				}

				if (quest.reveal().hideText() && !done(pulled)) muted.add(quest.id());
				// A quest counts as secret when its description is longer with secret lines
				// included; once done, nothing is hidden.
				if (!done(pulled) && quest.description(false).size() < quest.description().size()) secret.add(quest.id());

				// Only a LOCKED quest that is not FULL is affected: HIDDEN drops it from the book,
				// any other visibility keeps it redacted.
				if (quest.visibility() != Visibility.FULL && Progression.state(book, progress, quest, null) == QuestState.LOCKED) {
					(quest.visibility() == Visibility.HIDDEN ? withheld : redacted).add(quest.id());
				}
			}

			var quests = new HashSet<>(book.quests().keySet());
			quests.removeAll(withheld);

			// Chapters that still have a visible quest.
			var seen = new HashSet<String>();
			quests.forEach(quest -> seen.add(book.quests().get(quest).chapter()));
			// An AUTO chapter whose quests are all withheld stays hidden unless it has been shown before.
			var inhabited = new HashSet<String>();
			// Chapters with no quests at all never count here, so an empty AUTO chapter stays
			// visible.
			book.quests().values().forEach(quest -> inhabited.add(quest.chapter()));
			for (var chapter : book.chapters().values()) {
				if (chapter.visibility() == ChapterVisibility.AUTO
						&& inhabited.contains(chapter.id())
						&& !seen.contains(chapter.id())
						&& !progress.forChapter(chapter).shownChapters.contains(chapter.id())) {
					chapters.add(chapter.id());
				}
			}
			var sealed = new HashSet<String>();
			var sealedDone = new HashSet<String>();
			// Only chapters that quests actually reference are checked for sealing.
			for (var id : referenced(book)) {
				if (!book.chapters().containsKey(id)) continue;

				var were = book.chapterQuests(id);
				var isComplete = Progression.chapterComplete(book, progress, were);
				var stillShown = were.stream().filter(quest -> quests.contains(quest.id())).toList();
				// A referenced chapter is sealed when it is hidden, or when dropping its withheld
				// quests would change whether it reads as complete. For example, with 3 quests and
				// only 1 done and shown, the visible part looks complete while the whole chapter
				// is not.
				if (chapters.contains(id) || stillShown.size() < were.size()
						&& Progression.chapterComplete(book, progress, stillShown) != isComplete) {
					sealed.add(id);
					if (isComplete) sealedDone.add(id);
				}
			}
			return new Shape(quests, withheld, redacted, muted, secret, chapters, finished, sealed, sealedDone);
		}

		/** What the editor is sent, the mask lifted. */
		static Shape full(QuestBook book, Set<String> chapters) {
			// Nothing is withheld, but the caller's hidden chapters are kept.
			return new Shape(book.quests().keySet(), Set.of(), Set.of(), Set.of(), Set.of(), chapters, Set.of(), Set.of(), Set.of());
		}
	}

	/** Chapters named in quest dependency or reveal references, cached by book identity. */
	private static Set<String> referenced = Set.of();
	private static @Nullable QuestBook referencedBook;

	private static Set<String> referenced(QuestBook book) {
		// Compared by identity: a new book object always rebuilds the set, even if its contents
		// are equal.
		if (book != referencedBook) {
			var ids = new HashSet<String>();
			for (var quest : book.quests().values()) {
				Stream.concat(quest.deps().refs(), quest.reveal().untilQuests().stream())
					  .map(Dependencies::chapter).filter(Objects::nonNull).forEach(ids::add);
			}
			referenced = ids;
			referencedBook = book;
		}
		return referenced;
	}

	static Set<String> shown(QuestBook book, ProgressLookup progress) {
		return Shape.of(book, progress).quests();
	}

	/** The chapters withheld from whoever {@code progress} belongs to. */
	public static Set<String> hiddenChapters(QuestBook book, ProgressLookup progress) {
		return Shape.of(book, progress).chapters();
	}

	/** The chapters withheld from {@code player}. */
	public static Set<String> hiddenChapters(ServerPlayer player) {
		return hiddenChapters(book, Owners.lookup(ProgressStore.get(player.level().getServer()), player));
	}

	/** Whether {@code quest} sits in a chapter {@code progress} withholds. */
	static boolean concealed(QuestBook book, ProgressLookup progress, Quest quest) {
		var chapter = book.chapters().get(quest.chapter());
		// A quest whose chapter is missing from the book is never concealed.
		return chapter != null && progress.forChapter(chapter).chapterHidden(chapter);
	}

	/** Whether the chapter must be withheld: always hidden in the book, or hidden by progress. */
	static boolean hidden(QuestBook book, ProgressLookup progress, Chapter chapter) {
		return book.alwaysHidden(chapter) || progress.forChapter(chapter).chapterHidden(chapter);
	}

	/**
	 * {@code source} as a player of the given shape should see it: withheld quests dropped and every
	 * reference to them replaced by a hashed placeholder.
	 */
	private static QuestBook mask(QuestBook source, Shape shape) {
		var hidden = shape.withheld();
		var muted = shape.redacted();
		var silent = shape.muted();
		var secret = shape.secret();
		// A reference into a sealed chapter, or to a withheld quest, becomes a tag plus the first
		// 8 hex characters of its SHA-1, so the client cannot read the id. Redacted quests are
		// referenced by canonical id, so aliases can be dropped. Unknown refs pass through as they
		// are.
		UnaryOperator<String> mask = ref -> {
			var group = Dependencies.chapter(ref);
			if (group != null && shape.sealed().contains(group)) {
				var tag = shape.sealedDone().contains(group) ? "done/" : "hidden/";
				return tag + Hashing.sha1().hashString(ref, StandardCharsets.UTF_8).toString().substring(0, 8);
			}
			var id = source.canonical(ref);
			if (id == null) return ref;
			return hidden.contains(id)
					? (shape.finished().contains(id) ? "done/" : "hidden/") + Hashing.sha1().hashString(id, StandardCharsets.UTF_8).toString().substring(0, 8)
					: muted.contains(id) ? id : ref;
		};

		var masked = new LinkedHashMap<String, Quest>();
		for (var quest : source.quests().values()) {
			if (hidden.contains(quest.id())) continue;

			// Precedence: redacted, then text hidden, then secret lines stripped; only the first
			// matching form applies.
			var shown = muted.contains(quest.id()) ? quest.redacted() : silent.contains(quest.id()) ? quest.withoutText() : secret.contains(quest.id()) ? quest.withoutSecret() : quest;
			shown = shown.withDeps(quest.deps().map(mask));
			masked.put(quest.id(), quest.reveal().untilQuests().isEmpty() ? shown : shown.withReveal(shown.reveal().withUntilQuests(mask)));
		}

		var aliases = new LinkedHashMap<String, String>();
		source.aliases().forEach((alias, id) -> {
			// Aliases to dropped or redacted quests are left out, so an alias cannot name what the
			// mask hides.
			if (masked.containsKey(id) && !muted.contains(id)) aliases.put(alias, id);
		});

		var tables = new LinkedHashMap<String, RewardTable>();
		for (var quest : masked.values()) {
			for (var reward : quest.rewards()) {
				// Only reward tables that a shown quest rolls on are sent.
				if (reward.base() instanceof TableReward roll && source.tables().get(roll.table()) instanceof RewardTable table) {
					tables.put(table.id(), table);
				}
			}
		}

		var chapters = new LinkedHashMap<>(source.chapters());
		chapters.keySet().removeAll(shape.chapters());
		var books = new LinkedHashMap<String, Book>();
		source.books().forEach((id, book) -> {
			var groups = new LinkedHashMap<>(book.groups());
			// Hidden groups are removed; a book with none keeps its original instance.
			groups.values().removeIf(Book.Group::hidden);
			books.put(id, groups.size() == book.groups().size() ? book : book.withGroups(groups));
		});
		return new QuestBook(chapters, masked, aliases, source.problems(), books, tables);
	}

	/** The shape sent to {@code player}; editors get the full book with the same hidden chapters. */
	private static Shape shape(ServerPlayer player, ProgressLookup progress) {
		var shape = Shape.of(book, progress);
		return Editors.isEditor(player) ? Shape.full(book, shape.chapters()) : shape;
	}
	static boolean waiting(QuestBook book, ProgressLookup progress, Quest quest) {
		return waiting(book, progress, quest, new HashMap<>());
	}

	private static boolean waiting(QuestBook book, ProgressLookup progress, Quest quest, Map<String, Boolean> unseen) {
		// A quest's own reveal rules are checked first; after that every untilQuests reference
		// must resolve and be done.
		if (waiting(quest, progress.forQuest(quest).get(quest.id()))) return true;

		var ref = quest.reveal();
		for (var id : ref.untilQuests()) {
			var canonical = book.canonical(id);
			if (canonical == null || !Progression.done(book, progress, canonical)) return true;
		}
		return ref.untilDepsVisible() && !depsVisible(book, progress, quest.deps(), unseen);
	}

	/** Whether the dependencies can be met through quests the player can see. */
	private static boolean depsVisible(QuestBook book, ProgressLookup progress, Dependencies deps, Map<String, Boolean> unseen) {
		Predicate<String> resolvable = id -> {
			var dep = book.quest(id);
			// A dependency that is not a known quest counts as resolvable.
			return !(dep instanceof Quest quest) || !unseen(book, progress, quest, unseen);
		};
		return deps.all().stream().allMatch(resolvable)
			&& (deps.any().isEmpty() || deps.any().stream().anyMatch(resolvable))
			&& deps.min().stream().filter(resolvable).count() >= deps.minCount();
	}

	private static boolean unseen(QuestBook book, ProgressLookup progress, Quest quest, Map<String, Boolean> known) {
		var remembered = known.get(quest.id());
		if (remembered != null) return remembered;

		// Marked as seen first so a dependency cycle terminates.
		known.put(quest.id(), false);
		var result = concealed(book, progress, quest) || waiting(book, progress, quest, known) || quest.visibility() == Visibility.HIDDEN && Progression.state(book, progress, quest, null) == QuestState.LOCKED;
		known.put(quest.id(), result);
		return result;
	}

	static boolean waiting(Quest quest, @Nullable QuestProgress progress) {
		if (quest.visibility() == Visibility.ALWAYS_HIDDEN) return true;
		if (quest.reveal().untilComplete() && !done(progress)) return true;

		var needProgress = quest.reveal().untilTasks();
		if (needProgress > 0 && !done(progress)) {
			int reached = 0;
			// Only tasks present in both the progress and the quest are counted, so a length
			// mismatch never throws.
			for (int i = 0; progress != null && i < Math.min(progress.tasks.length, quest.tasks().size()); i++) {
				// A task counts as reached once its progress meets its target.
				if (progress.tasks[i] >= quest.tasks().get(i).target()) reached++;
			}

			if (reached < needProgress) return true;
		}

		return false;
	}

	private static boolean done(@Nullable QuestProgress progress) {
		// A quest counts as done while completed is set, or once it has any completion on record.
		return progress != null && (progress.completed || progress.completions > 0);
	}

	/** Sends {@code player} the book they may see and their progress. */
	public static void sync(ServerPlayer player) {
		var network = NetworkHelper.getInstance();
		var progress = Owners.lookup(ProgressStore.get(player.level().getServer()), player);
		var shape = shape(player, progress);
		// Recorded before sending, so later change checks compare against this shape.
		lastVisible.put(player.getUUID(), shape);
		var view = Editors.isEditor(player) ? book : mask(book, shape);
		network.sendToPlayer(player, new S2CQuestBookPayload(view, shape.chapters()));

		var entries = new java.util.ArrayList<S2CProgressPayload.Entry>();
		for (var quest : view.quests().values()) {
			var entry = progress.forQuest(quest).get(quest.id());
			// Only quests in the sent view get progress, and each is sent as a copy.
			if (entry != null) entries.add(new S2CProgressPayload.Entry(quest.id(), entry.copy()));
		}
		var stages = Set.copyOf(progress.stages());
		Stages.synced(player, stages);
		network.sendToPlayer(player, new S2CProgressPayload(true, entries, stages));
		EmergencyItems.sync(player);
		ClickActionRunner.sync(player, "");
		Starts.sync(player);
	}

	/** Resends the masked book to {@code player} when only the hidden text of quests has changed. */
	public static void unmaskText(ServerPlayer player) {
		var shown = lastVisible.get(player.getUUID());
		if (shown == null) return;

		var progress = Owners.lookup(ProgressStore.get(player.level().getServer()), player);
		var shape = shape(player, progress);

		// Any other difference leaves the player as they are; resyncIfChanged handles that case.
		if (shape.equals(shown)) return;
		// Only the muted or secret sets changed: no quest entered or left the book.
		if (new Shape(shape.quests(), shape.withheld(), shape.redacted(), shown.muted(), shown.secret(), shape.chapters(), shape.finished(), shape.sealed(), shape.sealedDone()).equals(shown)) {
			lastVisible.put(player.getUUID(), shape);
			NetworkHelper.getInstance().sendToPlayer(player, new S2CQuestBookPayload(mask(book, shape), shape.chapters()));
			return;
		}
	}

	/** Fully resyncs {@code player} when what they may see has changed since they were last sent it. */
	public static void resyncIfChanged(ServerPlayer player) {
		var progress = Owners.lookup(ProgressStore.get(player.level().getServer()), player);
		// Before the first sync there is no recorded shape, so the check always resyncs.
		if (!shape(player, progress).equals(lastVisible.get(player.getUUID()))) sync(player);
	}

	/** The quest ids {@code player} was last sent, or none before the first sync. */
	public static Set<String> shown(ServerPlayer player) {
		var shape = lastVisible.get(player.getUUID());
		return shape == null ? Set.of() : shape.quests();
	}

	/** Drops per-player bookkeeping for {@code player}. */
	public static void forget(UUID player) {
		lastVisible.remove(player);
		Stages.forget(player);
		Editors.forget(player);
		ClickActionRunner.forget(player);
		Starts.forget(player);
		TaskRunner.forget(player);
		Locator.forget(player);
		EmergencyItems.forget(player);
		QuestWatch.stop(player);
	}

	/** Drops everything pinned to the current server instance. */
	public static void clear() {
		QuestWatch.stop();
		// Clearing the book also clears its derived per-player state; the referenced cache is left
		// to be rebuilt when the identity differs.
		book = QuestBook.EMPTY;
		labels = Map.of();
		lastVisible.clear();
		Editors.clear();
		Locator.clear();
	}
}
