/*
 * Applies quest-editor requests from players on the server: turning editor mode on and off, saving
 * live quests or chapters as named templates, and applying batches of edit ops to the config
 * files. A batch in apply passes permission and editor-mode checks, is decoded, and has puts that
 * change nothing dropped by skipReadOnly. It is then validated by check and by the permission
 * comparison in elevated. Only then is it written through write, which snapshots each touched file
 * and restores the snapshots if any step fails. The quest book from ServerQuests is read
 * throughout, and every path resolves against the platform config directory.
 */
package dev.pellatec.embersquesting.edit;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.net.C2SEditPayload;
import dev.pellatec.embersquesting.net.C2SSaveTemplatePayload;
import dev.pellatec.embersquesting.net.S2CEditResultPayload;
import dev.pellatec.embersquesting.platform.NetworkHelper;
import dev.pellatec.embersquesting.platform.PlatformHelper;
import dev.pellatec.embersquesting.quest.Book;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Dependencies;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.Route;
import dev.pellatec.embersquesting.reward.RewardTable;
import dev.pellatec.embersquesting.server.ServerQuests;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.permissions.Permissions;

import org.jetbrains.annotations.Nullable;

/**
 * Applies quest edits from the GUI editor on the server. Ops that validate are written to the
 * config files and the quest book reloads.
 */
public final class QuestEditor {
  /**
   * Gamemaster permission, required to enable editor mode, save templates and apply edits.
   */
  public static final Permission PERMISSION = Permissions.COMMANDS_GAMEMASTER;

  /**
   * One id segment: lowercase letters, digits, underscores, dashes and dots, but it may not start
   * or end with a dot. For example "a" and "a.b" match, while ".a" and "a." do not.
   */
  private static final String SEGMENT = "[a-z0-9_-]([a-z0-9_.-]*[a-z0-9_-])?";
  private static final Pattern CHAPTER_ID = Pattern.compile(SEGMENT);
  /**
   * A quest id is exactly two segments joined by one slash, such as "intro/first_steps"; the
   * chapter part is compared with the quest's chapter in putQuest.
   */
  private static final Pattern QUEST_ID =
      Pattern.compile(SEGMENT + "/" + SEGMENT);
  /**
   * Template names are stricter than ids: no dots or dashes, only lowercase letters, digits and
   * underscores.
   */
  private static final Pattern TEMPLATE_NAME = Pattern.compile("[a-z0-9_]+");
  /**
   * Limits on a route; a route with 65 points, or any coordinate outside -10000 to 10000
   * inclusive, is refused.
   */
  private static final int MAX_ROUTE_POINTS = 64;
  private static final float MAX_ROUTE_COORD = 10000.0F;

  private QuestEditor() {}

  /** Turns editor mode on or off for a player; turning it on needs the editor permission. */
  public static void mode(ServerPlayer player, boolean enabled) {
    // Turning the mode off for a player who is not an editor does nothing and sends no reply.
    if (!enabled && !Editors.isEditor(player)) {
      return;
    }
    // Only enabling needs the permission, so a player who lost it can still turn the mode off.
    if (enabled && !player.permissions().hasPermission(PERMISSION)) {
      send(player, false, error("no_permission"));
      return;
    }
    Editors.set(player, enabled);
    if (enabled) {
      // A new editor gets the template list first, then a quest sync that reflects the editor flag
      // just set.
      NetworkHelper.getInstance().sendToPlayer(player, Templates.payload());
    }
    ServerQuests.sync(player);
  }

