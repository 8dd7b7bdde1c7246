/*
 * Moves quest display text between quest JSON files and the pack's language files. extract gathers
 * book, reward table, chapter and quest files through sources, and one shared Run turns their
 * strings into <lang key=...> references or JSON translate members while collecting the English
 * values per namespace directory. inline reverses that, then drops the entries it inlined that no
 * book still references. export and status compare another locale with en_us across the same
 * directories, which langDirs lists with the bare namespace first so its entries win on duplicate
 * keys. Every file goes through read, which rejects a root that is not a JSON object.
 */
package dev.pellatec.embersquesting.edit;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import dev.pellatec.embersquesting.client.image.PackFolder;
import dev.pellatec.embersquesting.quest.text.Markup;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;

/**
 * Pack language files.
 *
 * <p>Extracts display strings from quest files into {@code en_us.json} entries under the pack's
 * assets, inlines them back, and exports or checks other locales against the source.
 * {@code %} is doubled in stored values so a literal percent survives translation.
 */
public final class LangFiles {

    /**
     * Locale that values are extracted into and inlined from; every other locale is measured
     * against it.
     */
    public static final String SOURCE = "en_us";

    /**
     * Book id that makes sources take every book root instead of a single one.
     */
    public static final String ALL = "all";

    /** A {@code <lang key=...>} reference in markup. */
    private static final Pattern REF = Pattern.compile(
        "<lang\\s+key=(?:\"([^\"]*)\"|'([^']*)'|([^\\s>/]+))\\s*/?>", Pattern.CASE_INSENSITIVE);

    /** A bare translate object, or a {@code translate} member inside a larger component. */
    private static final Pattern JSON_REF = Pattern.compile(
        "\\{\"translate\":\"([a-z0-9_.-]+)\"}|\"translate\"(\\s*:\\s*)\"([a-z0-9_.-]+)\"");

    /**
     * A namespace starts with a lowercase letter, digit or underscore and may then also use dots
     * and hyphens, so "my.pack" passes while ".pack" and "My" do not.
     */
    private static final Pattern NAME = Pattern.compile("[a-z0-9_][a-z0-9_.-]*");
    /**
     * Two to four lowercase letters with an optional underscore part of two to four, so "en_us"
     * and "fr" pass but "en-US" does not.
     */
    private static final Pattern LOCALE = Pattern.compile("[a-z]{2,4}(_[a-z0-9]{2,4})?");

    /** Element adapter used to check whole JSON documents and to quote values. */
    private static final TypeAdapter<JsonElement> JSON = new Gson().getAdapter(JsonElement.class);

    private LangFiles() {}

    public static boolean validName(String namespace) { return NAME.matcher(namespace).matches(); }

    public static boolean validLocale(String locale) { return LOCALE.matcher(locale).matches(); }

    /**
     * Each language directory lives below this path as <namespace>/lang, which langDirs and
     * Run.target both build on.
     */
    public static Path assets(Path config) { return config.resolve("embersquesting/pack/assets"); }

    /** {@code main} leads, then the named books. */
    public static List<String> books(Path config) throws IOException {
        List<String> out = new ArrayList<>();
        // main is the config root's own book and comes first; book directories follow in name
        // order, and one named main is not listed twice.
        out.add("main");
        Path books = config.resolve("embersquesting/books");
        if (Files.isDirectory(books)) try (Stream<Path> dirs = Files.list(books)) {
            dirs.filter(Files::isDirectory).map(dir -> dir.getFileName().toString()).sorted()
                .filter(id -> !out.contains(id)).forEach(out::add);
        }
        return out;
    }

    /**
     * Replaces every display string {@code book} reaches with a key, writing the new entries into
     * the namespace's {@code en_us.json}. {@code perChapter} spends a namespace per chapter.
     */
    public static Extracted extract(
        Path config, String book, String namespace, boolean perChapter, boolean replace
    ) throws IOException {
        // One Run serves every source, so a key assigned in one file is reused rather than
        // duplicated in later ones; macros are gathered from all books, not only the one being
        // extracted.
        Run run = new Run(config, namespace, perChapter, replace, macros(config));
        Map<Path, JsonObject> changed = new LinkedHashMap<>();
        for (Source source : sources(config, book)) {
            JsonObject json = read(source.file());
            // chapter picks the per-chapter target file, and changed is reset so only sources that
            // actually got a key are rewritten.
            run.chapter = source.chapter();
            run.changed = false;
            switch (source.kind()) {
                case "book" -> run.book(json, source.book());
                // Reward tables carry an empty chapter, so their keys go to the bare namespace
                // file; an id "Big Loot" gives <namespace>.reward_table.big_loot.
                case "table" -> run.reward(json, namespace + ".reward_table." + clean(source.id()));
                case "chapter" -> run.chapter(json, source.chapter());
                default -> run.quest(json, source.chapter(), source.id());
            }
            if (run.changed) changed.put(source.file(), json);
        }
        // Language files are written before the quest files that reference them, and only those
        // that received an added or updated key.
        if (!run.dirty.isEmpty()) PackFolder.ensure(config.resolve("embersquesting/pack"));
        for (Path file : run.dirty) QuestFiles.write(file, run.files.get(file));
        for (Map.Entry<Path, JsonObject> entry : changed.entrySet())
            QuestFiles.write(entry.getKey(), entry.getValue());
        // strings counts every keyed segment; added, reused and updated count key outcomes; files
        // counts rewritten quest files and langFiles the written language files.
        return new Extracted(run.strings, run.added, run.reused, run.updated,
            changed.size(), run.dirty.size());
    }

