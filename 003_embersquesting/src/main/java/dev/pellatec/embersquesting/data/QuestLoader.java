package dev.pellatec.embersquesting.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import dev.pellatec.embersquesting.quest.Book;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Defaults;
import dev.pellatec.embersquesting.quest.Problem;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.Scope;
import dev.pellatec.embersquesting.quest.Tasks;
import dev.pellatec.embersquesting.quest.content.Contents;
import dev.pellatec.embersquesting.reward.RewardTable;
import dev.pellatec.embersquesting.reward.Rewards;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jetbrains.annotations.Nullable;

/**
 * Reads quest books from the config folder and, when given, the datapacks of a resource
 * manager, and builds one validated {@link QuestBook}.
 *
 * <p>The config is read first: config/embersquesting/book.json, chapters/ and
 * reward_tables/ for the main book, then each folder under books/ with its own book.json,
 * chapters/ and reward_tables/. Datapack files come after, so a config copy of a file
 * wins over a datapack copy.</p>
 *
 * <p>Quests and chapters live under {@code chapters/<chapter>/}; one chapter folder is
 * read for the first book that claims it.</p>
 */
public final class QuestLoader {
    private static final String ROOT = "embersquesting/chapters";
    private static final String BOOKS = "embersquesting/books";
    private static final String CHAPTER_FILE = "chapter.json";
    private static final String BOOK = "embersquesting/book.json";
    private static final String PACK = "embersquesting/pack";
    private static final String BOOK_FILE = "book.json";
    private static final String TABLES = "embersquesting/reward_tables";
    private static final String TABLE_FOLDER = "reward_tables";
    private static final String MISPLACED = "Ignored, quest files go in chapters/<chapter>/";
    private static final String CONFIG = "config/";

    /**
     * Marker put into the failed set when a whole folder of books or chapters could not
     * be listed.
     */
    public static final String UNREADABLE = "*";

    private QuestLoader() {
    }

    /**
     * Load the quest book. {@code manager} may be null, in which case only the config
     * folder is read.
     */
    public static QuestBook load(Path configDir, @Nullable ResourceManager manager) {
        return loadLabeled(configDir, manager).book();
    }

    /** As {@link #loadLabeled(Path, ResourceManager, Map)} with no previous chapters. */
    public static Loaded loadLabeled(Path configDir, @Nullable ResourceManager manager) {
        return loadLabeled(configDir, manager, Map.of());
    }

    /**
     * A load result with the readable origin of each loaded file.
     *
     * @param book the validated book
     * @param labels file key to a readable origin
     * @param failed the chapters, quests and folders that could not be read or loaded
     */
    public record Loaded(QuestBook book, Map<String, String> labels, Set<String> failed) {
    }

    /** Replaces each problem's file with its label, or keeps the file when it has none. */
    public static List<Problem> relabel(List<Problem> problems, Map<String, String> labels) {
        return problems.stream()
                .map(p -> labels.containsKey(p.file()) ? new Problem(labels.get(p.file()), p.message()) : p)
                .toList();
    }