  /** Saves a live quest, or a chapter with its quests, as a named template. */
  public static void saveTemplate(ServerPlayer player, C2SSaveTemplatePayload payload) {
    if (!player.permissions().hasPermission(PERMISSION)) {
      send(player, false, error("no_permission"));
      return;
    }
    if (!Editors.isEditor(player)) {
      send(player, false, error("editor_off"));
      return;
    }
    QuestBook book = ServerQuests.book();
    // checkTemplate confirms the source exists, so the chapter and quest lookups below cannot
    // return null.
    Component error = checkTemplate(book, payload);
    if (error != null) {
      send(player, false, error);
      return;
    }
    Path root = PlatformHelper.getInstance().getConfigDir();
    String summary = "save " + (payload.chapter() ? "chapter" : "quest") + " template "
        + payload.name() + " from " + payload.source();
    try {
      if (payload.chapter()) {
        Chapter chapter = book.chapters().get(payload.source());
        // A chapter template carries every quest whose chapter field is this chapter's id.
        List<Quest> quests = book.quests().values().stream()
            .filter(quest -> quest.chapter().equals(chapter.id()))
            .toList();
        QuestFiles.writeChapterTemplate(root, payload.name(), chapter, quests);
      } else {
        QuestFiles.writeQuestTemplate(root, payload.name(), book.quests().get(payload.source()));
      }
      // The log line is an instant truncated to whole seconds, then the player name and the
      // summary built above.
      QuestFiles.appendLog(root, Instant.now().truncatedTo(ChronoUnit.SECONDS) + " "
          + player.getGameProfile().name() + " " + summary);
    } catch (IOException e) {
      Constants.LOGGER.error("Template save by {} failed", player.getGameProfile().name(), e);
      send(player, false, error("write_failed", String.valueOf(e.getMessage())));
      return;
    }
    // Templates are reloaded from disk and pushed to all editors only after the write succeeded; a
    // failed write returns before this.
    Templates.load(root);
    ServerQuests.sendTemplates(player.level().getServer());
    send(player, true, Component.literal(payload.name()));
  }

  /**
   * Returns null when the name and source are acceptable, otherwise the first error; the chapter
   * flag decides whether the source is looked up among chapters or quests.
   */
  @Nullable
  static Component checkTemplate(QuestBook book, C2SSaveTemplatePayload payload) {
    if (!TEMPLATE_NAME.matcher(payload.name()).matches()) {
      return error("invalid_template", payload.name());
    }
    if (payload.chapter()) {
      return book.chapters().containsKey(payload.source())
          ? null
          : error("unknown_chapter", payload.source());
    }
    return book.quests().containsKey(payload.source())
        ? null
        : error("unknown_quest", payload.source());
  }

  /**
   * Applies one batch of edit ops: any failing check rejects the whole batch before anything is
   * written.
   */
  public static void apply(ServerPlayer player, C2SEditPayload payload) {
    if (!player.permissions().hasPermission(PERMISSION)) {
      send(player, false, error("no_permission"));
      return;
    }
    if (!Editors.isEditor(player)) {
      send(player, false, error("editor_off"));
      return;
    }
    DataResult<List<EditOp>> decoded = payload.decode();
    if (decoded.isError()) {
      send(
          player,
          false,
          error("unreadable", decoded.error().get().message()));
      return;
    }
    Path root = PlatformHelper.getInstance().getConfigDir();
    // Puts that only restate a quest kept outside the config are removed here, so a batch made
    // only of those ends as no_changes.
    List<EditOp> ops = skipReadOnly(root, ServerQuests.book(), decoded.getOrThrow());
    if (ops.isEmpty()) {
      send(player, false, error("no_changes"));
      return;
    }
    Component error = check(root, ServerQuests.book(), ops);
    if (error == null) {
      // The permission comparison runs only once every op has passed the structural checks in
      // check.
      error = elevated(root, ServerQuests.book(), ops, level(player));
    }
    if (error != null) {
      send(player, false, error);
      return;
    }

    MinecraftServer server = player.level().getServer();
    String prefix = Instant.now().truncatedTo(ChronoUnit.SECONDS) + " "
        + player.getGameProfile().name() + " ";
    try {
      // On failure write has already restored the touched files, so the error is only recorded
      // here and the reload still runs.
      write(root, ServerQuests.book(), ops, prefix);
    } catch (IOException e) {
      Constants.LOGGER.error("Quest edit by {} failed", player.getGameProfile().name(), e);
      error = error("write_failed", String.valueOf(e.getMessage()));
    }
    // The book is reloaded whether or not the write succeeded, so it matches the files on disk
    // either way.
    ServerQuests.reload(server, server.getResourceManager());
    // On success the reply lists each op's summary joined by ", ".
    send(
        player,
        error == null,
        error != null
            ? error
            : Component.literal(
                String.join(", ",
                ops.stream().map(EditOp::summary).toList())));
  }