    public record Extracted(int strings, int added, int reused, int updated, int files, int langFiles) {}

    /**
     * Replaces every reference in {@code book} to a known key with its English value, then removes
     * the inlined entries that no file in any book still references.
     */
    public static Inlined inline(Path config, String book, String namespace) throws IOException {
        // Each namespace directory's en_us file is loaded in langDirs order, so when a key appears
        // twice the first file's value and ownership win.
        Map<Path, JsonObject> files = new LinkedHashMap<>();
        Map<String, String> known = new HashMap<>();
        Map<String, Path> owner = new HashMap<>();
        for (Path dir : langDirs(config, namespace)) {
            Path file = dir.resolve(SOURCE + ".json");
            if (!Files.isRegularFile(file)) continue;
            JsonObject json = read(file);
            files.put(file, json);
            json.entrySet().forEach(entry -> {
                // Only keys under this namespace's prefix are candidates, so references into other
                // namespaces stay as written.
                if (entry.getKey().startsWith(namespace + "."))
                    if (entry.getValue() instanceof JsonPrimitive value && value.isString())
                        if (known.putIfAbsent(entry.getKey(), value.getAsString()) == null)
                            owner.put(entry.getKey(), file);
            });
        }

        Set<String> inlined = new HashSet<>();
        // A one-element array lets the lambdas below bump a shared counter.
        int refs[] = { 0 };
        Map<Path, JsonObject> changed = new LinkedHashMap<>();
        for (Source source : sources(config, book)) {
            JsonObject json = read(source.file());
            // Comparing with the count before this file shows whether the file itself had anything
            // inlined.
            int before = refs[0];
            walk(json, text -> {
                // Markup references go first: a known key becomes its value with doubled percent
                // signs undone, and an unknown key leaves the reference as it was.
                String out = replace(REF, text, match -> {
                    String value = known.get(key(match));
                    if (value == null) return match.group();
                    inlined.add(key(match));
                    refs[0] += 1;
                    return value.replace("%%", "%");
                });
                // Translate components are looked for only when the whole string, after markup
                // inlining, is strict JSON, so prose that merely contains those characters is left
                // alone.
                return !json(out) ? out : replace(JSON_REF, out, match -> {
                    String value = known.get(jsonKey(match));
                    if (value == null) return match.group();
                    inlined.add(jsonKey(match));
                    refs[0] += 1;
                    // JSON quoting escapes quotes and backslashes in the value, so the spliced
                    // result stays valid JSON.
                    String quoted = JSON.toJson(new JsonPrimitive(value.replace("%%", "%")));
                    // A bare translate object becomes a plain JSON string, or a text component when
                    // it is the whole value. A translate member becomes a text member, keeping its
                    // original colon spacing.
                    return match.group(1) == null ? "\"text\"" + match.group(2) + quoted
                        : out.trim().equals(match.group()) ? "{\"text\":" + quoted + "}" : quoted;
                });
            });
            if (refs[0] > before) changed.put(source.file(), json);
        }
        for (Map.Entry<Path, JsonObject> entry : changed.entrySet())
            QuestFiles.write(entry.getKey(), entry.getValue());

        // Every book is reread after the writes above, so a key inlined here counts as used only
        // if some reference to it remains elsewhere.
        Set<String> used = new HashSet<>();
        for (Source source : sources(config, ALL)) walk(read(source.file()), text -> {
            replace(REF, text, match -> { used.add(key(match)); return match.group(); });
            return !json(text) ? text : replace(JSON_REF, text, match -> {
                used.add(jsonKey(match));
                return match.group();
            });
        });
        Set<Path> touched = new LinkedHashSet<>();
        int removed = 0;
        // Only keys inlined in this call can be removed; other unreferenced entries stay in place.
        for (String key : inlined) if (!used.contains(key)) {
            files.get(owner.get(key)).remove(key);
            touched.add(owner.get(key));
            removed += 1;
        }
        for (Path file : touched) {
            // A language file left with no entries is deleted and its emptied directories up to
            // the assets root are removed, so an emptied <namespace>_<chapter> folder disappears.
            if (files.get(file).size() == 0) {
                Files.delete(file);
                prune(file.getParent(), assets(config));
            } else QuestFiles.write(file, files.get(file));
        }
        return new Inlined(refs[0], removed, changed.size(), touched.size());
    }

    /**
     * refs counts replaced references, removed the dropped entries, files the rewritten quest
     * files and langFiles the language files rewritten or deleted.
     */
    public record Inlined(int refs, int removed, int files, int langFiles) {}