    /**
     * As {@link #load}, also returning the labels and failed entries.
     *
     * @param previous the chapters of an earlier load, kept for a chapter whose
     *                 chapter.json cannot be loaded now
     */
    public static Loaded loadLabeled(Path configDir, @Nullable ResourceManager manager, Map<String, Chapter> previous) {
        Sources s = new Sources();
        s.previous = previous;
        s.pack = configDir.resolve(PACK);
        readBook(configDir.resolve(BOOK), CONFIG + BOOK, "main", s);
        readConfig(configDir.resolve(ROOT), CONFIG + ROOT, "main", s);
        readTables(configDir.resolve(TABLES), CONFIG + TABLES, s);
        Path books = configDir.resolve(BOOKS);
        if (Files.isDirectory(books)) {
            // One book that cannot be listed or read is one load error, the other books still load.
            try (Stream<Path> list = Files.list(books)) {
                for (Path book : list.filter(Files::isDirectory).sorted().toList()) {
                    String id = book.getFileName().toString();
                    String where = CONFIG + BOOKS + "/" + id;
                    // Marks the book as listed before its book.json is read, so a book folder with
                    // no book.json still gets a book with defaults in build; putIfAbsent keeps a
                    // book already defined by the main config read.
                    s.books.putIfAbsent(id, null);
                    try {
                        // Any other entry in a book folder is ignored with a problem.
                        try (Stream<Path> items = Files.list(book)) {
                            for (Path item : items.sorted().toList()) {
                                String name = item.getFileName().toString();
                                if (!name.equals(BOOK_FILE) && !name.equals("chapters")
                                        && !name.equals(TABLE_FOLDER)) {
                                    misplaced(book, item, where, s);
                                }
                            }
                        }
                        readBook(book.resolve(BOOK_FILE), where + "/" + BOOK_FILE, id, s);
                        readConfig(book.resolve("chapters"), where + "/chapters", id, s);
                        readTables(book.resolve(TABLE_FOLDER), where + "/" + TABLE_FOLDER, s);
                    } catch (IOException ioException) {
                        s.problems.add(new Problem(where, ioException.getMessage()));
                        s.failed.add(UNREADABLE);
                    }
                }
            } catch (IOException ioException) {
                s.problems.add(new Problem(CONFIG + BOOKS, ioException.getMessage()));
                s.failed.add(UNREADABLE);
            }
        }
        if (manager != null) {
            // Datapack files are only read when a resource manager is given.
            readPack(manager, s);
        }
        QuestBook book = build(s);
        return new Loaded(book, Map.copyOf(s.labels), Set.copyOf(s.failed));
    }

    /** Loads the chapters under one folder as the main book. */
    public static QuestBook loadChapters(Path root) {
        Sources s = new Sources();
        readConfig(root, root.toString(), "main", s);
        return build(s);
    }

    /** Decodes a quest template, with the id "template/{name}" in the "template" chapter. */
    @Nullable
    public static Quest decodeTemplate(String text, String file, String name, List<Problem> problems) {
        return decode(Quest.CODEC, text, file, "template/" + name, "template", problems);
    }

    /** Raw file contents keyed "{chapter}/{file}.json", plus everything gathered while reading. */
    private static final class Sources {
        final List<Problem> problems = new ArrayList<>();
        @Nullable
        Path pack;
        final Map<String, String> files = new LinkedHashMap<>();
        final Map<String, String> labels = new HashMap<>();
        /** Chapter folder to the book that claimed it, first claim wins. */
        final Map<String, String> owners = new HashMap<>();
        /** "{book}/{chapter}" clashes already reported, so each is reported once. */
        final Set<String> clashes = new HashSet<>();
        /** Chapters, quests and folders that could not be read or loaded. */
        final Set<String> failed = new HashSet<>();
        /** Chapters whose chapter.json could not be read or loaded. */
        final Set<String> broken = new HashSet<>();
        /** Chapters of an earlier load, kept if their file breaks. */
        Map<String, Chapter> previous = Map.of();
        /** Book definitions keyed by book id. A null value is a book listed, not yet defined. */
        final Map<String, @Nullable Book> books = new LinkedHashMap<>();
        /** The parsed config book.json per book id, for combining a second book.json. */
        final Map<String, JsonObject> configBooks = new HashMap<>();
        /** Reward table files keyed by table id, first one wins. */
        final Map<String, TableFile> tables = new LinkedHashMap<>();

        void table(String id, String file, String text) {
            TableFile first = tables.putIfAbsent(id, new TableFile(file, text));
            if (first != null) {
                problems.add(new Problem(file,
                        "Reward table " + id + " is defined twice, the copy in " + first.file + " wins"));
            } else {
                labels.put("reward_tables/" + id + ".json", file);
            }
        }