  /**
   * Drops quest puts that only restate a quest kept outside the config, either unchanged or with
   * just the links that the deletions in the same batch would detach.
   */
  static List<EditOp> skipReadOnly(Path root, QuestBook book, List<EditOp> ops) {
    // Ids deleted in this batch, gathered so Requirements.detach can compute how other quests look
    // once links to them are removed.
    List<String> quests = new ArrayList<>();
    List<String> chapters = new ArrayList<>();
    for (EditOp op : ops) {
      if (op instanceof EditOp.DeleteQuest delete) {
        quests.add(delete.id());
      } else if (op instanceof EditOp.DeleteChapter delete) {
        chapters.add(delete.id());
      }
    }
    Map<String, Quest> stripped = new HashMap<>();
    for (EditOp op : Requirements.detach(book, quests, chapters)) {
      if (op instanceof EditOp.PutQuest put) {
        stripped.put(put.quest().id(), put.quest());
      }
    }
    return ops.stream()
        .filter(op -> {
          if (!(op instanceof EditOp.PutQuest put)) {
            return true;
          }
          String id = put.quest().id();
          Quest stored = book.quests().get(id);
          // A put survives when the quest is new, lives in the config, or differs both from the
          // stored quest and from its detached form. For example, deleting quest A while the
          // client re-sends B with only its link to A removed gives a put equal to the stripped B,
          // so it is dropped if B is not in the config.
          return stored == null
              || QuestFiles.inConfig(root, id)
              || (!put.quest().equals(stored) && !put.quest().equals(stripped.get(id)));
        })
        .toList();
  }

  /** Validates each op in order; chapters put or deleted earlier in the batch count. */
  @Nullable
  static Component check(Path root, QuestBook book, List<EditOp> ops) {
    // Working set of chapter ids, updated as ops run, so a chapter put earlier in the batch can
    // receive quests and a deleted one cannot.
    Set<String> chapters = new HashSet<>(book.chapters().keySet());
    for (EditOp op : ops) {
      Component error = switch (op) {
        case EditOp.PutQuest put -> putQuest(root, book, chapters, put.quest());
        // Ids ending in "/chapter" are refused for quests here and in putQuest.
        case EditOp.DeleteQuest delete -> delete.id().endsWith("/chapter")
            ? error("invalid_id", delete.id())
            : existing(
                root,
                QUEST_ID,
                delete.id(),
                book.quests().containsKey(delete.id()),
                "unknown_quest");
        case EditOp.PutChapter put -> {
          String id = put.chapter().id();
          if (!CHAPTER_ID.matcher(id).matches()) {
            yield error("invalid_id", id);
          }
          // An existing chapter can be replaced only if its id is in the config.
          if (chapters.contains(id) && !QuestFiles.inConfig(root, id)) {
            yield error("read_only", id);
          }
          String belongs = put.chapter().book();
          if (!CHAPTER_ID.matcher(belongs).matches() || !book.books().containsKey(belongs)) {
            yield error("unknown_book", belongs);
          }
          Chapter existing = book.chapters().get(id);
          // A chapter cannot be moved to a different book by a put.
          if (existing != null && !existing.book().equals(belongs)) {
            yield error("other_book", id, existing.book());
          }
          // Added only after every check passed, so later ops in the batch see this chapter.
          chapters.add(id);
          yield null;
        }
        case EditOp.SetRoute set -> {
          Quest quest = book.quests().get(set.quest());
          if (quest == null) {
            yield error("unknown_quest", set.quest());
          }
          Component rerouted = route(book, quest, set);
          // Route problems are reported first; after that the quest is known, so a quest outside
          // the config gets read_only.
          yield rerouted != null ? rerouted : existing(
              root,
              QUEST_ID,
              set.quest(),
              true,
              "unknown_quest");
        }
        case EditOp.DeleteChapter delete -> {
          Component remove =
              existing(
                  root,
                  CHAPTER_ID,
                  delete.id(),
                  chapters.contains(delete.id()),
                  "unknown_chapter");
          // The id is removed even when the delete failed, but that error stops the loop anyway.
          chapters.remove(delete.id());
          yield remove;
        }
        case EditOp.PutBook put -> {
          String id = put.book().id();
          if (!CHAPTER_ID.matcher(id).matches()) {
            yield error("unknown_book", id);
          }
          Book existing = book.books().get(id);
          // A book without its own file may still be put when the stored book equals the default
          // Book.of(id); otherwise it is read_only.
          yield existing == null
              || Files.isRegularFile(QuestFiles.bookFile(root, id))
              || existing.equals(Book.of(id))
              ? null
              : error("read_only", id);
        }
        case EditOp.PutTable put -> {
          String id = put.table().id();
          // A table that already exists but has no table file under the config is read_only; a new
          // table id only needs to match the pattern.
          yield !CHAPTER_ID.matcher(id).matches()
              ? error("invalid_id", id)
              : book.tables().containsKey(id) && !Files.isRegularFile(QuestFiles.tableFile(root, id))
                  ? error("read_only", id)
                  : null;
        }
        // Deleting works only on a table file in the config; a known table without one is
        // read_only, any other id unknown_table.
        case EditOp.DeleteTable delete ->
            !CHAPTER_ID.matcher(delete.id()).matches()
                ? error("invalid_id", delete.id())
                : Files.isRegularFile(QuestFiles.tableFile(root, delete.id()))
                    ? null
                    : error(
                        book.tables().containsKey(delete.id()) ? "read_only" : "unknown_table",
                        delete.id());
      };
      if (error != null) {
        return error;
      }
    }
    return null;
  }