    /**
     * Fills {@code locale} from the source key by key, keeping values the locale already has
     * and any keys the source does not know.
     */
    public static Exported export(Path config, String locale, String namespace) throws IOException {
        int files = 0;
        int keys = 0;
        int added = 0;
        // Each namespace directory with an en_us file gets its own locale file beside it;
        // directories without one are skipped and not counted.
        for (Path dir : langDirs(config, namespace)) {
            Path source = dir.resolve(SOURCE + ".json");
            if (!Files.isRegularFile(source)) continue;
            JsonObject english = read(source);
            Path file = dir.resolve(locale + ".json");
            JsonObject existing = Files.isRegularFile(file) ? read(file) : new JsonObject();
            JsonObject out = new JsonObject();
            // Entries follow source order, taking the locale's value whenever it has the key, even
            // one identical to English, and the English value otherwise; only the latter counts as
            // added.
            for (Map.Entry<String, JsonElement> entry : english.entrySet())
                if (existing.has(entry.getKey())) out.add(entry.getKey(), existing.get(entry.getKey()));
                else {
                    out.add(entry.getKey(), entry.getValue());
                    added += 1;
                }
            // Keys the source no longer has are kept, after the source keys.
            existing.entrySet().stream().filter(entry -> !out.has(entry.getKey()))
                .forEach(entry -> out.add(entry.getKey(), entry.getValue()));
            keys += english.size();
            files += 1;
            // An existing file that already holds exactly these entries is not rewritten but still
            // counts in files.
            if (Files.isRegularFile(file) && out.equals(existing)) continue;
            QuestFiles.write(file, out);
        }
        return new Exported(files, keys, added);
    }

    public record Exported(int files, int keys, int added) {}

    /**
     * What {@code locale} is missing, is carrying that the source does not know, and is leaving
     * untranslated. An identical value is not counted as translated.
     */
    public static Status status(Path config, String locale, String namespace) throws IOException {
        // Both maps merge all namespace directories with the first value winning, so each key is
        // compared once however many files carry it.
        Map<String, String> english = strings(config, namespace, SOURCE);
        Map<String, String> target = strings(config, namespace, locale);
        List<String> missing = english.keySet().stream().filter(key -> !target.containsKey(key)).toList();
        List<String> stale = target.keySet().stream().filter(key -> !english.containsKey(key)).toList();
        // A key whose locale value equals the English one is reported as untranslated; a missing
        // key never lands here because get returns null and equals fails.
        List<String> same = english.entrySet().stream()
            .filter(entry -> entry.getValue().equals(target.get(entry.getKey())))
            .map(Map.Entry::getKey).toList();
        return new Status(english.size(), missing, stale, same);
    }

    /**
     * english lists the keys whose locale value is identical to the source value.
     */
    public record Status(int keys, List<String> missing, List<String> stale, List<String> english) {}

    /**
     * Merges the string entries of this locale's file from every namespace directory; non-string
     * values are ignored.
     */
    private static Map<String, String> strings(Path config, String namespace, String locale)
        throws IOException
    {
        Map<String, String> out = new LinkedHashMap<>();
        for (Path dir : langDirs(config, namespace)) {
            Path file = dir.resolve(locale + ".json");
            if (Files.isRegularFile(file)) read(file).entrySet().forEach(entry -> {
                if (entry.getValue() instanceof JsonPrimitive value && value.isString())
                    out.putIfAbsent(entry.getKey(), value.getAsString());
            });
        }
        return out;
    }

    /**
     * Takes the key from whichever quoting form matched: double quotes, single quotes or bare.
     */
    private static String key(Matcher match) {
        return match.group(1) != null ? match.group(1)
            : match.group(2) != null ? match.group(2) : match.group(3);
    }

    /**
     * Group 1 holds the key of a bare translate object and group 3 that of a translate member;
     * group 2 is only the colon spacing.
     */
    private static String jsonKey(Matcher match) {
        return match.group(1) != null ? match.group(1) : match.group(3);
    }

    /**
     * Applies with to each match in order and splices in its result; quoteReplacement keeps any $
     * or backslash in the result literal instead of reading it as a group reference.
     */
    private static String replace(Pattern pattern, String text, Function<Matcher, String> with) {
        Matcher match = pattern.matcher(text);
        StringBuilder out = new StringBuilder();
        while (match.find())
            match.appendReplacement(out, Matcher.quoteReplacement(with.apply(match)));
        match.appendTail(out);
        return out.toString();
    }

    /**
     * Lists the lang folders of the namespace and of every <namespace>_<suffix> directory, where
     * per-chapter extraction writes; returns an empty list when the assets folder does not exist,
     * and callers test each file themselves.
     */
    private static List<Path> langDirs(Path config, String namespace) throws IOException {
        Path assets = assets(config);
        if (!Files.isDirectory(assets)) return List.of();
        try (Stream<Path> dirs = Files.list(assets)) {
            // Sorting on "not the exact name" puts the bare namespace first, because false orders
            // before true, then the rest by path, e.g. quests, quests_a, quests_b.
            return dirs.filter(Files::isDirectory)
                .filter(dir -> dir.getFileName().toString().equals(namespace)
                    || dir.getFileName().toString().startsWith(namespace + "_"))
                .sorted(Comparator.comparing((Path dir) -> !dir.getFileName().toString().equals(namespace))
                    .thenComparing(Path::toString))
                .map(dir -> dir.resolve("lang")).toList();
        }
    }