        /**
         * The file is "{chapter}/{file}.json": an unreadable chapter.json marks the whole chapter
         * broken, any other file fails only its quest id, for example "intro/start.json" fails
         * "intro/start".
         */
        void unread(String file) {
            String book = file.substring(0, file.indexOf('/'));
            String rest = file.substring(book.length() + 1);
            if (rest.equals(CHAPTER_FILE)) {
                broken.add(book);
            } else {
                failed.add(book + "/" + rest.substring(0, rest.length() - ".json".length()));
            }
        }

        void put(String file, String label, String text) {
            files.put(file, text);
            labels.put(file, label);
            // Also gives the chapter's chapter.json a label from the first file read in that
            // folder, so a "Missing chapter.json" problem still points at the right folder; a real
            // chapter.json read later replaces this label through put.
            labels.putIfAbsent(file.substring(0, file.indexOf('/') + 1) + CHAPTER_FILE,
                    label.substring(0, label.lastIndexOf('/') + 1) + CHAPTER_FILE);
        }

        /**
         * A chapter is read for the first book that claims it; the same chapter in
         * another book is ignored and reported once.
         */
        boolean claim(String book, String file, String label) {
            // The key is the chapter folder only, so two books holding the same chapter name clash
            // even when their file names differ.
            String key = file.substring(0, file.indexOf('/'));
            String owner = owners.putIfAbsent(key, book);
            // A later file from the owning book is accepted, so all files of one chapter stay
            // together under the first book that claimed it.
            if (owner == null || owner.equals(book)) return true;
            String where = book + "/" + key;
            if (clashes.add(where)) {
                problems.add(new Problem(label.substring(0, label.lastIndexOf('/')),
                        "Chapter " + key + " is already in book " + owner + ", the copy in book "
                        + book + " is ignored"));
            }
            return false;
        }
    }

    /** A reward table file awaiting decode in {@link #build}. */
    private record TableFile(String file, String text) {
    }