  /**
   * Refuses an op that changes the set of entries whose permission is above the player's level,
   * comparing the op with what the book holds now. Reward tables named by an entry count with it.
   */
  @Nullable
  static Component elevated(Path root, QuestBook book, List<EditOp> ops, int level) {
    for (EditOp op : ops) {
      // Each op is encoded to JSON so the walk can find any nested object carrying a numeric
      // permission field.
      DataResult<JsonElement> json = EditOp.CODEC.encodeStart(JsonOps.INSTANCE, op);
      if (json.error().isPresent()) {
        return error("unreadable", json.error().get().message());
      }
      List<String> after = new ArrayList<>();
      elevated(book, json.result().get(), level, after);
      List<String> before = new ArrayList<>();
      // The stored counterparts are encoded the same way; encoding failures on them are skipped,
      // not reported.
      stored(root, book, op).forEach(stored -> EditOp.CODEC
          .encodeStart(JsonOps.INSTANCE, stored)
          .result()
          .ifPresent(element -> elevated(book, element, level, before)));
      // Sorting turns both lists into comparable multisets, so only the content of elevated
      // objects matters, not their order. For example, a level-2 player may re-send a quest whose
      // reward has permission 3 untouched, but changing, adding or removing that object makes the
      // lists differ.
      before.sort(null);
      after.sort(null);
      if (!before.equals(after)) {
        return error("command_permission", level);
      }
    }
    return null;
  }

  /**
   * What the book currently holds for the target of an op, as put ops. A deleted chapter also
   * brings along its quests that live in the config.
   */
  private static Stream<EditOp> stored(Path root, QuestBook book, EditOp op) {
    if (op instanceof EditOp.PutQuest put) {
      return Stream.ofNullable(book.quests().get(put.quest().id())).map(EditOp.PutQuest::new);
    }
    if (op instanceof EditOp.DeleteQuest delete) {
      return Stream.ofNullable(book.quests().get(delete.id())).map(EditOp.PutQuest::new);
    }
    if (op instanceof EditOp.PutChapter put) {
      return Stream.ofNullable(book.chapters().get(put.chapter().id())).map(EditOp.PutChapter::new);
    }
    if (op instanceof EditOp.DeleteChapter delete) {
      return Stream.concat(
          Stream.ofNullable(book.chapters().get(delete.id())).map(EditOp.PutChapter::new),
          book.quests().values().stream()
              .filter(quest -> quest.chapter().equals(delete.id()))
              .filter(quest -> QuestFiles.inConfig(root, quest.id()))
              .map(EditOp.PutQuest::new));
    }
    if (op instanceof EditOp.PutBook put) {
      return Stream.ofNullable(book.books().get(put.book().id())).map(EditOp.PutBook::new);
    }
    if (op instanceof EditOp.PutTable put) {
      return Stream.ofNullable(book.tables().get(put.table().id())).map(EditOp.PutTable::new);
    }
    if (op instanceof EditOp.DeleteTable delete) {
      return Stream.ofNullable(book.tables().get(delete.id())).map(EditOp.PutTable::new);
    }
    return Stream.empty();
  }

