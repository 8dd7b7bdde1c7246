package dev.pellatec.embersquesting.edit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import dev.pellatec.embersquesting.quest.Book;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.reward.RewardTable;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Where edits live on disk: one JSON file per quest, a {@code chapter.json} in each chapter
 * directory, and book settings files.
 *
 * <p>Chapter directories live under the legacy {@code embersquesting/chapters} root or under
 * {@code embersquesting/books/<book>/chapters}. The main book's settings may live at
 * {@code embersquesting/book.json}.
 */
public final class QuestFiles {

    /**
     * Keys listed here are written first, in this order; any other key the codec emits follows
     * after them.
     */
    private static final List<String> QUEST_KEYS = List.of(
            "title", "description", "icon", "x", "y", "deps", "aliases",
            "tasks", "rewards", "visibility", "optional", "repeat");
    private static final List<String> CHAPTER_KEYS = List.of("title", "icon", "order", "scope");
    private static final List<String> TABLE_KEYS = List.of("title", "icon", "rolls", "empty", "options");

    /** Field order of a book file. */
    private static final List<String> BOOK_KEYS = List.of(
            "title", "icon", "style", "order", "key", "tab", "opens",
            "item", "inventory", "groups", "defaults", "emergency");

    private static final String LEGACY = "embersquesting/chapters";
    private static final String BOOKS = "embersquesting/books";