    private static QuestBook build(Sources s) {
        List<Problem> problems = s.problems;
        Map<String, String> files = s.files;

        Map<String, Chapter> chapters = new LinkedHashMap<>();
        Map<String, Quest> quests = new LinkedHashMap<>();
        Set<String> failed = s.failed;
        // Kept in first-read order, so chapters that get a default chapter below are added in the
        // order their files were found.
        List<String> folders = files.keySet().stream().map(k -> k.substring(0, k.indexOf('/'))).distinct().toList();

        for (var entry : files.entrySet()) {
            String file = entry.getKey();
            String chapterId = file.substring(0, file.indexOf('/'));
            String name = file.substring(chapterId.length() + 1);
            // Chapter files are decoded in a first pass, before any quest, because quests read
            // their chapter's defaults.
            if (!name.equals(CHAPTER_FILE)) continue;
            JsonObject json = object(entry.getValue(), file, problems);
            if (json != null) Fields.chapter(json, file, problems);
            Chapter chapter = json == null ? null : decode(Chapter.CODEC, json, file, chapterId, null, problems);
            // The owning book is attached here, since the chapter.json itself does not name its
            // book.
            if (chapter != null) chapters.put(chapterId, chapter.withBook(s.owners.get(chapterId)));
            else s.broken.add(chapterId);
        }

        // A chapter whose settings failed keeps its previous settings when it had any.
        for (String chapterId : s.broken.stream().sorted().toList()) {
            Chapter previous = s.previous.get(chapterId);
            if (previous != null) {
                chapters.put(chapterId, previous.withBook(s.owners.get(chapterId)));
                problems.add(new Problem(chapterId + "/" + CHAPTER_FILE,
                        "Could not be loaded, the chapter keeps its previous settings until the file is fixed"));
            } else {
                // No previous settings: its quests are skipped.
                failed.add(chapterId);
                problems.add(new Problem(chapterId + "/" + CHAPTER_FILE,
                        "Could not be loaded, its quests are skipped until the file is fixed"));
            }
        }

        for (var entry : files.entrySet()) {
            String file = entry.getKey();
            String chapterId = file.substring(0, file.indexOf('/'));
            String name = file.substring(chapterId.length() + 1);
            if (name.equals(CHAPTER_FILE)) continue;
            // A broken chapter with no previous settings is absent from chapters and its quests
            // are skipped; a broken chapter that kept previous settings still loads its quests.
            if (!chapters.containsKey(chapterId) && s.broken.contains(chapterId)) continue;
            // Quest ids are namespaced by chapter, matching file paths.
            String id = chapterId + "/" + name.substring(0, name.length() - ".json".length());
            JsonObject json = object(entry.getValue(), file, problems);
            // A file that is not a JSON object fails that quest id only; other quests of the
            // chapter still load.
            if (json == null) {
                failed.add(id);
                continue;
            }
            Fields.quest(json, file, problems);
            Chapter chapter = chapters.get(chapterId);
            Book book = s.books.get(s.owners.get(chapterId));
            // Chapter defaults are applied before book defaults, so the chapter's win.
            defaults(json, chapter == null ? Defaults.NONE : chapter.defaults(),
                    book == null ? Defaults.NONE : book.defaults());
            // The element lists are checked one by one first, so a bad task or reward is reported
            // with its index; the quest is only decoded when every element parsed.
            Quest quest = elements(json, file, problems) ? decode(Quest.CODEC, json, file, id, chapterId, problems) : null;
            if (quest != null) quests.put(id, quest);
            else failed.add(id);
        }

        // Folders with files but no loaded chapter get a default chapter.
        for (String chapterId : folders) {
            // A broken chapter is skipped here, so it is never given a default chapter that would
            // hide its failed state.
            if (chapters.containsKey(chapterId) || s.broken.contains(chapterId)) continue;
            if (!files.containsKey(chapterId + "/" + CHAPTER_FILE)) {
                problems.add(new Problem(chapterId + "/" + CHAPTER_FILE, "Missing chapter.json"));
            }
            // The default chapter uses the folder name as both id and title, order 0 and solo
            // scope.
            chapters.put(chapterId, new Chapter(chapterId, chapterId, "", 0, Scope.SOLO)
                    .withBook(s.owners.get(chapterId)));
        }

        // An alias never shadows a real quest id; the first quest to claim an alias keeps it.
        Map<String, String> aliases = new LinkedHashMap<>();
        for (Quest quest : quests.values()) {
            for (String alias : quest.aliases()) {
                // The alias key is built by QuestValidator so the same rule is used when aliases
                // are validated.
                String key = QuestValidator.aliasKey(quest, alias);
                if (!quests.containsKey(key)) aliases.putIfAbsent(key, quest.id());
            }
        }

        // Dependency refs and reveal-until refs are resolved to full quest ids.
        Map<String, Quest> resolved = new LinkedHashMap<>();
        for (Quest quest : quests.values()) {
            // Resolution runs after every quest and alias is known, so a dependency on a quest in
            // a later file still resolves.
            UnaryOperator<String> resolve = ref -> canonical(ref, quest.chapter(), quests, aliases);
            resolved.put(quest.id(), quest.withDeps(quest.deps().map(resolve))
                    .withReveal(quest.reveal().withUntilQuests(resolve)));
        }

        Map<String, Chapter> chapterDefs = new LinkedHashMap<>();
        chapters.values().stream()
                .sorted(Comparator.comparingInt(Chapter::order).thenComparing(Chapter::id))
                .forEach(c -> chapterDefs.put(c.id(), c));

        Map<String, Book> bookDefs = new LinkedHashMap<>();
        // The main book always exists, a book with no book.json still shows its defaults.
        bookDefs.put("main", Book.of("main"));
        // A null entry is a book listed by a folder or datapack path with no book.json that could
        // be decoded; it still shows with its defaults.
        s.books.forEach((id, book) -> bookDefs.put(id, book == null ? Book.of(id) : book));
        // The main book first, then books by order and id.
        Map<String, Book> books = new LinkedHashMap<>();
        bookDefs.values().stream()
                .sorted(Comparator.comparing((Book b) -> !b.id().equals("main"))
                        .thenComparingInt(Book::order)
                        .thenComparing(Book::id))
                .forEach(b -> books.put(b.id(), b));

        Map<String, RewardTable> tables = new LinkedHashMap<>();
        s.tables.forEach((tableId, table) -> {
            JsonObject json = object(table.text, table.file, problems);
            if (json != null) Fields.table(json, table.file, problems);
            // Tables are decoded only here, after every source is read, so only the winning copy
            // of each table id is decoded.
            RewardTable rt = json == null ? null : decode(RewardTable.CODEC, json, table.file, tableId, null, problems);
            if (rt != null) tables.put(tableId, rt);
        });
        QuestBook book = new QuestBook(Collections.unmodifiableMap(chapterDefs),
                Collections.unmodifiableMap(resolved), Map.copyOf(aliases), List.of(),
                Collections.unmodifiableMap(books), Collections.unmodifiableMap(tables));
        // Validation runs on a first book with no problems, then a second book is built carrying
        // the relabeled problems, so every problem shows its readable origin.
        problems.addAll(QuestValidator.validate(book, failed, s.pack));
        return new QuestBook(book.chapters(), book.quests(), book.aliases(), relabel(problems, s.labels),
                Collections.unmodifiableMap(books), book.tables());
    }