  /**
   * Walks the JSON tree depth first and records, as its JSON string, every object whose numeric
   * permission is above the level.
   */
  private static void elevated(QuestBook book, JsonElement json, int level, List<String> found) {
    if (json.isJsonArray()) {
      json.getAsJsonArray().forEach(element -> elevated(book, element, level, found));
    } else if (json.isJsonObject()) {
      JsonObject object = json.getAsJsonObject();
      if (object.get("permission") instanceof JsonPrimitive permission
          && permission.isNumber()
          && permission.getAsInt() > level) {
        found.add(object.toString());
      }
      // An object of type "table" that names a known reward table also has that table walked, so
      // elevated entries inside the table count toward the entry that uses it.
      if (object.get("type") instanceof JsonPrimitive type
          && type.getAsString().equals("table")
          && object.get("table") instanceof JsonPrimitive id) {
        RewardTable table = book.tables().get(id.getAsString());
        if (table != null) {
          RewardTable.CODEC
              .encodeStart(JsonOps.INSTANCE, table)
              .result()
              .ifPresent(element -> elevated(book, element, level, found));
        }
      }
      // Fields are visited after the object itself, so nested elevated objects are recorded as
      // well as their parents.
      object.entrySet().forEach(entry -> elevated(book, entry.getValue(), level, found));
    }
  }

  /**
   * Finds the highest command level the player holds by testing 4, 3, 2 and 1 in turn. For
   * example, a level-2 player fails at 4 and 3 and gets 2; a player with none of them gets 0.
   */
  private static int level(ServerPlayer player) {
    int level = 4;
    while (level > 0
        && !player.permissions().hasPermission(new Permission.HasCommandLevel(PermissionLevel.byId(level)))) {
      level--;
    }
    return level;
  }

  @Nullable
  private static Component putQuest(
      Path root, QuestBook book, Set<String> chapters, Quest quest) {
    String id = quest.id();
    // The quest id's first segment must be the quest's own chapter, so "intro/x" is only valid
    // when its chapter is "intro".
    if (!QUEST_ID.matcher(id).matches() || !id.startsWith(quest.chapter() + "/") || id.endsWith("/chapter")) {
      return error("invalid_id", id);
    }
    // Any dependency or alias starting with "hidden/" rejects the whole put as stale.
    if (hidden(quest.deps().all())
        || hidden(quest.deps().any())
        || hidden(quest.deps().min())
        || hidden(quest.deps().exclusive())
        || hidden(quest.aliases())) {
      return error("stale");
    }
    if (book.quests().containsKey(id) && !QuestFiles.inConfig(root, id)) {
      return error("read_only", id);
    }
    // The chapter must exist in the working set, which includes chapters put earlier in the batch.
    return !chapters.contains(quest.chapter()) ? error("unknown_chapter", quest.chapter()) : null;
  }