    /**
     * Deletes dir and then each parent while it is empty, stopping at stop or at the first
     * directory that still has entries; a path outside stop is never deleted.
     */
    private static void prune(Path dir, Path stop) throws IOException {
        for (; !dir.equals(stop) && dir.startsWith(stop); dir = dir.getParent()) {
            try (Stream<Path> left = Files.list(dir)) {
                if (left.findAny().isPresent()) return;
            }
            Files.delete(dir);
        }
    }

    /**
     * kind is book, table, chapter or quest; chapter is empty for books and tables, and id is the
     * book id or the file stem.
     */
    private record Source(String book, Path file, String kind, String chapter, String id) {}

    /**
     * Roots are the config's embersquesting folder as main plus each book directory in name order;
     * within a root the order is book.json, reward tables, then each chapter folder with
     * chapter.json ahead of its quests.
     */
    private static List<Source> sources(Path config, String book) throws IOException {
        List<Source> out = new ArrayList<>();
        Map<Path, String> roots = new LinkedHashMap<>();
        roots.put(config.resolve("embersquesting"), "main");
        Path books = config.resolve("embersquesting/books");
        if (Files.isDirectory(books)) try (Stream<Path> dirs = Files.list(books)) {
            dirs.filter(Files::isDirectory).sorted()
                .forEach(dir -> roots.put(dir, dir.getFileName().toString()));
        }
        for (Map.Entry<Path, String> root : roots.entrySet()) {
            String id = root.getValue();
            // ALL keeps every root; otherwise only roots whose id equals book are read.
            if (!book.equals(ALL) && !book.equals(id)) continue;
            Path dir = root.getKey();
            if (Files.isRegularFile(dir.resolve("book.json")))
                out.add(new Source(id, dir.resolve("book.json"), "book", "", id));
            for (Path file : jsonFiles(dir.resolve("reward_tables")))
                out.add(new Source(id, file, "table", "", stem(file)));
            Path chapters = dir.resolve("chapters");
            if (!Files.isDirectory(chapters)) continue;
            try (Stream<Path> folders = Files.list(chapters)) {
                for (Path folder : folders.filter(Files::isDirectory).sorted().toList()) {
                    String chapter = folder.getFileName().toString();
                    // The stable sort moves chapter.json to the front while keeping the quest
                    // files in name order.
                    for (Path file : jsonFiles(folder).stream()
                        .sorted(Comparator.comparing(p -> !stem(p).equals("chapter"))).toList())
                        out.add(new Source(id, file,
                            stem(file).equals("chapter") ? "chapter" : "quest", chapter, stem(file)));
                }
            }
        }
        return out;
    }