    /** Parse the element lists per element, so each bad element is reported on its own. */
    private static boolean elements(JsonObject json, String file, List<Problem> problems) {
        // The non-short-circuit & makes all three lists run, so problems in rewards are reported
        // even when tasks already failed.
        return list(json, "description", Contents.LINE, file, problems)
                & list(json, "tasks", Tasks.CODEC, file, problems)
                & list(json, "rewards", Rewards.CODEC, file, problems);
    }

    private static boolean list(JsonObject json, String key, Codec<?> codec, String file, List<Problem> problems) {
        // A missing or non-list key passes here; the codec decode reports it instead.
        if (!(json.get(key) instanceof JsonArray array)) return true;
        boolean ok = true;
        for (int i = 0; i < array.size(); i++) {
            int index = i;
            var result = codec.parse(JsonOps.INSTANCE, array.get(i));
            result.ifError(error -> problems.add(new Problem(file, key + "[" + index + "]: " + error.message())));
            ok &= result.isSuccess();
        }
        return ok;
    }

    /**
     * Fill a quest's unset fields from each layer in order, so an earlier layer wins and
     * the quest's own values win over all. An auto default is added to each reward that
     * does not set its own auto.
     */
    static void defaults(JsonObject quest, Defaults... layers) {
        for (Defaults layer : layers) {
            for (var entry : Defaults.CODEC.encodeStart(JsonOps.INSTANCE, layer)
                    .getOrThrow().getAsJsonObject().entrySet()) {
                // Any default other than auto fills only keys the quest leaves unset, so the first
                // layer to set a key wins.
                if (!entry.getKey().equals("auto")) {
                    if (!quest.has(entry.getKey())) quest.add(entry.getKey(), entry.getValue());
                } else if (quest.get("rewards") instanceof JsonArray rewards) {
                    for (JsonElement element : rewards) {
                        if (element instanceof JsonObject reward && !reward.has("auto")) {
                            reward.add("auto", entry.getValue());
                        }
                    }
                }
            }
        }
    }

    /**
     * A bare dep ref resolves within the referencing quest's own chapter, then through
     * the aliases; an unknown ref is returned unchanged.
     */
    private static String canonical(String dep, String chapter, Map<String, Quest> quests, Map<String, String> aliases) {
        // A ref with a slash is already a full id; a bare ref like "start" in chapter "intro"
        // becomes "intro/start".
        String full = dep.contains("/") ? dep : chapter + "/" + dep;
        if (quests.containsKey(full)) return full;
        String target = aliases.get(full);
        // An unknown ref is kept as written, so the validator can report it as the author wrote
        // it.
        return target != null ? target : dep;
    }