  @Nullable
  private static Component route(QuestBook book, Quest quest, EditOp.SetRoute set) {
    // Both the given dependency and each of the quest's references are made canonical before
    // comparing, so different spellings of the same quest match; an unresolvable dependency is
    // refused.
    String dep = book.canonical(set.dep());
    Dependencies deps = quest.deps();
    if (dep == null
        || Stream.of(deps.all(), deps.any(), deps.min(), deps.exclusive())
            .flatMap(Collection::stream)
            .noneMatch(ref -> dep.equals(book.canonical(ref)))) {
      return error("not_dependency", set.dep(), set.quest());
    }
    // An empty route means the route is cleared, which always passes the limits below.
    List<Route.Point> points = set.route().map(Route::points).orElse(List.of());
    if (points.size() > MAX_ROUTE_POINTS) {
      return error("route_points", MAX_ROUTE_POINTS);
    }
    for (Route.Point point : points) {
      if (!inRange(point.x())
          || !inRange(point.y())
          || !inRange(point.in())
          || !inRange(point.out())) {
        return error("route_range");
      }
    }
    return null;
  }

  private static boolean inRange(Optional<float[]> handle) {
    // An absent handle is fine; a present one must have both of its first two components in range.
    return handle.isEmpty() || inRange(handle.get()[0]) && inRange(handle.get()[1]);
  }

  private static boolean inRange(float value) {
    // NaN and infinities fail; 10000 passes, 10000.5 does not.
    return Float.isFinite(value) && Math.abs(value) <= MAX_ROUTE_COORD;
  }

  private static boolean hidden(List<String> refs) {
    return refs.stream().anyMatch(ref -> ref.startsWith("hidden/"));
  }

  /**
   * A valid id in the config passes; a known id kept elsewhere gets {@code read_only}, any other
   * id {@code unknown}.
   */
  @Nullable
  private static Component existing(
      Path root, Pattern pattern, String id, boolean known, String unknown) {
    if (!pattern.matcher(id).matches()) {
      return error("invalid_id", id);
    }
    if (QuestFiles.inConfig(root, id)) {
      return null;
    }
    return error(known ? "read_only" : unknown, id);
  }

  /**
   * Rewrite the files these ops touch, then log every op once all of them have landed. The files
   * an op touches are snapshotted first and restored if any op in the batch fails.
   */
  static void write(Path root, QuestBook book, List<EditOp> ops, String prefix) throws IOException {
    // Working copies of the quest and chapter maps, updated as ops are written, so a later op in
    // the batch finds the quests and chapters earlier ops put.
    Map<String, Quest> quests = new HashMap<>(book.quests());
    Map<String, Chapter> chapters = new HashMap<>(book.chapters());
    Map<Path, byte[]> saved = new LinkedHashMap<>();
    try {
      for (EditOp op : ops) {
        for (Path file : targets(root, quests, chapters, op)) {
          // Only the first snapshot of a file is kept, so a restore goes back to the state before
          // the batch, not before the op.
          if (saved.containsKey(file)) {
            continue;
          }
          // An existing regular file is saved byte for byte; a missing path is saved as null so
          // restore deletes it. Paths that exist but are not regular files are not saved.
          if (Files.isRegularFile(file)) {
            saved.put(file, Files.readAllBytes(file));
          } else if (Files.notExists(file)) {
            saved.put(file, null);
          }
        }
        // Targets are snapshotted before this op writes, using the working maps as they stand
        // after earlier ops.
        write(root, quests, chapters, op);
      }
      // Logging runs only after every write succeeded, and a logging failure also triggers the
      // restore.
      for (EditOp op : ops) {
        QuestFiles.appendLog(root, prefix + op.summary());
      }
    } catch (IOException | RuntimeException e) {
      // Restores all snapshots, then rethrows the original exception with any restore failures
      // attached as suppressed.
      restore(saved, e);
      throw e;
    }
  }

  /**
   * Runs in snapshot order; each file's failure is collected on the cause, so the remaining files
   * are still restored.
   */
  private static void restore(Map<Path, byte[]> saved, Exception cause) {
    for (Map.Entry<Path, byte[]> entry : saved.entrySet()) {
      try {
        if (entry.getValue() == null) {
          Files.deleteIfExists(entry.getKey());
        } else {
          // Parent directories are recreated first, since a delete may have removed them.
          Files.createDirectories(entry.getKey().getParent());
          Files.write(entry.getKey(), entry.getValue());
        }
      } catch (IOException e) {
        cause.addSuppressed(e);
      }
    }
  }