    /**
     * Regular .json files directly inside dir, sorted by path; empty when dir is missing.
     */
    private static List<Path> jsonFiles(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(file -> Files.isRegularFile(file) && file.toString().endsWith(".json"))
                .sorted().toList();
        }
    }

    /**
     * Callers pass only names ending in .json, so this strips that suffix: quest_1.json gives
     * quest_1.
     */
    private static String stem(Path file) {
        String name = file.getFileName().toString();
        return name.substring(0, name.length() - ".json".length());
    }

    /**
     * Lowercases with the root locale and maps every other character to an underscore, so "Boss
     * Fight!" becomes boss_fight_.
     */
    private static String clean(String id) {
        return id.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
    }

    /** Macro names from every book, longest first, so they stay literal during extraction. */
    private static List<String> macros(Path config) throws IOException {
        Set<String> out = new HashSet<>();
        for (Source source : sources(config, ALL))
            if (source.kind().equals("book") && read(source.file()).get("macros") instanceof JsonObject macros)
                macros.keySet().stream().filter(key -> !key.isEmpty()).forEach(out::add);
        // Names are deduplicated across books and ordered by descending length, then
        // alphabetically, so fixed tries @items before @item and matches the longer macro.
        return out.stream()
            .sorted(Comparator.comparingInt(String::length).reversed().thenComparing(Comparator.naturalOrder()))
            .toList();
    }

    private static JsonObject read(Path file) throws IOException {
        try {
            // getAsJsonObject throws IllegalStateException for a non-object root; both failures
            // become an IOException naming the file.
            return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            throw new IOException(file.getFileName() + " is not a JSON object: " + e.getMessage(), e);
        }
    }

    /**
     * Visits every string value at any depth in objects and arrays and stores edit's result in
     * place; member names and non-string values are left untouched.
     */
    private static void walk(JsonElement element, Function<String, String> edit) {
        if (element instanceof JsonObject object) for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            if (entry.getValue() instanceof JsonPrimitive value && value.isString())
                entry.setValue(new JsonPrimitive(edit.apply(value.getAsString())));
            else walk(entry.getValue(), edit);
        } else if (element instanceof JsonArray array) for (int i = 0; i < array.size(); i++) {
            if (array.get(i) instanceof JsonPrimitive value && value.isString())
                array.set(i, new JsonPrimitive(edit.apply(value.getAsString())));
            else walk(array.get(i), edit);
        }
    }

    /** Accepted only when it reads as a whole strict JSON document. */
    private static boolean json(String line) {
        String trimmed = line.trim();
        // A leading { or [ is required, so plain words and numbers never count as JSON.
        if (!trimmed.startsWith("{") && !trimmed.startsWith("[")) return false;
        try (JsonReader reader = new JsonReader(new StringReader(trimmed))) {
            reader.setLenient(false);
            JSON.read(reader);
            // The reader is strict and must then reach END_DOCUMENT, so a line like "[red] Go" or
            // a value followed by more text is rejected.
            return reader.peek() == JsonToken.END_DOCUMENT;
        } catch (IOException | JsonParseException e) {
            return false;
        }
    }

    /** One pass over a namespace, with the key index and the dedupe that must outlive any single file. */
    private static final class Run {

        final Path assets;
        final String namespace;
        final boolean perChapter;
        final boolean replace;
        final List<String> macros;
        /**
         * Key to stored value, percent-doubled, across all loaded and newly written en_us files of
         * the namespace; the first file read wins on duplicates.
         */
        final Map<String, String> known = new HashMap<>();
        /**
         * File each key lives in, where replace mode writes an updated value.
         */
        final Map<String, Path> owner = new HashMap<>();
        /**
         * Parsed or newly created language files by path, so put can add entries before anything
         * is written.
         */
        final Map<Path, JsonObject> files = new HashMap<>();
        /**
         * Language files that received entries, in first-touch order; extract writes exactly
         * these.
         */
        final Set<Path> dirty = new LinkedHashSet<>();
        /**
         * Keys added, reused or updated during this run; replace mode may not overwrite these
         * again.
         */
        final Set<String> assigned = new HashSet<>();
        /**
         * Chapter of the current source; empty for books and reward tables, which sends their keys
         * to the bare namespace file.
         */
        String chapter = "";
        /**
         * Set when the current source got at least one key; extract resets it for each source.
         */
        boolean changed;
        /**
         * Counts every keyed segment, including those that reuse an existing key.
         */
        int strings;
        int added;
        int reused;
        int updated;

        Run(Path config, String namespace, boolean perChapter, boolean replace, List<String> macros)
            throws IOException
        {
            assets = LangFiles.assets(config);
            this.namespace = namespace;
            this.perChapter = perChapter;
            this.replace = replace;
            this.macros = macros;
            // Unlike inline, every string entry is indexed whatever its prefix, so any existing
            // key can be reused or collided with.
            for (Path dir : langDirs(config, namespace)) {
                Path file = dir.resolve(SOURCE + ".json");
                if (!Files.isRegularFile(file)) continue;
                JsonObject json = read(file);
                files.put(file, json);
                json.entrySet().forEach(entry -> {
                    if (entry.getValue() instanceof JsonPrimitive value && value.isString())
                        if (known.putIfAbsent(entry.getKey(), value.getAsString()) == null)
                            owner.put(entry.getKey(), file);
                });
            }
        }

        void book(JsonObject json, String book) {
            // Book keys hang off <namespace>.book.<book>; each lore line gets .item.lore.<index>
            // and each group .group.<group>.title.
            String base = namespace + ".book." + clean(book);
            field(json, "title", base + ".title", false);
            if (json.get("item") instanceof JsonObject item) {
                field(item, "name", base + ".item.name", false);
                list(item, "lore", base + ".item.lore", false);
            }
            if (json.get("groups") instanceof JsonObject groups)
                groups.entrySet().forEach(group -> {
                    if (group.getValue() instanceof JsonObject object)
                        field(object, "title", base + ".group." + clean(group.getKey()) + ".title", false);
                });
        }

        void chapter(JsonObject json, String id) {
            // Decorations and blocks are numbered by array position, e.g.
            // <namespace>.chapter.intro.decoration.2.tooltip.3 for the fourth tooltip line of the
            // third decoration.
            String base = namespace + ".chapter." + clean(id);
            field(json, "title", base + ".title", false);
            each(json, "decorations", (decoration, i) -> {
                String at = base + ".decoration." + i;
                // Tooltips are rich, so a line that is a whole JSON component is rewritten member
                // by member instead of being wrapped.
                list(decoration, "tooltip", at + ".tooltip", true);
                JsonElement element = decoration.get("content");
                if (element instanceof JsonObject content) content(content, at);
                click(decoration, at);
            });
            each(json, "blocks", (rule, i) -> {
                list(rule, "tooltip", base + ".block." + i + ".tooltip", true);
                click(rule, base + ".block." + i);
            });
        }

        void quest(JsonObject json, String chapter, String id) {
            String base = namespace + ".quest." + clean(chapter) + "." + clean(id);
            field(json, "title", base + ".title", false);
            // Description lines are keyed as whole markup between click tags, so their formatting
            // stays inside the translated value; an object line is handled as a content block.
            if (json.get("description") instanceof JsonArray lines) for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i) instanceof JsonPrimitive line && line.isString())
                    lines.set(i, new JsonPrimitive(text(line.getAsString(), base + ".description." + i, true, true)));
                else if (lines.get(i) instanceof JsonObject content)
                    content(content, base + ".description." + i);
            }
            each(json, "tasks", (task, i) -> {
                field(task, "title", base + ".task." + i + ".title", false);
                field(task, "label", base + ".task." + i + ".label", false);
            });
            // Rewards, fail consequences and reward tables share one layout, with options nested
            // to any depth.
            each(json, "rewards", (reward, i) -> reward(reward, base + ".reward." + i));
            if (json.get("fail") instanceof JsonObject fail)
                each(fail, "consequences", (reward, i) -> reward(reward, base + ".fail." + i));
        }

        void reward(JsonObject reward, String base) {
            field(reward, "title", base + ".title", false);
            field(reward, "label", base + ".label", false);
            each(reward, "options", (option, i) -> reward(option, base + ".option." + i));
        }

        private void content(JsonObject content, String base) {
            // A missing or non-primitive type falls to the default and leaves the block untouched.
            String type = content.get("type") instanceof JsonPrimitive name ? name.getAsString() : "";
            switch (type) {
                case "label" -> field(content, "text", base + ".text", true);
                case "button" -> each(content, "buttons", (button, i) -> {
                    field(button, "label", base + ".button." + i, true);
                    click(button, base + ".button." + i);
                });
                case "locate" -> {
                    field(content, "label", base + ".label", true);
                    field(content, "confirm", base + ".confirm", true);
                }
                case "scene" -> {
                    each(content, "steps", (step, i) -> field(step, "caption", base + ".step." + i, true));
                    if (content.get("timeline") instanceof JsonObject timeline)
                        each(timeline, "captions", (caption, i) ->
                            field(caption, "text", base + ".caption." + i, true));
                }
                default -> {}
            }
        }

        /**
         * Only the confirm text of a click object is keyed.
         */
        private void click(JsonObject owner, String base) {
            if (owner.get("click") instanceof JsonObject click) field(click, "confirm", base + ".confirm", true);
        }

        /**
         * i is the array position, so non-object elements still use up a number and keys stay tied
         * to positions.
         */
        private void each(JsonObject json, String name, BiConsumer<JsonObject, Integer> action) {
            if (json.get(name) instanceof JsonArray array) for (int i = 0; i < array.size(); i++) {
                if (array.get(i) instanceof JsonObject object) action.accept(object, i);
            }
        }

        private void list(JsonObject json, String name, String base, boolean rich) {
            if (json.get(name) instanceof JsonArray array) for (int i = 0; i < array.size(); i++) {
                if (array.get(i) instanceof JsonPrimitive line && line.isString())
                    array.set(i, new JsonPrimitive(text(line.getAsString(), base + "." + i, false, rich)));
            }
        }

        /**
         * Only a string member is replaced; absent and non-string members are skipped.
         */
        private void field(JsonObject json, String name, String base, boolean rich) {
            if (json.get(name) instanceof JsonPrimitive value && value.isString())
                json.addProperty(name, text(value.getAsString(), base, false, rich));
        }

        /** Counts the segments first, so a single one takes the base key and several take numbered keys. */
        private String text(String raw, String base, boolean lines, boolean rich) {
            int count[] = { 0 };
            // The counting pass calls a sink that makes no keys, so counters and indexes are
            // untouched.
            rewrite(raw, lines, rich, text -> { count[0] += 1; return ""; });
            // Text with no letter-bearing segment comes back as given and does not mark the source
            // changed.
            if (count[0] == 0) return raw;
            int n[] = { 0 };
            changed = true;
            // Both passes walk the string the same way, so segments are numbered in order: two
            // segments get base.1 and base.2, a single one just base.
            return rewrite(raw, lines, rich, text ->
                key(count[0] == 1 ? base : base + "." + ++n[0], text));
        }

        private String rewrite(
            String raw, boolean lines, boolean rich, Function<String, String> sink
        ) {
            // A rich single value that is wholly JSON is rewritten as one component tree;
            // otherwise each line is handled alone, description lines as whole markup and the rest
            // run by run.
            if (rich && !lines && json(raw)) return jsonText(raw, sink);
            List<String> out = new ArrayList<>();
            // A limit of -1 keeps trailing empty lines, so the join restores the original
            // newlines.
            for (String line : raw.split("\n", -1)) {
                out.add(rich && lines && json(line) ? jsonText(line, sink)
                    : lines ? whole(line, sink) : line(line, sink));
            }
            return String.join("\n", out);
        }

        /** Keys each plain text run of a markup line separately and routes the text of hover tags. */
        private String line(String raw, Function<String, String> sink) {
            StringBuilder out = new StringBuilder();
            for (Markup.Piece piece : Markup.pieces(raw)) {
                if (piece.text()) {
                    split(piece.raw(), out, sink);
                    continue;
                }
                // Only opening hover tags carry text to key; closing tags and all other tags are
                // copied as they are.
                if (piece.tag().equals("hover") && !piece.raw().startsWith("</")) {
                    out.append(hover(piece.raw(), sink));
                    continue;
                }
                out.append(piece.raw());
            }
            return out.toString();
        }

        /** Keys the markup between click tags as one string each, leaving the click tags in place. */
        private String whole(String raw, Function<String, String> sink) {
            StringBuilder out = new StringBuilder();
            StringBuilder part = new StringBuilder();
            for (Markup.Piece piece : Markup.pieces(raw)) {
                // Opening and closing click tags both end the current part, so the text inside a
                // click span gets its own key.
                if (piece.tag().equals("click")) {
                    out.append(keyed(part.toString(), sink)).append(piece.raw());
                    part.setLength(0);
                    continue;
                }
                part.append(piece.raw());
            }
            return out.append(keyed(part.toString(), sink)).toString();
        }

        /**
         * The counting call through line decides whether anything would be keyed; if so the whole
         * part, tags and formatting codes included, becomes one key, with outer whitespace kept
         * outside the reference.
         */
        private String keyed(String text, Function<String, String> sink) {
            int runs[] = { 0 };
            line(text, string -> { runs[0] += 1; return ""; });
            if (runs[0] == 0) return text;
            String core = text.strip();
            // core starts with a non-whitespace character, so its first occurrence begins right
            // after the leading whitespace.
            int start = text.indexOf(core);
            return text.substring(0, start) + "<lang key="
                + sink.apply(core) + ">" + text.substring(start + core.length());
        }

        /** Rewrites the text of a JSON text component, copying everything else verbatim. */
        private String jsonText(String raw, Function<String, String> sink) {
            int at[] = { 0 };
            StringBuilder out = new StringBuilder();
            // Callers run this only on text json accepted, so the walk cannot run past the end;
            // anything after the value is copied unchanged.
            jsonValue(raw, at, out, true, sink);
            return out.append(raw, at[0], raw.length()).toString();
        }

        /**
         * text says whether a bare string here is a text component: true at the top and inside
         * extra, with and contents, false under any other member, so values like a color name stay
         * literal.
         */
        private void jsonValue(
            String raw, int at[], StringBuilder out, boolean text, Function<String, String> sink
        ) {
            space(raw, at, out);
            char c = raw.charAt(at[0]);
            if (c == '{') {
                out.append(raw.charAt(at[0]++));
                space(raw, at, out);
                while (raw.charAt(at[0]) != '}') {
                    String name = token(raw, at);
                    // The whitespace on both sides of the colon is collected so a rewritten member
                    // keeps the original spacing.
                    StringBuilder colon = new StringBuilder();
                    space(raw, at, colon);
                    colon.append(raw.charAt(at[0]++));
                    space(raw, at, colon);
                    String key = JsonParser.parseString(name).getAsString();
                    // A text member containing a letter becomes a translate member with the same
                    // spacing; one of only digits or symbols is kept as written.
                    if (key.equals("text") && raw.charAt(at[0]) == '"') {
                        String token = token(raw, at);
                        String value = JsonParser.parseString(token).getAsString();
                        if (value.codePoints().anyMatch(Character::isLetter))
                            out.append("\"translate\"").append(colon)
                                .append('"').append(sink.apply(value)).append('"');
                        else out.append(name).append(colon).append(token);
                    } else {
                        out.append(name).append(colon);
                        jsonValue(raw, at, out,
                            key.equals("extra") || key.equals("with") || key.equals("contents"), sink);
                    }
                    space(raw, at, out);
                    if (raw.charAt(at[0]) == ',') {
                        out.append(raw.charAt(at[0]++));
                        space(raw, at, out);
                    }
                }
                out.append(raw.charAt(at[0]++));
            } else if (c == '[') {
                out.append(raw.charAt(at[0]++));
                space(raw, at, out);
                while (raw.charAt(at[0]) != ']') {
                    jsonValue(raw, at, out, text, sink);
                    space(raw, at, out);
                    if (raw.charAt(at[0]) == ',') out.append(raw.charAt(at[0]++));
                    space(raw, at, out);
                }
                out.append(raw.charAt(at[0]++));
            } else if (c == '"') {
                String token = token(raw, at);
                String value = JsonParser.parseString(token).getAsString();
                // With text set, "Hello" becomes {"translate":"<key>"}, while "" or "123" stays as
                // it is.
                out.append(text && value.codePoints().anyMatch(Character::isLetter)
                    ? "{\"translate\":\"" + sink.apply(value) + "\"}" : token);
            } else {
                while (at[0] < raw.length()
                    && ",]}".indexOf(raw.charAt(at[0])) < 0
                    && !Character.isWhitespace(raw.charAt(at[0])))
                    out.append(raw.charAt(at[0]++));
            }
        }

        private static void space(String raw, int at[], StringBuilder out) {
            while (at[0] < raw.length() && Character.isWhitespace(raw.charAt(at[0])))
                out.append(raw.charAt(at[0]++));
        }

        /**
         * Reads a quoted string from its opening quote, stepping over each backslash escape, and
         * returns it with both quotes, leaving at[0] just past the closing one.
         */
        private static String token(String raw, int at[]) {
            int start = at[0]++;
            while (raw.charAt(at[0]) != '"') at[0] += raw.charAt(at[0]) == '\\' ? 2 : 1;
            return raw.substring(start, ++at[0]);
        }

        /**
         * Only the {@code text} value of a hover is routed, and every other attribute is copied
         * byte for byte.
         */
        private String hover(String raw, Function<String, String> sink) {
            StringBuilder out = new StringBuilder();
            // Scanning starts after the tag name and reads name=value attributes until > or /.
            int i = "<hover".length();
            int copied = 0;
            while (i < raw.length()) {
                while (i < raw.length() && Character.isWhitespace(raw.charAt(i))) i += 1;
                if (i >= raw.length() || raw.charAt(i) == '>'
                    || raw.charAt(i) == '/') break;
                int keyStart = i;
                while (raw.charAt(i) != '=') i += 1;
                String key = raw.substring(keyStart, i).toLowerCase(java.util.Locale.ROOT);
                i += 1;
                char quote = raw.charAt(i);
                int start = i;
                String value;
                if (quote == '"' || quote == '\'') {
                    int end = raw.indexOf(quote, i + 1);
                    value = raw.substring(i + 1, end);
                    i = end + 1;
                } else {
                    while (i < raw.length() && !Character.isWhitespace(raw.charAt(i))
                        && raw.charAt(i) != '>' && !(raw.charAt(i) == '/'
                        && i + 1 < raw.length() && raw.charAt(i + 1) == '>')) i += 1;
                    value = raw.substring(start, i);
                    // A bare value is requoted if rewritten, using double quotes unless it
                    // contains one.
                    quote = value.indexOf('"') < 0 ? '"' : '\'';
                }
                if (key.equals("text")) {
                    // The value is handled like a rich field, so a JSON component is rewritten
                    // member by member and markup run by run.
                    String rewritten = rewrite(value, false, true, sink);
                    if (!rewritten.equals(value)) {
                        // Copies from the last copied point to the value's start, then the
                        // rewritten value in its quote; copied then moves past the original value.
                        out.append(raw, copied, start).append(quote).append(rewritten).append(quote);
                        copied = i;
                    }
                }
            }
            return out.append(raw, copied, raw.length()).toString();
        }

        /** Formatting codes, escapes and macros stay literal between the keyed runs. */
        private void split(String text, StringBuilder out, Function<String, String> sink) {
            StringBuilder run = new StringBuilder();
            int i = 0;
            while (i < text.length()) {
                // A formatting code, escape or macro at this position ends the current run, is
                // copied literally, and the scan resumes after it.
                int fixed = fixed(text, i);
                if (fixed > 0) {
                    flush(run, out, sink);
                    out.append(text, i, i + fixed);
                    i += fixed;
                } else run.append(text.charAt(i++));
            }
            flush(run, out, sink);
        }

        private int fixed(String text, int i) {
            char c = text.charAt(i);
            char next = i + 1 < text.length() ? Character.toLowerCase(text.charAt(i + 1)) : 0;
            // A backslash-ampersand escape, or & or the section sign followed by a formatting code
            // character in either case, takes two characters, so "&lGo" keeps &l literal and keys
            // only Go.
            if (c == '\\' && next == '&'
                || (c == '&' || c == '\u00a7') && ChatFormatting.getByCode(next) != null) return 2;
            // Macros are tried longest first, so the first one that matches is the longest.
            for (String macro : macros) if (text.startsWith(macro, i)) return macro.length();
            return 0;
        }

        /**
         * A run with no letters, such as " - " or "42", is copied as is; otherwise its trimmed
         * core is keyed and the surrounding whitespace stays outside, so " Collect 5 " becomes "
         * <lang key=K> ".
         */
        private void flush(StringBuilder run, StringBuilder out, Function<String, String> sink) {
            String text = run.toString();
            run.setLength(0);
            int start = 0;
            int end = text.length();
            while (start < end && Character.isWhitespace(text.charAt(start))) start += 1;
            while (end > start && Character.isWhitespace(text.charAt(end - 1))) end -= 1;
            String core = text.substring(start, end);
            if (core.codePoints().noneMatch(Character::isLetter)) {
                out.append(text);
                return;
            }
            out.append(text, 0, start).append("<lang key=")
                .append(sink.apply(core)).append('>').append(text, end, text.length());
        }

        /**
         * Uses base when it is free or already holds the same text; otherwise replace mode may
         * take base itself if this run has not assigned it, and failing that it tries base_2,
         * base_3 and so on. With replace off, base holding "Old" and value "New" gives base_2 if
         * that is free.
         */
        private String key(String base, String value) {
            strings += 1;
            // Stored values have % doubled, and comparisons use the doubled form, so "50%" matches
            // a stored "50%%".
            String escaped = value.replace("%", "%%");
            String key = base;
            int n = 2;
            while (true) {
                String have = known.get(key);
                if (have == null) {
                    put(target(), key, escaped);
                    added += 1;
                    break;
                }
                if (have.equals(escaped)) {
                    // Reuse counts only the first time a key is met in this run.
                    reused += assigned.add(key) ? 1 : 0;
                    return key;
                }
                // replace may overwrite an existing value only if this run has not already
                // assigned that key, so two different strings in one run never share a key.
                if (replace && !assigned.contains(key)) {
                    // The new value goes to the file that already holds the key, not to the
                    // current target.
                    put(owner.get(key), key, escaped);
                    updated += 1;
                    break;
                }
                key = base + "_" + n++;
            }
            // Marks the key as taken so a later string in this run cannot replace it.
            assigned.add(key);
            return key;
        }

        /**
         * With perChapter, keys go to <namespace>_<chapter>/lang/en_us.json, e.g. quests_intro for
         * chapter Intro; sources without a chapter use <namespace>/lang.
         */
        private Path target() {
            return assets.resolve((perChapter && !chapter.isEmpty()
                ? namespace + "_" + clean(chapter) : namespace) + "/lang/" + SOURCE + ".json");
        }

        /**
         * Updates the parsed file, the index and the owner map together, so later lookups in this
         * run see the key, and marks the file for writing.
         */
        private void put(Path file, String key, String value) {
            files.computeIfAbsent(file, f -> new JsonObject()).addProperty(key, value);
            known.put(key, value);
            owner.put(key, file);
            dirty.add(file);
        }
    }
}