    /**
     * Read a chapters folder: each {@code <chapter>/<file>.json} is one file. Anything
     * else that is not directly a JSON file in a chapter folder is reported as misplaced.
     */
    private static void readConfig(Path root, String where, String book, Sources s) {
        if (!Files.isDirectory(root)) return;
        try (Stream<Path> dirs = Files.list(root)) {
            for (Path dir : dirs.sorted().toList()) {
                if (!Files.isDirectory(dir)) {
                    misplaced(root, dir, where, s);
                    continue;
                }
                try (Stream<Path> walk = Files.list(dir)) {
                    for (Path source : walk.sorted().toList()) {
                        if (Files.isDirectory(source)) {
                            misplaced(root, source, where, s);
                            continue;
                        }
                        // Files not ending in .json are skipped silently, unlike folders, which
                        // are reported as misplaced.
                        if (!source.toString().endsWith(".json")) {
                            continue;
                        }
                        String dotted = dir.getFileName() + "/" + source.getFileName();
                        String label = where + "/" + dotted;
                        if (!s.claim(book, dotted, label)) continue;
                        // The main config is read first, so with the same chapter in main and in a
                        // book folder the main config copy wins.
                        if (s.files.containsKey(dotted)) {
                            s.problems.add(new Problem(label,
                                    "Defined twice in the config, the legacy chapters copy wins"));
                            continue;
                        }
                        try {
                            s.put(dotted, label, Files.readString(source));
                        } catch (IOException ex) {
                            s.problems.add(new Problem(label, ex.getMessage()));
                            s.unread(dotted);
                        }
                    }
                } catch (IOException ex) {
                    // One unreadable chapter folder fails only that chapter.
                    s.problems.add(new Problem(where + "/" + dir.getFileName(), ex.getMessage()));
                    // Only the chapter name is added to failed, so that chapter's quests count as
                    // failed and the rest still load.
                    s.failed.add(dir.getFileName().toString());
                }
            }
        } catch (IOException ex) {
            s.problems.add(new Problem(where, ex.getMessage()));
            s.failed.add(UNREADABLE);
        }
    }

    private static void misplaced(Path root, Path item, String where, Sources s) {
        // One problem per JSON file found under the misplaced entry.
        try (Stream<Path> stream = Files.walk(item)) {
            // Backslashes become slashes so problem paths read the same on every platform.
            stream.filter(p -> p.toString().endsWith(".json") && Files.isRegularFile(p)).sorted()
                    .forEach(p -> s.problems.add(new Problem(where + "/"
                            + root.relativize(p).toString().replace('\\', '/'), MISPLACED)));
        } catch (IOException | UncheckedIOException ex) {
            s.problems.add(new Problem(where + "/" + root.relativize(item).toString().replace('\\', '/'),
                    ex.getMessage()));
        }
    }

    /** Reward tables live in one flat folder: one file, one table, named by filename. */
    private static void readTables(Path root, String where, Sources s) {
        if (!Files.isDirectory(root)) return;
        try (Stream<Path> walk = Files.list(root)) {
            for (Path source : walk.filter(p -> p.toString().endsWith(".json") && Files.isRegularFile(p)).sorted().toList()) {
                String name = source.getFileName().toString();
                String file = where + "/" + name;
                try {
                    s.table(name.substring(0, name.length() - ".json".length()),
                            file, Files.readString(source));
                } catch (IOException ex) {
                    s.problems.add(new Problem(file, ex.getMessage()));
                }
            }
        } catch (IOException ex) {
            s.problems.add(new Problem(where, ex.getMessage()));
        }
    }