  /** Every file the op writes or deletes. */
  private static List<Path> targets(
      Path root, Map<String, Quest> quests, Map<String, Chapter> chapters, EditOp op) {
    return switch (op) {
      case EditOp.PutQuest put ->
          List.of(
              QuestFiles.questFile(
                  root,
                  bookOf(chapters, put.quest()),
                  put.quest().id()));
      // A quest delete and a chapter delete may touch several files each, as listed by QuestFiles.
      case EditOp.DeleteQuest delete -> QuestFiles.questFiles(root, delete.id());
      case EditOp.PutChapter put ->
          List.of(QuestFiles.chapterFile(root, put.chapter().book(), put.chapter().id()));
      case EditOp.DeleteChapter delete ->
          QuestFiles.chapterFiles(root, delete.id(), chapterQuests(quests, delete.id()));
      // Relies on check having confirmed that the routed quest exists in the book.
      case EditOp.SetRoute set ->
          List.of(
              QuestFiles.questFile(
                  root,
                  bookOf(chapters, quests.get(set.quest())),
                  set.quest()));
      case EditOp.PutBook put ->
          put.book().id().equals("main")
              ? List.of(QuestFiles.bookFile(root, "main"), QuestFiles.bookFile(root))
              : List.of(QuestFiles.bookFile(root, put.book().id()));
      case EditOp.PutTable put -> List.of(QuestFiles.tableFile(root, put.table().id()));
      case EditOp.DeleteTable delete -> List.of(QuestFiles.tableFile(root, delete.id()));
    };
  }

  /**
   * A quest whose chapter is unknown to the working map is filed under the "main" book.
   */
  private static String bookOf(Map<String, Chapter> chapters, Quest quest) {
    Chapter chapter = chapters.get(quest.chapter());
    return chapter == null ? "main" : chapter.book();
  }

  /** Local names of the quests filed under a chapter. */
  private static List<String> chapterQuests(Map<String, Quest> quests, String chapter) {
    return quests.values().stream()
        .filter(quest -> quest.chapter().equals(chapter))
        .map(quest -> quest.id().substring(quest.id().indexOf('/') + 1))
        .toList();
  }

  private static void write(
      Path root, Map<String, Quest> quests, Map<String, Chapter> chapters, EditOp op) throws IOException {
    switch (op) {
      case EditOp.PutQuest put -> {
        QuestFiles.writeQuest(root, bookOf(chapters, put.quest()), put.quest());
        // The working map is updated so later ops, such as a route on this quest, build on the
        // version just written.
        quests.put(put.quest().id(), put.quest());
      }
      case EditOp.DeleteQuest delete -> QuestFiles.deleteQuest(root, delete.id());
      case EditOp.PutChapter put -> {
        QuestFiles.writeChapter(root, put.chapter());
        chapters.put(put.chapter().id(), put.chapter());
      }
      case EditOp.DeleteChapter delete ->
          QuestFiles.deleteChapter(root, delete.id(), chapterQuests(quests, delete.id()));
      case EditOp.SetRoute set -> {
        // The route is applied to the working copy, so a quest put earlier in the batch keeps its
        // changes.
        Quest quest = quests.get(set.quest()).withRoute(set.dep(), set.route());
        QuestFiles.writeQuest(root, bookOf(chapters, quest), quest);
        quests.put(quest.id(), quest);
      }
      case EditOp.PutBook put -> QuestFiles.writeBook(root, put.book());
      case EditOp.PutTable put -> QuestFiles.writeTable(root, put.table());
      case EditOp.DeleteTable delete -> QuestFiles.deleteTable(root, delete.id());
    }
  }

  /**
   * Builds a translatable message under "embersquesting.edit.error."; for example, "no_permission"
   * becomes "embersquesting.edit.error.no_permission", with args filling the translation's
   * placeholders.
   */
  static Component error(String key, Object... args) {
    return Component.translatable("embersquesting.edit.error." + key, args);
  }

  /**
   * Every outcome reaches the client as one result payload carrying a success flag and a message.
   */
  private static void send(ServerPlayer player, boolean ok, Component message) {
    NetworkHelper.getInstance().sendToPlayer(player, new S2CEditResultPayload(ok, message));
  }
}