    /**
     * HTML escaping is off so characters like '<' and '=' in text stay readable in the saved
     * files.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private QuestFiles() {
    }

    /**
     * The chapter's directories inside one book. The legacy root and every book's copy are
     * collected in sorted order, then only those belonging to the same book as the first
     * match are kept.
     */
    private static List<Path> chapterDirs(Path root, String chapterId) {
        List<Path> dirs = new ArrayList<>();
        // The legacy root is added before any book directory, so when it exists it always decides
        // the owning book.
        Path legacy = root.resolve(LEGACY).resolve(chapterId);
        if (Files.isDirectory(legacy)) {
            dirs.add(legacy);
        }
        Path books = root.resolve(BOOKS);
        if (Files.isDirectory(books)) {
            try (Stream<Path> found = Files.list(books)) {
                // Listing order is not fixed by the file system; sorting makes the chosen owner
                // the same on every run.
                found.map(dir -> dir.resolve("chapters").resolve(chapterId))
                        .filter(Files::isDirectory)
                        .sorted()
                        .forEach(dirs::add);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        // An empty result is returned as is; callers then fall back to a new path or do nothing.
        if (dirs.isEmpty()) {
            return dirs;
        }
        // A chapter id may exist in several books; keep only the first match's book.
        String owner = bookOf(root, dirs.get(0));
        // For example, with chapter "intro" under both books/alpha and books/beta and no legacy
        // copy, only books/alpha/chapters/intro is kept.
        return dirs.stream().filter(dir -> bookOf(root, dir).equals(owner)).toList();
    }

    /** The book a chapter directory belongs to: {@code main} for the legacy root. */
    public static String bookOf(Path root, Path dir) {
        // Expects a path shaped <root>/embersquesting/chapters/<id> or
        // <root>/embersquesting/books/<book>/chapters/<id>; the grandparent's name is the book.
        return dir.getParent().equals(root.resolve(LEGACY))
                ? "main"
                : dir.getParent().getParent().getFileName().toString();
    }

    /**
     * A chapter file: the existing one, else in the chapter's first directory, else a new one
     * under the legacy root (main book, when that root exists) or in the given book.
     */
    private static Path file(Path root, String book, String chapterId, String name) {
        List<Path> dirs = chapterDirs(root, chapterId);
        // An existing file wins over the first directory, so an edit overwrites the copy that is
        // already there rather than adding a second one.
        for (Path dir : dirs) {
            if (Files.isRegularFile(dir.resolve(name))) {
                return dir.resolve(name);
            }
        }
        if (!dirs.isEmpty()) {
            return dirs.get(0).resolve(name);
        }
        Path legacy = root.resolve(LEGACY);
        // A new main-book chapter goes under the legacy root only if that root already exists;
        // otherwise it goes to books/main.
        if (book.equals("main") && Files.isDirectory(legacy)) {
            return legacy.resolve(chapterId).resolve(name);
        }
        return root.resolve(BOOKS).resolve(book).resolve("chapters").resolve(chapterId).resolve(name);
    }

    public static Path questFile(Path root, String book, String id) {
        // The id must contain a slash: "intro/start" gives chapter "intro" and file "start.json".
        // Without one, indexOf returns -1 and substring throws.
        int slash = id.indexOf('/');
        return file(root, book, id.substring(0, slash), id.substring(slash + 1) + ".json");
    }

    public static Path chapterFile(Path root, String book, String chapterId) {
        return file(root, book, chapterId, "chapter.json");
    }

    public static Path bookFile(Path root) {
        return root.resolve("embersquesting/book.json");
    }

    /**
     * A book's settings file. The main book falls back to {@code embersquesting/book.json}
     * when it has no {@code books/main/book.json}; any other book lives at its directory.
     */
    public static Path bookFile(Path root, String id) {
        Path nested = root.resolve(BOOKS).resolve(id).resolve("book.json");
        // The nested file is used once it exists, even if the top-level book.json is still there.
        if (id.equals("main") && !Files.isRegularFile(nested)) {
            return bookFile(root);
        }
        return nested;
    }

    /**
     * Where a table lives: the top-level {@code reward_tables} file if it exists, else the first
     * matching file in a {@code books/<book>/reward_tables} directory, else the top-level path.
     */
    public static Path tableFile(Path root, String id) {
        Path top = root.resolve("embersquesting/reward_tables").resolve(id + ".json");
        Path books = root.resolve(BOOKS);
        if (!Files.isRegularFile(top) && Files.isDirectory(books)) {
            try (Stream<Path> found = Files.list(books)) {
                // Sorting picks the same book's table every time when several books hold a table
                // with the same id.
                return found.map(book -> book.resolve("reward_tables").resolve(id + ".json"))
                        .filter(Files::isRegularFile).sorted().findFirst().orElse(top);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return top;
    }

    /**
     * Every reward-table id: the top-level {@code reward_tables} directory plus every per-book
     * {@code books/<book>/reward_tables} directory.
     */
    public static Set<String> tableIds(Path root) throws IOException {
        // A mutable copy, because the per-book directories are appended to it.
        List<Path> dirs = new ArrayList<>(List.of(root.resolve("embersquesting/reward_tables")));
        Path books = root.resolve(BOOKS);
        if (Files.isDirectory(books)) {
            try (Stream<Path> found = Files.list(books)) {
                // Directories that do not exist are skipped later by the isDirectory check, not
                // here.
                found.map(book -> book.resolve("reward_tables")).forEach(dirs::add);
            }
        }
        Set<String> ids = new HashSet<>();
        for (Path dir : dirs) {
            if (Files.isDirectory(dir)) {
                try (Stream<Path> files = Files.list(dir)) {
                    files.map(file -> file.getFileName().toString())
                            .filter(name -> name.endsWith(".json"))
                            .forEach(name -> ids.add(name.substring(0, name.length() - ".json".length())));
                }
            }
        }
        return ids;
    }

    /** Quest templates: one file per name, under the config root. */
    public static Path questTemplates(Path root) {
        return root.resolve("embersquesting/templates/quests");
    }

    /** Chapter templates: one directory per name, under the config root. */
    public static Path chapterTemplates(Path root) {
        return root.resolve("embersquesting/templates/chapters");
    }

    public static Path questTemplateFile(Path root, String name) {
        return questTemplates(root).resolve(name + ".json");
    }

    public static Path chapterTemplateFolder(Path root, String name) {
        return chapterTemplates(root).resolve(name);
    }

    /**
     * Whether the id names a quest or a chapter IN this config — distinguished by
     * its shape, not its location: a slash means a quest, otherwise a chapter.
     */
    public static boolean inConfig(Path root, String id) {
        // Only the main book is used for the fallback path; for an existing file, chapterDirs
        // searches every book anyway.
        return id.contains("/")
                ? Files.isRegularFile(questFile(root, "main", id))
                : Files.isRegularFile(chapterFile(root, "main", id));
    }

    public static void writeQuest(Path root, String book, Quest quest) throws IOException {
        write(questFile(root, book, quest.id()), questJson(quest));
    }

    public static void writeChapter(Path root, Chapter chapter) throws IOException {
        write(chapterFile(root, chapter.book(), chapter.id()), chapterJson(chapter));
    }

    public static void writeTable(Path root, RewardTable table) throws IOException {
        // The id comes from the file name, so it is stripped from the body.
        JsonObject json = RewardTable.CODEC.encodeStart(JsonOps.INSTANCE, table).getOrThrow().getAsJsonObject();
        json.remove("id");
        write(tableFile(root, table.id()), ordered(json, TABLE_KEYS));
    }

    public static void writeBook(Path root, JsonObject json) throws IOException {
        write(bookFile(root, "main"), json);
    }

    /** Write a book to its own settings file, without its id. */
    public static void writeBook(Path root, Book book) throws IOException {
        JsonObject json = Book.CODEC.encodeStart(JsonOps.INSTANCE, book).getOrThrow().getAsJsonObject();
        json.remove("id");
        Path file = bookFile(root, book.id());
        write(file, ordered(json, BOOK_KEYS));
        // Once the main book has its own nested file, the top-level book.json is removed.
        if (book.id().equals("main") && !file.equals(bookFile(root))) {
            Files.deleteIfExists(bookFile(root));
        }
    }

    public static void deleteTable(Path root, String id) throws IOException {
        Files.deleteIfExists(tableFile(root, id));
    }

    public static void writeQuestTemplate(Path root, String name, Quest quest) throws IOException {
        JsonObject json = questJson(quest);
        // Templates carry no position; x and y are set where the template is placed.
        json.remove("x");
        json.remove("y");
        write(questTemplateFile(root, name), json);
    }

    /**
     * Replace a chapter template's folder. Staged in a sibling directory first, so a mid-write
     * failure leaves the previous version intact on disk instead of a half-written mess.
     */
    public static void writeChapterTemplate(Path root, String name, Chapter chapter, List<Quest> quests) throws IOException {
        Path folder = chapterTemplateFolder(root, name);
        // The swap area sits beside the templates directory, not inside it, so a loader scanning
        // templates/chapters never sees staged or backup folders.
        Path swap = chapterTemplates(root).resolveSibling(".swap");
        Path staged = swap.resolve(name);
        Path old = swap.resolve(name + ".old");
        // A kill mid-swap must not lose the last good version on restart: if a prior crash
        // left the folder in the backup slot and nothing live, promote it before any cleanup.
        if (Files.exists(old) && !Files.exists(folder)) {
            Files.createDirectories(folder.getParent());
            Files.move(old, folder);
        }
        deleteFolder(staged);
        deleteFolder(old);
        try {
            write(staged.resolve("chapter.json"), chapterJson(chapter));
            String prefix = chapter.id() + "/";
            for (Quest quest : quests) {
                // Deps inside the same chapter are saved without the chapter prefix, for example
                // "intro/start" becomes "start", so the template can be placed under another
                // chapter id. Deps to other chapters keep their full id.
                Quest local = quest.withDeps(quest.deps().map(ref ->
                        ref.startsWith(prefix) ? ref.substring(prefix.length()) : ref));
                // Assumes every quest id starts with the chapter prefix; the prefix length is cut
                // off blindly.
                write(staged.resolve(quest.id().substring(prefix.length()) + ".json"), questJson(local));
            }
            Files.createDirectories(folder.getParent());
            if (Files.exists(folder)) {
                // The old folder moves to the backup slot first because a move onto an existing
                // directory would fail.
                Files.move(folder, old);
            }
            Files.move(staged, folder);

        } catch (IOException | RuntimeException e) {
            // Restore the live folder if the outgoing one was already moved out but the
            // staged copy never arrived — the swap must not leave a window with no folder.
            try {
                if (Files.exists(old) && !Files.exists(folder)) {
                    Files.move(old, folder);
                }
                deleteFolder(staged);
            } catch (IOException | RuntimeException fail) {
                e.addSuppressed(fail);
            }
            throw e;
        }
        // The backup is removed only after the new folder is in place.
        deleteFolder(old);
    }

    /**
     * Every file the quest may have in this config, one per directory of its chapter.
     * Empty when the chapter has no directory.
     */
    public static List<Path> questFiles(Path root, String id) {
        // Same slash rule as questFile: an id without a slash makes substring throw.
        int slash = id.indexOf('/');
        return chapterDirs(root, id.substring(0, slash)).stream()
                .map(dir -> dir.resolve(id.substring(slash + 1) + ".json"))
                .toList();
    }

    public static void deleteQuest(Path root, String id) throws IOException {
        for (Path file : questFiles(root, id)) {
            Files.deleteIfExists(file);
        }
    }

    /** The {@code chapter.json} and the given quests' files in every directory of the chapter. */
    public static List<Path> chapterFiles(Path root, String chapterId, Collection<String> quests) {
        List<Path> files = new ArrayList<>();
        for (Path dir : chapterDirs(root, chapterId)) {
            files.add(dir.resolve("chapter.json"));
            quests.forEach(quest -> files.add(dir.resolve(quest + ".json")));
        }
        return files;
    }

    public static void deleteChapter(Path root, String chapterId, Collection<String> quests) throws IOException {
        // The directories are resolved before their files are deleted.
        List<Path> dirs = chapterDirs(root, chapterId);
        for (Path file : chapterFiles(root, chapterId, quests)) {
            Files.deleteIfExists(file);
        }
        // Remove only directories left empty.
        for (Path dir : dirs) {
            boolean empty;
            // Directories holding other files, such as quests not named in the list, are kept.
            try (Stream<Path> left = Files.list(dir)) {
                empty = !left.findAny().isPresent();
            }
            if (empty) {
                Files.delete(dir);
            }
        }
    }

    /** Delete each of the chapter's folders recursively. */
    public static void deleteChapter(Path root, String chapterId) throws IOException {
        for (Path dir : chapterDirs(root, chapterId)) {
            deleteFolder(dir);
        }
    }

    private static void deleteFolder(Path folder) throws IOException {
        if (!Files.exists(folder)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(folder)) {
            // Reverse order removes children before their parents, because a non-empty directory
            // cannot be deleted.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(path);
            }
        }
    }

    public static void appendLog(Path root, String line) throws IOException {
        Path log = root.resolve("embersquesting/changes.log");
        Files.createDirectories(log.getParent());
        // APPEND with CREATE adds to an existing log or starts a new one; each call adds exactly
        // one line.
        Files.writeString(log, line + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static JsonObject questJson(Quest quest) {
        JsonObject json = Quest.CODEC.encodeStart(JsonOps.INSTANCE, quest).getOrThrow().getAsJsonObject();
        json.remove("id");
        // The chapter is given by the directory, so it is not stored in the file.
        json.remove("chapter");
        return ordered(json, QUEST_KEYS);
    }

    private static JsonObject chapterJson(Chapter chapter) {
        JsonObject json = Chapter.CODEC.encodeStart(JsonOps.INSTANCE, chapter).getOrThrow().getAsJsonObject();
        json.remove("id");
        // The book is given by the directory, so it is not stored in the file.
        json.remove("book");
        return ordered(json, CHAPTER_KEYS);
    }

    private static JsonObject ordered(JsonObject json, List<String> keys) {
        JsonObject out = new JsonObject();
        for (String key : keys) {
            if (json.has(key)) {
                out.add(key, json.get(key));
            }
        }

        // Unknown keys keep their codec order after the known ones, so no field is dropped.
        for (String key : json.keySet()) {
            if (!out.has(key)) {
                out.add(key, json.get(key));
            }
        }
        return out;
    }

    /**
     * Write via a sibling temp file then atomically rename, so a crash mid-save
     * can't leave a half-written file.
     */
    static void write(Path file, JsonObject json) throws IOException {
        Files.createDirectories(file.getParent());
        // The temp file sits in the same directory, so the atomic rename stays on one file system.
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temp, GSON.toJson(json) + "\n", StandardCharsets.UTF_8);
        // If the file system cannot move atomically, this throws instead of falling back to a
        // plain copy.
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