    private static void readBook(Path file, String where, String id, Sources s) {
        if (!Files.isRegularFile(file)) return;
        String text;
        try {
            text = Files.readString(file);
        } catch (IOException ex) {
            s.problems.add(new Problem(where, ex.getMessage()));
            return;
        }
        Book book = decodeBook(text, where, id, s.problems);
        // A book.json that cannot be decoded leaves any earlier definition in place, with its
        // problems already reported.
        if (book == null) return;
        JsonObject earlier = s.configBooks.get(id);
        if (earlier == null) {
            s.books.put(id, book);
            // The parse cannot fail here, since decodeBook just parsed the same text as an object.
            s.configBooks.put(id, JsonParser.parseString(text).getAsJsonObject());
            return;
        }
        // A second book.json for the same book combines its top-level keys into the first:
        // groups merge by name, any other key given in both takes the later file's value.
        JsonParser.parseString(text).getAsJsonObject().entrySet().forEach(field -> {
            if (field.getKey().equals("groups") && earlier.get("groups") instanceof JsonObject into
                    && field.getValue() instanceof JsonObject from) {
                from.entrySet().forEach(group -> into.add(group.getKey(), group.getValue()));
            } else {
                earlier.add(field.getKey(), field.getValue());
            }
        });
        // Problems of the combined decode are dropped, and one problem says only the first file is
        // used; each file's own problems were already reported.
        Book combined = decodeBook(earlier.toString(), where, id, new ArrayList<>());
        if (combined == null) {
            s.problems.add(new Problem(where, "Could not combine with the other book.json of this book,"
                    + " only the first one is used"));
        } else {
            s.books.put(id, combined);
        }
    }

    private static void putBook(String text, String where, String id, Sources s) {
        // A book already defined from the config is not replaced by a datapack one.
        if (s.books.get(id) != null) return;
        // A book.json that fails to decode leaves the book listed as null.
        s.books.put(id, decodeBook(text, where, id, s.problems));
    }

    private static void readPack(ResourceManager manager, Sources s) {
        // Datapack files are read in sorted order; a file already read wins over later ones.
        manager.listResources("embersquesting", id -> id.getPath().equals(BOOK))
                .entrySet().stream().min(Map.Entry.comparingByKey()).ifPresent(entry -> read(entry.getValue(),
                        pack(entry.getKey()), s, text -> putBook(text, pack(entry.getKey()), "main", s)));
        var legacy = FileToIdConverter.json(ROOT);
        legacy.listMatchingResources(manager).entrySet().stream().sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    String id = legacy.fileToId(entry.getKey()).getPath();
                    // A path must be exactly "{chapter}/{file}" with a non-empty chapter; anything
                    // shallower or deeper is misplaced.
                    if (id.indexOf('/') <= 0 || id.indexOf('/') != id.lastIndexOf('/')) {
                        s.problems.add(new Problem(pack(entry.getKey()), MISPLACED));
                        return;
                    }
                    packFile("main", id + ".json", entry, s);
                });
        var tables = FileToIdConverter.json(TABLES);
        tables.listMatchingResources(manager).entrySet().stream().sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    String id = tables.fileToId(entry.getKey()).getPath();
                    // Nested table paths are skipped without a problem.
                    if (id.indexOf('/') >= 0) return;
                    read(entry.getValue(), pack(entry.getKey()), s,
                            text -> s.table(id, pack(entry.getKey()), text));
                });
        var books = FileToIdConverter.json(BOOKS);
        books.listMatchingResources(manager).entrySet().stream().sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    String[] parts = books.fileToId(entry.getKey()).getPath().split("/");
                    // "{book}/book" is a book's book.json; a path
                    // "{book}/chapters/{chapter}/{file}" has four parts.
                    if (parts.length == 2 && parts[1].equals("book")) {
                        s.books.putIfAbsent(parts[0], null);
                        read(entry.getValue(), pack(entry.getKey()), s,
                                text -> putBook(text, pack(entry.getKey()), parts[0], s));
                    } else if (parts.length == 4 && parts[1].equals("chapters")) {
                        s.books.putIfAbsent(parts[0], null);
                        packFile(parts[0], parts[2] + "/" + parts[3] + ".json", entry, s);
                    } else if (parts.length == 3 && parts[1].equals(TABLE_FOLDER)) {
                        read(entry.getValue(), pack(entry.getKey()), s,
                                text -> s.table(parts[2], pack(entry.getKey()), text));
                    } else if (parts.length < 2 || !parts[1].equals(TABLE_FOLDER)) {
                        s.problems.add(new Problem(pack(entry.getKey()), MISPLACED));
                    }
                });
    }

    private static void packFile(String book, String dotted, Map.Entry<Identifier, Resource> entry, Sources s) {
        String label = pack(entry.getKey());
        if (!s.claim(book, dotted, label)) return;
        if (s.files.containsKey(dotted)) {
            s.problems.add(new Problem(label, "Also defined in a datapack, the config or earlier pack copy wins"));
            return;
        }
        boolean ok = read(entry.getValue(), label, s, text -> s.put(dotted, label, text));
        // An unread datapack file fails its quest or breaks its chapter the same way as an
        // unreadable config file.
        if (!ok) s.unread(dotted);
    }

    /** Where a datapack resource came from, shown on its own problems. */
    private static String pack(Identifier id) {
        return "pack:" + id;
    }

    private static boolean read(Resource resource, String where, Sources s, Consumer<String> into) {
        try (BufferedReader reader = resource.openAsReader()) {
            // Lines are joined with "\n", so line endings differ from the file, which the JSON
            // parser does not mind.
            into.accept(reader.lines().collect(Collectors.joining("\n")));
            return true;
        } catch (IOException ex) {
            s.problems.add(new Problem(where, ex.getMessage()));
            return false;
        }
    }

    /**
     * Parse a book.json into a {@link Book}, decoding the rules under {@code opens}
     * one by one. Problems are added to {@code problems} instead of thrown; null is
     * returned when the book itself cannot be decoded.
     */
    @Nullable
    public static Book decodeBook(String json, String where, String id, List<Problem> problems) {
        JsonObject object = object(json, where, problems);
        if (object == null) {
            return null;
        }
        Fields.book(object, where, problems);
        // The opens list is taken out before the book decode, so one bad rule drops only that rule
        // instead of failing the whole book.
        JsonElement opens = object.remove("opens");
        Book book = decode(Book.CODEC, object, where, id, null, problems);
        if (book == null || opens == null) {
            return book;
        }
        if (!(opens instanceof JsonArray array)) {
            problems.add(new Problem(where, "opens must be a list of rules"));
            return book;
        }
        List<Book.Rule> rules = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            int index = i;
            Book.Rule.CODEC.parse(JsonOps.INSTANCE, array.get(i))
                    .ifSuccess(rules::add)
                    .ifError(error -> problems.add(new Problem(where, "opens[" + index + "]: " + error.message())));
        }
        return book.withOpens(List.copyOf(rules));
    }

    @Nullable
    private static <T> T decode(Codec<T> codec, String json, String where, String id, @Nullable String chapter, List<Problem> problems) {
        JsonObject object = object(json, where, problems);
        return object == null ? null : decode(codec, object, where, id, chapter, problems);
    }

    @Nullable
    private static JsonObject object(String json, String where, List<Problem> problems) {
        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(json);
        } catch (RuntimeException ex) {
            problems.add(new Problem(where, "Invalid JSON: " + ex.getMessage()));
            return null;
        }
        if (parsed instanceof JsonObject object) return object;
        problems.add(new Problem(where, "Expected a JSON object"));
        return null;
    }

    @Nullable
    private static <T> T decode(Codec<T> codec, JsonObject object, String where, String id, @Nullable String chapter, List<Problem> problems) {
        // The id and chapter are written into the JSON, overwriting any set in the file, so they
        // always follow the path.
        object.addProperty("id", id);
        if (chapter != null) {
            object.addProperty("chapter", chapter);
        }
        DataResult<T> result = codec.parse(JsonOps.INSTANCE, object);
        if (result.error().isPresent()) {
            problems.add(new Problem(where, result.error().get().message()));
            return null;
        }
        // No error was present, so the result is present and the orElse(null) fallback is not
        // reached.
        return result.result().orElse(null);
    }
}
