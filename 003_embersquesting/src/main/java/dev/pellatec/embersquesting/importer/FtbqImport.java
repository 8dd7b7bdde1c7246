/*
 * Converts an FTB Quests folder (data.snbt, lang/en_us.snbt, chapter_groups.snbt, chapters/ and
 * reward_tables/) into this mod's chapters, quests, shared reward tables, chapter groups and
 * emergency items, and writes them out as quest files. read works in passes. It handles groups
 * first, then chapters with their quests (ids, positions, task owners), then reward tables, then
 * dependency resolution and hiding propagation across all quests. Only after that does it build
 * each Quest and each chapter's decorations, because those need every hex id already mapped. Every
 * loss or approximation goes into one shared report list, prefixed with the object's new id and
 * old hex. write takes the Result, encodes each chapter before touching disk, and merges groups
 * and emergency items into the book file.
 */
package dev.pellatec.embersquesting.importer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.datafixers.util.Either;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import dev.pellatec.embersquesting.edit.QuestFiles;
import dev.pellatec.embersquesting.quest.Book;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.ChapterVisibility;
import dev.pellatec.embersquesting.quest.CheckmarkTask;
import dev.pellatec.embersquesting.quest.ClickAction;
import dev.pellatec.embersquesting.quest.Completion;
import dev.pellatec.embersquesting.quest.Decoration;
import dev.pellatec.embersquesting.quest.Defaults;
import dev.pellatec.embersquesting.quest.Dependencies;
import dev.pellatec.embersquesting.quest.Gate;
import dev.pellatec.embersquesting.quest.ItemFilter;
import dev.pellatec.embersquesting.quest.ItemMatch;
import dev.pellatec.embersquesting.quest.Lines;
import dev.pellatec.embersquesting.quest.Marker;
import dev.pellatec.embersquesting.quest.NodeLayout;
import dev.pellatec.embersquesting.quest.Notify;
import dev.pellatec.embersquesting.quest.ProgressionMode;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.Repeat;
import dev.pellatec.embersquesting.quest.Reveal;
import dev.pellatec.embersquesting.quest.Scope;
import dev.pellatec.embersquesting.quest.Task;
import dev.pellatec.embersquesting.quest.Visibility;
import dev.pellatec.embersquesting.quest.content.Align;
import dev.pellatec.embersquesting.quest.content.Content;
import dev.pellatec.embersquesting.quest.content.DividerContent;
import dev.pellatec.embersquesting.quest.content.ImageContent;
import dev.pellatec.embersquesting.quest.content.ItemContent;
import dev.pellatec.embersquesting.quest.tasks.AdvancementTask;
import dev.pellatec.embersquesting.quest.tasks.ConditionedTask;
import dev.pellatec.embersquesting.quest.tasks.CoordinatesTask;
import dev.pellatec.embersquesting.quest.tasks.FluidTask;
import dev.pellatec.embersquesting.quest.tasks.ItemTask;
import dev.pellatec.embersquesting.quest.tasks.KillTask;
import dev.pellatec.embersquesting.quest.tasks.LocationTask;
import dev.pellatec.embersquesting.quest.tasks.ObserveTask;
import dev.pellatec.embersquesting.quest.tasks.StageTask;
import dev.pellatec.embersquesting.quest.tasks.StatTask;
import dev.pellatec.embersquesting.quest.tasks.XpTask;
import dev.pellatec.embersquesting.quest.text.Markup;
import dev.pellatec.embersquesting.quest.text.Span;
import dev.pellatec.embersquesting.reward.ChoiceReward;
import dev.pellatec.embersquesting.reward.CommandReward;
import dev.pellatec.embersquesting.reward.FlaggedReward;
import dev.pellatec.embersquesting.reward.ItemReward;
import dev.pellatec.embersquesting.reward.LootTableReward;
import dev.pellatec.embersquesting.reward.RandomReward;
import dev.pellatec.embersquesting.reward.Reward;
import dev.pellatec.embersquesting.reward.RewardTable;
import dev.pellatec.embersquesting.reward.StageReward;
import dev.pellatec.embersquesting.reward.TableReward;
import dev.pellatec.embersquesting.reward.XpReward;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.advancements.predicates.NbtPredicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CollectionTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Reads an FTB Quests folder into the edit model. */
public final class FtbqImport {
    /**
     * Everything one import produces: chapters in sort order, all quests, the readable report
     * lines, the shared reward tables some quest references, chapter groups keyed by their new id
     * in file order, and the emergency items. The short constructor fills the last three with
     * empty values and Emergency.NONE.
     */
    public record Result(List<Chapter> chapters, List<Quest> quests, List<String> report,
            List<RewardTable> tables, Map<String, Book.Group> groups, Book.Emergency emergency) {
        public Result(List<Chapter> chapters, List<Quest> quests, List<String> report) {
            this(chapters, quests, report, List.of(), Map.of(), Book.Emergency.NONE);
        }
    }

    /**
     * Matches a string that is wholly one braced key such as {mymod.chapter.intro}. Callers use
     * matches(), so any text around the braces disqualifies the string.
     */
    private static final Pattern LANG_REF = Pattern.compile("\\{[A-Za-z0-9_.:/-]+}");
    /** FTB Quests' `&` color codes. */
    private static final String CODES = "0123456789abcdefklmnor";

    /** An FTB Quests description-line token that is not plain text: images, styling, page breaks. */
    private static final Pattern MARKUP = Pattern.compile("\\{[^{}]*}");
    /** An `{image:path …}` token anywhere in a description line, path plus optional params. */
    private static final Pattern IMAGE = Pattern.compile("\\{image:([^{}]*)}");
    /** The token that splits a description into pages. */
    private static final String PAGE_BREAK = "{@pagebreak}";
    /**
     * One divider instance is reused for every page break. isPage recognizes a break by its PAGE
     * style.
     */
    private static final DividerContent PAGE = new DividerContent(DividerContent.Style.PAGE, Optional.empty());

    /** Placeholders FTB Quests substitutes in command rewards; any other {@code {...}} is kept as is. */
    private static final Set<String> PLACEHOLDERS = Set.of("{p}", "{team}", "{x}", "{y}", "{z}");
    /** An FTB Quests {@code change_progress} command on an object id. */
    private static final Pattern PROGRESS = Pattern.compile(
            "/?ftbquests change_progress (\\S+) (complete|reset) #?([0-9A-Fa-f]{1,16})");
    /**
     * Reward types that expand through a reward table in table(). Any other type not handled by
     * reward() is dropped there.
     */
    private static final Set<String> TABLE_REWARDS = Set.of("choice", "all_table", "random", "loot");
    /**
     * Key that read writes into a raw reward-table tag once that table has become a shared table.
     * table() checks it so it can reference the shared copy by this stored id instead of expanding
     * the entries inline.
     */
    private static final String SHARED = "embersquesting_table";
    /**
     * Device names reserved on Windows file systems. unique() never hands one out and appends a
     * number instead, so an id used as a file or folder name stays usable.
     */
    private static final Set<String> RESERVED = Set.of(
            "con", "prn", "aux", "nul",
            "com1", "com2", "com3", "com4", "com5", "com6", "com7", "com8", "com9",
            "lpt1", "lpt2", "lpt3", "lpt4", "lpt5", "lpt6", "lpt7", "lpt8", "lpt9");

    /** A pixel at this fraction of a cell's width or height is the middle of that cell. */
    private static final float NODE_CENTER = 0.5F;
    /** Scale from FTB Quests image sizes to decoration sizes. */
    private static final float BUTTON = 0.85714287F;

    private FtbqImport() {}

    /**
     * Imports with a permission cap of 4 and no ids already taken. Command reward levels are
     * already clamped to at most 4, so this cap never lowers one.
     */
    public static Result read(Path quests) throws IOException {
        return read(quests, 4, Set.of(), Set.of());
    }

    /**
     * A missing data.snbt, language file or chapter_groups.snbt reads as an empty tag. One that
     * exists but does not parse throws IOException, while an unparsable chapter or table file is
     * skipped with a report line. cap bounds command reward permission levels. takenTables and
     * takenGroups are ids already in use, so a new id that clashes with one of them gets a numeric
     * suffix instead.
     */
    public static Result read(Path quests, int cap, Set<String> takenTables, Set<String> takenGroups) throws IOException {
        CompoundTag data = optional(quests.resolve("data.snbt"));
        CompoundTag lang = optional(quests.resolve("lang/en_us.snbt"));
        // Missing-item placeholders are turned back into their saved ids before any field is read.
        // This happens here for data.snbt, which holds the emergency items, and below for every
        // chapter and table tag.
        restore(data);
        List<String> report = new ArrayList<>();

        // Group hex ids in file order, including null for a group whose id does not parse. A
        // chapter's position in this list decides its sort key below.
        List<String> groups = new ArrayList<>();
        Map<String, String> groupIds = new HashMap<>();
        Map<String, Book.Group> bookGroups = new LinkedHashMap<>();
        // Starts with the caller's taken ids and grows through unique(), so a new group id never
        // equals an existing one or another imported group's id.
        Set<String> groupTaken = new HashSet<>(takenGroups);

        for (CompoundTag group : optional(quests.resolve("chapter_groups.snbt")).getListOrEmpty("chapter_groups").compoundStream().toList()) {
            String hex = hex(group.get("id"));
            groups.add(hex);
            if (hex == null) continue;
            String title = text(lang.getString("chapter_group." + hex + ".title").orElse(group.getStringOr("title", "")));
            // The id is the title's slug, or g plus the lowercased hex when the title has no
            // letters or digits. A group titled &6Early Game becomes early_game, and a second
            // group with the same title becomes early_game_2.
            String id = unique(groupTaken, slug(title), "g" + hex.toLowerCase(Locale.ROOT));
            groupIds.put(hex, id);
            bookGroups.put(id, new Book.Group(title, icon(group, message -> report.add("chapter group " + id + " (" + hex + "): " + message)), Optional.empty()));
        }

        List<Source> sources = new ArrayList<>();
        // Chapter files are visited in path order. Each parsed tag has its missing items restored
        // and is recorded with a group sort key and its order_index.
        for (Path file : snbtFiles(quests.resolve("chapters"))) {
            CompoundTag tag = loadOrSkip(file, report);
            if (tag == null) continue;
            restore(tag);
            String group = hex(tag.get("group"));
            // Sort key: 0 for an ungrouped chapter, the group's position plus 1 for a known group,
            // and one past the last group for a group id not in chapter_groups.snbt. With groups
            // [A, B], a chapter in B gets 2 and one in an unknown group gets 3, so it follows
            // every known group.
            int at = group == null ? 0 : groups.contains(group) ? groups.indexOf(group) + 1 : groups.size() + 1;
            // A chapter whose id does not parse gets a synthetic hex built from its position in
            // sources, so keys stay distinct.
            sources.add(new Source(orSynthetic(hex(tag.get("id")), sources.size()), "chapters/" + file.getFileName(), tag, at, tag.getIntOr("order_index", 0)));
        }
        // Final order is group key, then order_index, then file name as a stable tie-breaker.
        // chapters.size() below turns this order into each chapter's order value.
        sources.sort(Comparator.comparingInt(Source::group).thenComparingInt(Source::index).thenComparing(Source::file));

        List<Chapter> chapters = new ArrayList<>();
        List<Draft> drafts = new ArrayList<>();
        // ids maps a quest hex to its new quest id. positions holds the relative x and y per quest
        // id. chapterQuests maps a chapter hex to its quest ids, for dependency expansion.
        // taskOwners maps a task hex to its quest id. linked maps a quest-link hex to the hex of
        // its target quest. chapterHexes maps a chapter hex to its new chapter id.
        Map<String, String> ids = new HashMap<>();
        Map<String, double[]> positions = new HashMap<>();
        Map<String, List<String>> chapterQuests = new HashMap<>();
        Map<String, String> taskOwners = new HashMap<>();
        Map<String, String> linked = new HashMap<>();
        Set<String> chapterIds = new HashSet<>();
        Set<String> depsVisibleChapters = new HashSet<>();
        Map<String, String> chapterHexes = new HashMap<>();
        List<Picture> pictures = new ArrayList<>();
        for (Source source : sources) {
            CompoundTag tag = source.tag;
            // The file name without the chapters/ prefix and the .snbt suffix:
            // chapters/the_nether.snbt gives the_nether. The chapter id is its slug, and a blank
            // title falls back to it.
            String stem = source.file.substring("chapters/".length(), source.file.length() - ".snbt".length());
            String chapterId = unique(chapterIds, slug(stem), "c" + source.hex.toLowerCase(Locale.ROOT));
            Consumer<String> note = message -> report.add(chapterId + " (" + source.hex + "): " + message);
            chapterHexes.put(source.hex, chapterId);
            note.accept("imported from " + source.file);
            // The lang entry wins over the inline title. A title that parses as a JSON text
            // component is flattened to plain text and reported; any other goes through text() for
            // & codes and lang keys.
            String rawTitle = lang.getString("chapter." + source.hex + ".title").orElse(tag.getStringOr("title", ""));
            String jsonTitle = json(rawTitle);
            if (jsonTitle != null) note.accept("JSON text flattened");
            String title = jsonTitle != null ? jsonTitle : text(rawTitle);
            String groupHex = hex(tag.get("group"));
            // A group hex missing from chapter_groups.snbt still gets a unique g-prefixed id here.
            // It gets no entry in bookGroups.
            String group = groupHex == null ? "" : groupIds.computeIfAbsent(groupHex,
                    missing -> unique(groupTaken, "", "g" + missing.toLowerCase(Locale.ROOT)));
            // The progression default is the chapter's progression_mode, else the one in
            // data.snbt, else empty. always_invisible maps to ALWAYS_HIDDEN and everything else to
            // AUTO. Decorations start empty and the icon may be empty; both are filled in once all
            // quests exist.
            chapters.add(new Chapter(chapterId, title.isBlank() ? stem : title, icon(tag, note),
                    chapters.size(), Scope.TEAM, List.of(), "", "main", group,
                    new Defaults(Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
                            Optional.empty(), progression(tag).or(() -> progression(data))), "", List.of(),
                    Marker.BANNER,
                    tag.getBooleanOr("always_invisible", false)
                            ? ChapterVisibility.ALWAYS_HIDDEN : ChapterVisibility.AUTO));

            // Remembered so that, once quests are built, the chapter's defaults can switch to
            // hiding until dependencies are visible, if every one of its quests ended up that way.
            if (tag.getBooleanOr("hide_quest_until_deps_visible", false)) depsVisibleChapters.add(chapterId);
            // Quest links are not imported as nodes. Only each link's id and target are kept, so
            // an image click aimed at a link can still open the linked quest.
            int links = (int) tag.getListOrEmpty("quest_links").compoundStream().count();
            if (links > 0) note.accept(links + " quest links dropped");
            for (CompoundTag link : tag.getListOrEmpty("quest_links").compoundStream().toList()) {
                String linkHex = hex(link.get("id"));
                String target = hex(link.get("linked_quest"));
                if (linkHex != null && target != null) linked.put(linkHex, target);
            }
            List<String> dropped = new ArrayList<>();
            // A subtitle counts as present when either the lang list or the inline list holds a
            // string. It is only reported, never imported.
            if (!strings(lang.getListOrEmpty("chapter." + source.hex + ".chapter_subtitle")).isEmpty()
                    || !strings(tag.getListOrEmpty("subtitle")).isEmpty()) dropped.add("chapter_subtitle");
            present(tag, dropped, "autofocus_id", "tags");
            if (!dropped.isEmpty()) note.accept("dropped fields: " + String.join(", ", dropped));
            // Quest slugs are unique within a chapter, and the set starts with chapter, so a quest
            // titled Chapter becomes chapter_2. Quest ids look like chapterId/slug.
            Set<String> questIds = new HashSet<>(Set.of("chapter"));
            int sized = 0;
            int preset = 0;
            for (CompoundTag quest : tag.getListOrEmpty("quests").compoundStream().toList()) {
                // A quest whose id does not parse gets a synthetic hex numbered from drafts.size()
                // + 1000. drafts grows with each quest, so each such quest gets its own key.
                String hex = orSynthetic(hex(quest.get("id")), drafts.size() + 1000);
                // The title is computed here only to make the id slug, and its notes are
                // discarded. quest() computes it again and reports its fallbacks.
                String name = title(quest, hex, lang, ignored -> {});
                String slug = name.isEmpty() ? "" : slug(name);
                String id = chapterId + "/" + unique(questIds, slug, "q" + hex.toLowerCase(Locale.ROOT));
                ids.put(hex, id);
                // Each task id is mapped to its quest, so a dependency or click that names a task
                // resolves to the quest that holds it.
                for (CompoundTag task : quest.getListOrEmpty("tasks").compoundStream().toList()) {
                    String taskHex = hex(task.get("id"));
                    if (taskHex != null) taskOwners.put(taskHex, id);
                }
                drafts.add(new Draft(id, hex, chapterId, quest, tag, new ArrayList<>()));
                // Counts quests whose explicit size lies outside 0.5 to 3, which layout() will
                // clamp. A size of 0 means unset and is not counted.
                double size = quest.getDoubleOr("size", 0.0);
                if (size != 0.0 && (size < 0.5 || size > 3.0)) sized++;
                if (!quest.getStringOr("preset", "").isEmpty()) preset++;
            }
            if (sized > 0) note.accept("quest sizes clamped to 0.5 to 3 (" + sized + " quests)");
            if (preset > 0) note.accept("quest presets dropped (" + preset + " quests)");
            // The drafts of this chapter alone. place() shifts them so their smallest floored x
            // and y become 0. The returned origin is stored with each image so the images move
            // with the quests.
            List<Draft> local = drafts.stream().filter(draft -> draft.chapter.equals(chapterId)).toList();
            Origin origin = place(local, positions);
            for (CompoundTag image : tag.getListOrEmpty("images").compoundStream().toList()) pictures.add(new Picture(chapterId, image, origin));
            chapterQuests.put(source.hex, local.stream().map(Draft::id).toList());
        }

        Map<String, CompoundTag> tables = new HashMap<>();
        Map<String, RewardTable> converted = new LinkedHashMap<>();
        Set<String> tableTaken = new HashSet<>(takenTables);
        // Reward tables are converted before any quest is built. The order matters: convert()
        // success leads to the SHARED mark, and table() reads that mark when a quest's reward
        // refers to the table.
        for (Path file : snbtFiles(quests.resolve("reward_tables"))) {
            CompoundTag table = loadOrSkip(file, report);
            if (table == null) continue;
            restore(table);
            String hex = hex(table.get("id"));
            if (hex == null) continue;
            tables.put(hex, table);
            // The title is blanked for the default table names. The id comes from the title, else
            // the file stem unless it is empty or just the hex, else t plus the lowercased hex. A
            // file named 00000000000000AB.snbt with no title gets the id t00000000000000ab.
            String title = tableTitle(lang.getString("reward_table." + hex + ".title")
                    .orElse(table.getStringOr("title", "")));
            String stem = file.getFileName().toString();
            stem = slug(stem.substring(0, stem.length() - ".snbt".length()));
            String id = unique(tableTaken, slug(title),
                    !stem.isEmpty() && !stem.equalsIgnoreCase(hex) ? stem : "t" + hex.toLowerCase(Locale.ROOT));
            RewardTable shared = convert(id, title, table, ids, cap,
                    message -> report.add("reward table " + id + " (" + hex + "): " + message));
            // A table with no single-reward entries is left unmarked, so quest rewards pointing at
            // it are expanded inline instead.
            if (shared == null) continue;
            table.putString(SHARED, id);
            converted.put(id, shared);
        }

        Map<String, Consumer<String>> notes = new HashMap<>();
        // One note per quest, prefixed with its new id and old hex. Dependency resolution,
        // exclusivity and quest conversion all report through it.
        for (Draft draft : drafts) notes.put(draft.id, (Consumer<String>) message -> report.add(draft.id + " (" + draft.hex + "): " + message));

        // Maps each dependency target to the quests that depend on it, in the order they are
        // found. The exclusivity pass below reads it.
        Map<String, List<String>> dependents = new LinkedHashMap<>();
        for (Draft draft : drafts) {
            Consumer<String> note = notes.get(draft.id);
            Tag raw = draft.tag.get("dependencies");
            // A numeric dependency array is reported as dropped. Only string ids are resolved
            // below.
            if (raw instanceof IntArrayTag) note.accept("legacy numeric dependencies dropped");
            for (StringTag dep : strings(draft.tag.getListOrEmpty("dependencies"))) {
                String hex = hex(dep);
                List<String> targets;
                // Each dependency id is tried as a quest first. Next it is tried as a chapter,
                // which expands to all of that chapter's quests but is dropped if it is the
                // dependent's own chapter. Then it is tried as a task, which is replaced by the
                // quest that owns it. Anything else is reported and dropped.
                if (ids.containsKey(hex)) targets = List.of(ids.get(hex));
                else if (chapterQuests.containsKey(hex)) {
                    targets = chapterQuests.get(hex);
                    if (targets.contains(draft.id)) {
                        note.accept("dependency on its own chapter " + dep.value() + " dropped");
                        continue;
                    }
                    note.accept("dependency on chapter " + dep.value() + " expanded to its " + targets.size() + " quests");
                } else if (taskOwners.containsKey(hex)) {
                    targets = List.of(taskOwners.get(hex));
                    note.accept("dependency on task " + dep.value() + " replaced by its quest " + targets.get(0));
                } else {
                    note.accept("unknown dependency " + dep.value() + " dropped");
                    continue;
                }
                // Self-references and repeats are skipped, so a chapter dependency that includes
                // an already listed quest adds each target only once.
                for (String target : targets) if (!target.equals(draft.id) && !draft.deps.contains(target)) {
                    draft.deps.add(target);
                    dependents.computeIfAbsent(target, k -> new ArrayList<>()).add(draft.id);
                }
            }
        }
        Map<String, Set<String>> exclusive = new HashMap<>();
        for (Draft draft : drafts) {
            // A limit of 1 makes every pair of this quest's dependents mutually exclusive. With
            // dependents A, B and C, A excludes B and C, B excludes A and C, and C excludes A and
            // B. Limits above 1 are reported and dropped; 0 means no limit.
            int max = draft.tag.getIntOr("max_completable_dependents", 0);
            if (max == 1) {
                List<String> group = dependents.getOrDefault(draft.id, List.of());
                for (String a : group) for (String b : group) if (!a.equals(b))
                    exclusive.computeIfAbsent(a, k -> new LinkedHashSet<>()).add(b);
            } else if (max > 1) notes.get(draft.id).accept("max_completable_dependents " + max + " dropped, only 1 is supported");
        }
        Set<String> concealed = new HashSet<>();
        Set<String> veiled = new HashSet<>();
        for (Draft draft : drafts) {
            // concealed starts with the quests that have dependencies and hide until those are
            // visible or complete. veiled holds the quests marked invisible.
            if (!draft.deps.isEmpty() && hidden(draft.tag, draft.chapterTag)) concealed.add(draft.id);
            if (draft.tag.getBooleanOr("invisible", false)) veiled.add(draft.id);
        }
        // Repeats until a pass adds nothing: a quest whose dependencies are all concealed or
        // veiled becomes concealed too. With A invisible, B depending only on A, and C depending
        // only on B, B is added and then C, in the same pass or the next depending on draft order.
        for (boolean grew = true; grew; ) {
            grew = false;
            for (Draft draft : drafts) if (!draft.deps.isEmpty() && !concealed.contains(draft.id)
                    && draft.deps.stream().allMatch(dep -> concealed.contains(dep) || veiled.contains(dep))) {
                concealed.add(draft.id);
                grew = true;
            }
        }
        List<Quest> out = new ArrayList<>();
        // Each quest is built only now, when ids, positions, exclusivity and concealment are
        // complete across every chapter.
        for (Draft draft : drafts) out.add(quest(draft, data, lang, tables, ids, chapterHexes, positions.get(draft.id), List.copyOf(exclusive.getOrDefault(draft.id, Set.of())),
                concealed.contains(draft.id), cap, notes.get(draft.id)));

        // Image click targets. Task ids open their quest, link ids open their linked quest when
        // that quest was imported, and quest ids map to themselves. They are applied in that
        // order, so a quest id always wins.
        Map<String, String> opens = new HashMap<>(taskOwners);
        linked.forEach((link, quest) -> { if (ids.containsKey(quest)) opens.put(link, ids.get(quest)); });
        opens.putAll(ids);
        // Chapters are rebuilt with their decorations and a fallback icon: when a chapter's own
        // icon is empty, it takes the first of its quests' icons. The hide-until-deps-visible
        // default applies only when the chapter asks for it and every one of its quests reveals
        // that way. A chapter with no quests satisfies allMatch.
        List<Chapter> iconed = chapters.stream().map(chapter -> new Chapter(chapter.id(), chapter.title(),
                !chapter.icon().isEmpty() ? chapter.icon() : out.stream().filter(quest -> quest.chapter().equals(chapter.id()))
                    .findFirst().map(Quest::icon).orElse(""),
                chapter.order(), chapter.scope(),
                pictures.stream().filter(picture -> picture.chapter.equals(chapter.id())).filter(picture -> shown(picture, report))
                        .sorted(Comparator.comparingInt(picture -> picture.tag.getIntOr("order", 0)))
                        .map(picture -> decoration(picture, opens, chapterHexes, report)).toList(),
                chapter.style(), chapter.book(), chapter.group(),
                depsVisibleChapters.contains(chapter.id())
                        && out.stream().filter(quest -> quest.chapter().equals(chapter.id())).allMatch(quest -> quest.reveal().untilDepsVisible())
                        ? untilDepsVisible(chapter.defaults()) : chapter.defaults(),
                chapter.world(), chapter.blocks(), chapter.marker(), chapter.visibility())).toList();
        // Only shared tables that some quest reward references are returned. A table whose every
        // use was expanded inline or dropped is not written.
        Set<String> used = out.stream().flatMap(quest -> quest.rewards().stream())
                .filter(reward -> reward.base() instanceof TableReward)
                .map(reward -> ((TableReward) reward.base()).table()).collect(Collectors.toSet());
        // Groups that no imported chapter refers to are removed.
        Set<String> grouped = chapters.stream().map(Chapter::group).collect(Collectors.toSet());
        bookGroups.keySet().retainAll(grouped);
        Book.Emergency emergency = emergency(data, report);
        if (!data.getStringOr("lock_message", "").isEmpty()) report.add("data.snbt: dropped fields: lock_message");
        return new Result(iconed, List.copyOf(out), List.copyOf(report),
                converted.values().stream().filter(table -> used.contains(table.id())).toList(),
                Collections.unmodifiableMap(bookGroups), emergency);
    }

    /** @param failed chapters that could not be encoded or written */
    public record Written(int chapters, int quests, int skipped, int failed, List<String> lines) {}

    /** Skips a chapter another book owns, and an existing one unless replacing. Each chapter is encoded before it is written, so a model the codecs cannot encode is reported instead of leaving a partial folder. */
    public static Written write(Path configRoot, Result result, boolean replace, Map<String, Chapter> loaded)
            throws IOException {
        // Outcome lines for the caller. The counters track chapters and quests written and
        // chapters that failed to encode or write.
        List<String> lines = new ArrayList<>();
        int chapters = 0;
        int written = 0;
        int failed = 0;
        // Quests are grouped by chapter id and keep their import order. A chapter with no quests
        // still has its chapter file written.
        Map<String, List<Quest>> byChapter = result.quests.stream()
                .collect(Collectors.groupingBy(Quest::chapter, LinkedHashMap::new, Collectors.toList()));
        for (Chapter chapter : result.chapters) {
            List<Quest> quests = byChapter.getOrDefault(chapter.id(), List.of());
            Path folder = QuestFiles.chapterFile(configRoot, "main", chapter.id()).getParent();
            boolean exists = Files.exists(folder);
            Chapter current = loaded.get(chapter.id());
            // The owner is the book QuestFiles.bookOf reports for an existing folder, else the
            // book of an already loaded chapter with the same id, else main. A chapter owned by
            // another book is skipped even with replace.
            String owner = exists
                    ? QuestFiles.bookOf(configRoot, folder)
                    : current != null ? current.book() : "main";
            if (!owner.equals("main")) {
                lines.add(chapter.id() + ": skipped, book " + owner + " already has a chapter with this id");
                continue;
            }
            if (exists && !replace) {
                lines.add(chapter.id() + ": skipped, the chapter folder already exists (use replace to overwrite)");
                continue;
            }
            // Encoding every model first means a codec failure is reported while the old folder is
            // still intact, since nothing has been deleted yet.
            try {
                Chapter.CODEC.encodeStart(JsonOps.INSTANCE, chapter).getOrThrow();
                quests.forEach(quest -> Quest.CODEC.encodeStart(JsonOps.INSTANCE, quest).getOrThrow());
            } catch (RuntimeException e) {
                lines.add(chapter.id() + ": not written, " + e.getMessage() + (exists ? ", the existing chapter folder is kept" : ""));
                failed++;
                continue;
            }
            // The existing folder's file count is taken for the report before the folder is
            // deleted.
            if (exists) {
                long files;
                try (Stream<Path> walk = Files.walk(folder)) {
                    files = walk.filter(Files::isRegularFile).count();
                }
                QuestFiles.deleteChapter(configRoot, chapter.id());
                lines.add(chapter.id() + ": replaced existing chapter folder (" + files + " files)");
            }
            // If writing the chapter or any of its quests fails, the whole chapter is deleted
            // rather than left with only some quests.
            try {
                QuestFiles.writeChapter(configRoot, chapter);
                for (Quest quest : quests) QuestFiles.writeQuest(configRoot, "main", quest);
            } catch (IOException | RuntimeException e) {
                QuestFiles.deleteChapter(configRoot, chapter.id());
                lines.add(chapter.id() + ": write failed, folder removed: " + e);
                failed++;
                continue;
            }
            lines.add(chapter.id() + ": wrote " + quests.size() + " quests");
            chapters++;
            written += quests.size();
        }
        // An existing table file is overwritten only with replace; otherwise it is skipped with a
        // line.
        for (RewardTable table : result.tables) {
            Path file = QuestFiles.tableFile(configRoot, table.id());
            boolean exists = Files.exists(file);
            if (exists && !replace) {
                lines.add("reward_tables/" + table.id() + ": skipped, the file already exists (use replace to overwrite)");
                continue;
            }
            QuestFiles.writeTable(configRoot, table);
            lines.add("reward_tables/" + table.id() + (exists ? ": replaced" : ": wrote"));
        }
        // The book file is touched only when there are groups or emergency items to write.
        if (!result.groups.isEmpty() || !result.emergency.items().isEmpty()) book(configRoot, result, replace, lines);
        // skipped is derived: all chapters minus those written and those failed, which leaves the
        // owner and existing-folder skips.
        return new Written(chapters, written, result.chapters().size() - chapters - failed, failed, List.copyOf(lines));
    }

    /**
     * Merges into the existing book file rather than replacing it. A file that does not parse as a
     * JSON object ends this method with a report line before anything is written.
     */
    private static void book(Path configRoot, Result result, boolean replace, List<String> lines) throws IOException {
        Path file = QuestFiles.bookFile(configRoot, "main");
        JsonObject book = new JsonObject();
        if (Files.isRegularFile(file)) try {
            book = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            lines.add("book.json: chapter groups and emergency items not written, the file is not a JSON object");
            return;
        }
        if (!result.groups.isEmpty()) {
            // Existing group entries are kept. With replace, imported ids overwrite them; without
            // it, only new ids are added. With three imported groups, one already present and no
            // replace, the report says wrote 2 and names the skipped group.
            JsonObject entries = book.get("groups") instanceof JsonObject existing ? existing : new JsonObject();
            List<String> present = result.groups.keySet().stream().filter(entries::has).toList();
            result.groups.forEach((id, group) -> {
                if (replace || !entries.has(id)) entries.add(id, Book.Group.CODEC.encodeStart(JsonOps.INSTANCE, group).getOrThrow());
            });
            book.add("groups", entries);
            lines.add("book.json: wrote " + (replace ? result.groups.size() : result.groups.size() - present.size()) + " chapter groups");
            if (!present.isEmpty()) lines.add("book.json: " + (replace ? "replaced" : "skipped existing") + " chapter groups " + String.join(", ", present));
        }
        if (!result.emergency.items().isEmpty()) {
            // Emergency items are set as a whole. They are skipped when the book already has an
            // emergency entry and replace is off.
            if (!replace && book.has("emergency"))
                lines.add("book.json: emergency items skipped, the book already has them (use replace to overwrite)");
            else {
                book.add("emergency", Book.Emergency.CODEC.encodeStart(JsonOps.INSTANCE, result.emergency).getOrThrow());
                lines.add("book.json: wrote " + result.emergency.items().size() + " emergency items");
            }
        }
        QuestFiles.writeBook(configRoot, book);
    }

    /**
     * A parsed chapter file: its hex id (real or synthetic), its relative path, its tag, its group
     * sort key and its order_index.
     */
    private record Source(String hex, String file, CompoundTag tag, int group, int index) {}
    /** Top-left of a source chapter's old coordinate space; quests of one chapter keep their relative spacing. */
    private record Origin(double x, double y) {}
    /** An image decoration of a chapter, converted once quest ids are known. */
    private record Picture(String chapter, CompoundTag tag, Origin origin) {}
    /** One FTB Quests quest before conversion; {@code deps} collects its resolved dependency ids. */
    private record Draft(String id, String hex, String chapter, CompoundTag tag, CompoundTag chapterTag, List<String> deps) {}

    /**
     * Builds one Quest from its draft. Most settings fall back from the quest tag to its chapter
     * tag, and some to data.snbt. Description lines come from the lang file or the inline list,
     * with the subtitle first. Title, dependencies, tasks, rewards, icon and visibility are each
     * converted, and every loss goes to note.
     */
    private static Quest quest(Draft draft, CompoundTag data, CompoundTag lang, Map<String, CompoundTag> tables,
            Map<String, String> ids, Map<String, String> chapters, double[] pos, List<String> exclusive, boolean concealed,
            int cap, Consumer<String> note) {
        CompoundTag tag = draft.tag;
        CompoundTag chapter = draft.chapterTag;
        note.accept("imported");
        String title = title(tag, draft.hex, lang, note);
        // Used only for the report; the title itself comes from title() above.
        boolean jsonText = json(rawTitle(tag, draft.hex, lang)) != null;
        List<Either<String, Content>> description = new ArrayList<>();
        // The subtitle, if any, becomes the first description line.
        String subtitle = lang.getString("quest." + draft.hex + ".quest_subtitle").orElse(tag.getStringOr("subtitle", ""));
        // The lang list wins over the inline description.
        ListTag lines = lang.getList("quest." + draft.hex + ".quest_desc").orElse(tag.getListOrEmpty("description"));
        boolean markup = false;
        /** A color, hover or click with no exact markup equivalent was approximated or dropped. */
        boolean[] lossy = {false};
        // A whole-line JSON component becomes markup; otherwise each page of the line becomes its text around `{image:…}` tokens
        // plus one entry per image, in their original order.
        for (String line : Stream.concat(subtitle.isEmpty() ? Stream.empty() : Stream.of(subtitle),
                strings(lines).stream().map(StringTag::value)).toList()) {
            // A line that is only a page break becomes a divider straight away.
            if (line.trim().equals(PAGE_BREAK)) { description.add(Either.right(PAGE)); continue; }
            // A whole-line JSON component becomes one markup entry. rich returns null for anything
            // else, and such a line falls through to plain-text handling.
            String marked = rich(line, ids, chapters, lossy);
            if (marked != null) { description.add(Either.left(marked)); continue; }
            for (String part : pages(line)) {
                if (part.equals(PAGE_BREAK)) { description.add(Either.right(PAGE)); continue; }
                List<Content> images = new ArrayList<>();
                StringBuilder rest = new StringBuilder();
                // Each readable image token is cut from the text and collected. An unreadable one
                // stays in the text, quoted so a $ or backslash in it survives appendReplacement;
                // it is then removed with the other tokens below.
                Matcher found = IMAGE.matcher(part);
                while (found.find()) {
                    Content image = image(found.group(1));
                    if (image != null) images.add(image);
                    found.appendReplacement(rest, image != null ? "" : Matcher.quoteReplacement(found.group()));
                }
                found.appendTail(rest);
                // Any other token is FTB Quests text styling with no markup equivalent; delete to a fixed point so one cannot assemble itself from two seams,
                // and keep the text around it.
                String unimaged = rest.toString(), stripped = unimaged;
                // before starts equal to the text when the whole text is one lang reference, so
                // such a line skips stripping and keeps its braces. Otherwise before starts null
                // and removal repeats until nothing changes. For a{{b}}c the passes give a{}c,
                // then ac, then ac again, which ends the loop.
                for (String before = LANG_REF.matcher(unimaged).matches() ? unimaged : null; !stripped.equals(before);) {
                    before = stripped;
                    stripped = MARKUP.matcher(before).replaceAll("");
                }
                // markup only records that some token vanished, for the report.
                if (!stripped.equals(unimaged)) markup = true;
                // Text is kept when it is non-blank, or when the part was blank to begin with and
                // had no images. So a deliberate empty line survives, but a line emptied by token
                // removal does not. A lang reference becomes a lang tag; other text has its markup
                // characters escaped after color conversion.
                if (!stripped.isBlank() || (images.isEmpty() && stripped.equals(part)))
                    description.add(Either.left(LANG_REF.matcher(stripped).matches() ? text(stripped) : literal(text(stripped))));
                images.forEach(content -> description.add(Either.right(content)));
            }
        }
        if (markup) note.accept("description markup removed (images, page breaks, other {...})");
        // Reads the markup lines back through the parser and reports each distinct command click
        // once, with its permission level.
        description.stream().flatMap(entry -> entry.left().stream()).flatMap(entry -> Markup.parse(entry, false).stream())
                .map(Span::click).filter(click -> click != null && click.command()).distinct()
                .forEach(click -> note.accept("description link runs " + click.value() + " at permission level " + click.permission()));
        if (jsonText || lossy[0]) note.accept("JSON text flattened");

        dropped(tag, chapter, data, note);
        Dependencies deps = deps(tag, draft.deps, exclusive, note);
        boolean invisible = tag.getBooleanOr("invisible", false);
        // invisible_until_tasks below 0 counts as 0. The quest is marked fully invisible only when
        // no such task threshold is set.
        int untilTasks = Math.max(0, tag.getIntOr("invisible_until_tasks", 0));
        // Hiding until dependencies complete needs at least one resolved dependency. With none,
        // the flag has no effect.
        boolean untilDepsComplete = !draft.deps.isEmpty()
                && flag(tag, "hide_until_deps_complete", chapter, "hide_quest_until_deps_complete");
        // inherited marks a quest hidden only through the propagation in read, not by its own or
        // its chapter's flags. Such a quest is revealed the way one hiding until its dependencies
        // are visible is, and the report warns when it has several dependencies.
        boolean inherited = concealed && !hidden(tag, chapter);
        if (inherited) note.accept("invisible until its dependencies are visible, they are hidden in FTB Quests"
                + (deps.all().size() > 1 ? " (FTB Quests shows it once any one of them is)" : ""));
        // Hidden wins over unknown, which wins over full.
        Visibility visibility = untilDepsComplete ? Visibility.HIDDEN
                : flag(tag, "hide_details_until_startable", chapter, "hide_quest_details_until_startable")
                ? Visibility.UNKNOWN : Visibility.FULL;
        // A repeatable quest's cooldown is clamped to 0 through Integer.MAX_VALUE. Without
        // can_repeat on the quest, the chapter's default_repeatable_quest decides.
        Optional<Repeat> repeat = flag(tag, "can_repeat", chapter, "default_repeatable_quest")
                ? Optional.of(new Repeat(clamp(tag.getLongOr("repeat_cooldown", 0L), 0))) : Optional.empty();
        // consume_items falls back from the quest to the chapter to default_consume_items in
        // data.snbt. Each item task may still override it.
        boolean consume = tag.contains("consume_items") ? tag.getBooleanOr("consume_items", false)
                : chapter.contains("consume_items") ? chapter.getBooleanOr("consume_items", false)
                : data.getBooleanOr("default_consume_items", false);
        List<Task> tasks = new ArrayList<>();
        // A task with its own title or icon is wrapped so it keeps them; otherwise the converted
        // task is used as it is.
        for (CompoundTag task : tag.getListOrEmpty("tasks").compoundStream().toList()) {
            String shown = task.contains("icon") ? icon(task, note) : "", named = title(task, "task", lang);
            Task mapped = task(task, consume, note);
            tasks.add(named.isEmpty() && shown.isEmpty() ? mapped : new ConditionedTask(mapped, List.of(), named, shown));
        }
        List<Reward> rewards = new ArrayList<>();
        for (CompoundTag reward : tag.getListOrEmpty("rewards").compoundStream().toList()) {
            String claim = reward.getStringOr("auto", "");
            // Rewards in an always-invisible chapter claim themselves unless set to another auto mode.
            Reward.Auto auto = chapter.getBooleanOr("always_invisible", false)
                    && (claim.isEmpty() || claim.equals("default") || claim.equals("disabled"))
                    ? Reward.Auto.CLAIM : auto(claim, data.getStringOr("default_autoclaim_rewards", ""));
            // team_reward on the reward wins; otherwise default_reward_team in data.snbt applies.
            boolean team = reward.contains("team_reward") ? reward.getBooleanOr("team_reward", false)
                    : data.getBooleanOr("default_reward_team", false);
            // A table reward may expand into several rewards, or none. Each one gets the same auto
            // mode, claim-all flag and team flag.
            List<Reward> mapped = reward(reward, tables, ids, false, cap, note);
            // A reward that expands into several keeps no name or icon.
            String named = mapped.size() == 1 ? title(reward, "reward", lang) : "";
            String shown = mapped.size() == 1 && reward.contains("icon") ? icon(reward, note) : "";
            // exclude_from_claim_all is inverted into the flag that allows claim-all.
            mapped.forEach(each -> rewards.add(FlaggedReward.of(each, auto, !reward.getBooleanOr("exclude_from_claim_all", false), team, named, shown)));
        }
        // The icon search tries the quest's own icon, then each task's icon in order until one is
        // found, then the item of the first item task. The icon may still end up empty.
        String icon = icon(tag, note);
        for (CompoundTag task : tag.getListOrEmpty("tasks").compoundStream().toList()) if (icon.isEmpty()) icon = icon(task, note);
        if (icon.isEmpty()) icon = firstItem(tag);
        // disable_toast selects one fixed set of notification modes instead of the default.
        Notify notices = tag.getBooleanOr("disable_toast", false)
                ? new Notify(Notify.Mode.TOAST, Notify.Mode.NONE, Notify.Mode.TOAST) : Notify.DEFAULT;
        // The progression mode is kept only when it differs from the chapter's effective mode: the
        // chapter's own, else the one in data.snbt, else linear. A flexible quest in a chapter
        // that falls back to a flexible data.snbt gives empty. A linear quest where neither level
        // sets a mode also gives empty.
        return new Quest(draft.id, draft.chapter, title, paged(description), icon, pos[0], pos[1],
                deps, List.of(), List.copyOf(tasks), List.copyOf(rewards), visibility,
                tag.getBooleanOr("optional", false), repeat, "", false, true, Optional.empty(),
                notices, true, Map.of(), Map.of(), shape(tag, chapter, data, note), flag(tag, "require_sequential_tasks", chapter, "require_sequential_tasks"),
                new Reveal(
                        flag(tag, "hide_text_until_complete", chapter, "hide_text_until_complete"),
                        untilTasks, tag.getBooleanOr("hide_lock_icon", false),
                        invisible && untilTasks <= 0,
                        untilDepsVisible(tag, chapter) || inherited, List.of(), lines(tag, chapter)),
                layout(tag, chapter),
                progression(tag).filter(mode -> mode != progression(chapter).or(() -> progression(data)).orElse(ProgressionMode.LINEAR)),
                completion(tag, chapter, note));
    }

    /**
     * FTB Quests' optional tasks become a count: the quest completes once {@code all - optional} tasks are done.
     * When every task is optional or the tasks are sequential, the flag is dropped and all tasks are needed.
     */
    private static Completion completion(CompoundTag quest, CompoundTag chapter, Consumer<String> note) {
        // Five tasks with two optional and no sequential requirement give Completion(3), meaning
        // any three of the five. No optional tasks, all tasks optional, or sequential tasks give
        // ALL.
        List<CompoundTag> tasks = quest.getListOrEmpty("tasks").compoundStream().toList();
        long optional = tasks.stream().filter(task -> task.getBooleanOr("optional_task", false)).count();
        if (optional == 0) return Completion.ALL;
        if (optional == tasks.size() || flag(quest, "require_sequential_tasks", chapter, "require_sequential_tasks")) {
            note.accept("dropped fields: optional_task (" + optional + " tasks)");
            return Completion.ALL;
        }
        int needed = tasks.size() - (int) optional;
        note.accept("optional_task (" + optional + " tasks): the quest completes after any " + needed + " of its " + tasks.size() + " tasks");
        return new Completion(needed);
    }

    /**
     * Any other value, including a missing key, gives empty so the caller can fall back to the
     * next level.
     */
    private static Optional<ProgressionMode> progression(CompoundTag tag) {
        return switch (tag.getStringOr("progression_mode", "")) {
            case "linear" -> Optional.of(ProgressionMode.LINEAR);
            case "flexible" -> Optional.of(ProgressionMode.FLEXIBLE);
            default -> Optional.empty();
        };
    }

    private static NodeLayout layout(CompoundTag quest, CompoundTag chapter) {
        // A quest size of 0 or less defers to the chapter's default_quest_size. A result of 0 or 1
        // is the default layout. Anything else is clamped to 0.5 through 3, so 4 becomes 3 and
        // 0.25 becomes 0.5.
        double size = quest.getDoubleOr("size", 0.0) > 0 ? quest.getDoubleOr("size", 0.0)
                : chapter.getDoubleOr("default_quest_size", 0.0);
        return size == 0.0 || size == 1.0 ? NodeLayout.DEFAULT
                : new NodeLayout((float) Mth.clamp(size, 0.5, 3.0), NodeLayout.Shift.ZERO, 1F, NodeLayout.Shift.ZERO);
    }

    private static Reward.Auto auto(String value, String fallback) {
        // An empty or default value defers to the fallback, which quest() takes from
        // default_autoclaim_rewards in data.snbt. enabled claims, no_toast and invisible claim
        // silently, and anything else, disabled included, stays manual.
        return switch (!value.isEmpty() && !value.equals("default") ? value : fallback) {
            case "enabled" -> Reward.Auto.CLAIM;
            case "no_toast", "invisible" -> Reward.Auto.SILENT;
            default -> Reward.Auto.MANUAL;
        };
    }

    /** The quest's shape, else the chapter's, else the book default; one not in {@link Quest#SHAPES} is dropped. */
    private static String shape(CompoundTag quest, CompoundTag chapter, CompoundTag data, Consumer<String> note) {
        // default at any level means look one level up. An empty result leaves the shape unset.
        String shape = quest.getStringOr("shape", "");
        if (shape.isEmpty() || shape.equals("default")) shape = chapter.getStringOr("default_quest_shape", "");
        if (shape.isEmpty() || shape.equals("default")) shape = data.getStringOr("default_quest_shape", "");
        if (shape.isEmpty() || shape.equals("default")) return "";
        if (!Quest.SHAPES.contains(shape)) {
            note.accept("quest shape " + shape + " dropped");
            return "";
        }
        return shape;
    }

    private static void dropped(CompoundTag tag, CompoundTag chapter, CompoundTag data, Consumer<String> note) {
        List<String> dropped = new ArrayList<>();
        List<CompoundTag> rewards = tag.getListOrEmpty("rewards").compoundStream().toList();
        present(tag, dropped, "guide_page", "disable_recipe_mod", "ignore_reward_blocking", "icon_scale", "min_width", "tags");
        long toasts = rewards.stream().filter(reward -> reward.getBooleanOr("disable_toast", false)).count();
        if (toasts > 0) dropped.add("disable_toast (" + toasts + " rewards)");
        if (!dropped.isEmpty()) note.accept("dropped fields: " + String.join(", ", dropped));
    }

    /** Adds each key whose value is set: a non-zero number ({@code icon_scale} other than 1), a non-empty list or string, or any other tag. */
    private static void present(CompoundTag tag, List<String> dropped, String... keys) {
        for (String key : keys) {
            Tag value = tag.get(key);
            // icon_scale is compared against 1 and every other number against 0. So icon_scale 1.0
            // is not reported, icon_scale 2.0 is, and a min_width of 0 is not. Lists and strings
            // must be non-empty, and any other tag type counts as set.
            boolean set = value instanceof NumericTag number
                    ? number.doubleValue() != (key.equals("icon_scale") ? 1 : 0)
                    : value instanceof CollectionTag list ? !list.isEmpty()
                    : value instanceof StringTag string ? !string.value().isEmpty() : value != null;
            if (set) dropped.add(key);
        }
    }

    /** The translated name, else the inline one. */
    private static String title(CompoundTag tag, String type, CompoundTag lang) {
        // The lang key is type.hex.title, so a task with id 1A reads task.000000000000001A.title
        // before its inline title. A JSON component is flattened to its text; other strings go
        // through text().
        String raw = lang.getString(type + "." + hex(tag.get("id"))
                + ".title").orElse(tag.getStringOr("title", ""));
        String flat = json(raw);
        return flat != null ? flat : text(raw);
    }

    /** The quest title as stored: the lang entry, else the inline one. */
    private static String rawTitle(CompoundTag tag, String hex, CompoundTag lang) {
        // Unlike title(), this does no conversion, so callers can test whether the stored form is
        // JSON.
        String key = "quest." + hex + ".title";
        return lang.getString(key).orElse(tag.getStringOr("title", ""));
    }

    /** The plain text of a line that is a JSON text component, or null when it is not one. */
    private static @Nullable String json(String line) {
        // A line counts as JSON only when its trimmed form is bracketed by {} or []. Parse
        // failures, components flatten() rejects, and a stack overflow from deep nesting all give
        // null.
        String trimmed = line.trim();
        if (!(trimmed.startsWith("{") && trimmed.endsWith("}")) && !(trimmed.startsWith("[") && trimmed.endsWith("]"))) return null;
        try {
            return flatten(JsonParser.parseString(trimmed));
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException | StackOverflowError ignored) {
            return null;
        }
    }

    /**
     * A whole-line JSON chat component mapped to the inline markup tags EmbersQuesting renders, or null when the line is not one.
     * Color, hover and click that cannot be kept exactly are reported through {@code lossy}.
     */
    private static @Nullable String rich(String line, Map<String, String> ids, Map<String, String> chapters, boolean[] lossy) {
        // Uses the same bracket test as json(). The result is markup text, and lossy is set when
        // color quoting, a hover or a click had to be approximated.
        String trimmed = line.trim();
        if (!(trimmed.startsWith("{") && trimmed.endsWith("}")) && !(trimmed.startsWith("[") && trimmed.endsWith("]"))) return null;
        try {
            return markup(JsonParser.parseString(trimmed), ids, chapters, lossy);
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException | StackOverflowError ignored) {
            return null;
        }
    }

    private static @Nullable String markup(JsonElement json, Map<String, String> ids, Map<String, String> chapters, boolean[] lossy) {
        // Plain strings become escaped literal text. Arrays concatenate their parts, and one part
        // that is not recognised makes the whole line not markup. An empty array falls through to
        // the object check and returns null.
        if (json instanceof JsonPrimitive primitive) return literal(primitive.getAsString());
        StringBuilder out = new StringBuilder();
        if (json instanceof JsonArray array && !array.isEmpty()) {
            for (JsonElement element : array) {
                String part = markup(element, ids, chapters, lossy);
                if (part == null) return null;
                out.append(part);
            }
            return out.toString();
        }
        if (!(json instanceof JsonObject object)) return null;
        // The text comes from text, or translate (preferring its fallback), or keybind. Score,
        // selector and nbt components add no text but mark the line lossy. Any other object makes
        // the whole line not markup.
        if (object.has("text")) out.append(literal(object.get("text").getAsString()));
        else if (object.has("translate")) out.append(literal(object.has("fallback")
                ? object.get("fallback").getAsString() : object.get("translate").getAsString()));
        else if (object.has("keybind")) out.append(literal(object.get("keybind").getAsString()));
        else if (object.has("score") || object.has("selector") || object.has("nbt")) lossy[0] = true;
        else return null;
        // Children in extra are appended inside this component, so its styles wrap them too.
        if (object.get("extra") instanceof JsonArray extra) {
            String rest = markup(extra, ids, chapters, lossy);
            if (rest == null) return null;
            out.append(rest);
        }
        String body = out.toString();
        // Styles wrap in order, so bold is innermost: a component with text Go, bold and italic
        // becomes <i><b>Go</b></i>. Color, hover and click then wrap outward in that order.
        for (String[] style : new String[][]{{"bold", "b"}, {"italic", "i"}, {"underlined", "u"}, {"strikethrough", "s"}})
            if (object.get(style[0]) instanceof JsonPrimitive enabled && enabled.getAsBoolean()) body = "<" + style[1] + ">" + body + "</" + style[1] + ">";
        if (object.get("color") instanceof JsonPrimitive color) body = wrap("color", "value=" + quoted(color.getAsString(), lossy), body);
        // Only show_text hovers whose contents, or the older value key, flatten to text are kept
        // as hover tags. Any other hover marks the line lossy and is dropped.
        if (object.get("hoverEvent") instanceof JsonObject hover) {
            JsonElement shown = hover.has("contents") ? hover.get("contents") : hover.get("value");
            String text = hover.get("action") instanceof JsonPrimitive action && action.getAsString().equals("show_text") && shown != null ? flatten(shown) : null;
            if (text != null) body = wrap("hover", "text=" + quoted(text, lossy), body);
            else lossy[0] = true;
        }
        if (object.get("clickEvent") instanceof JsonObject click) {
            String action = click.get("action") instanceof JsonPrimitive name ? name.getAsString() : "";
            String value = click.get("value") instanceof JsonPrimitive target ? target.getAsString() : "";
            // change_page targets resolve to an imported quest first, then a chapter, and an id
            // matching neither drops the click. URL and command actions keep their value,
            // copy_to_clipboard becomes copy, and run_command gets permission 0. Unknown actions
            // mark the line lossy.
            String hex = action.equals("change_page") ? hex(StringTag.valueOf(value)) : null;
            String[] pair = switch (action) {
                case "change_page" -> ids.containsKey(hex) ? new String[]{"open_quest", ids.get(hex)}
                        : chapters.containsKey(hex) ? new String[]{"open_chapter", chapters.get(hex)} : null;
                case "open_url", "run_command", "suggest_command" -> new String[]{action, value};
                case "copy_to_clipboard" -> new String[]{"copy", value};
                default -> null;
            };
            if (pair != null) body = wrap("click", "action=" + pair[0] + " value=" + quoted(pair[1], lossy)
                    + (pair[0].equals("run_command") ? " permission=0" : ""), body);
            else lossy[0] = true;
        }
        return body;
    }

    /** Escapes the characters the markup parser treats as syntax: backslash, {@code <}, brackets and backtick. */
    private static String literal(String text) {
        // Each matched character gets one backslash in front, so a<b[c] becomes a\<b\[c\].
        return text.replaceAll("[\\\\<\\[\\]`]", "\\\\$0");
    }

    private static String wrap(String tag, String attrs, String body) {
        return "<" + tag + " " + attrs + ">" + body + "</" + tag + ">";
    }

    /** The attribute value quoted with whichever delimiter its content does not use, an embedded one dropped. */
    private static String quoted(String value, boolean[] lossy) {
        // Single quotes are preferred. A value with a single quote but no double quote, such as
        // it's, uses double quotes. Only a value containing both has its single quotes removed and
        // is marked lossy.
        if (!value.contains("'")) return "'" + value + "'";
        if (!value.contains("\"")) return "\"" + value + "\"";
        lossy[0] = true;
        return "'" + value.replace("'", "") + "'";
    }

    /** Concatenated text of a JSON chat component, or {@code null} when it carries something that cannot be kept as plain text. */
    private static @Nullable String flatten(JsonElement json) {
        // Unlike markup(), this keeps no styles and escapes nothing. Score, selector and nbt parts
        // add empty text rather than failing.
        if (json instanceof JsonPrimitive primitive) return primitive.getAsString();
        StringBuilder out = new StringBuilder();
        if (json instanceof JsonArray array && !array.isEmpty()) {
            for (JsonElement element : array) {
                String part = flatten(element);
                if (part == null) return null;
                out.append(part);
            }
            return out.toString();
        }
        if (!(json instanceof JsonObject object)) return null;
        if (object.has("text")) out.append(object.get("text").getAsString());
        else if (object.has("translate")) out.append(object.has("fallback")
                ? object.get("fallback").getAsString() : object.get("translate").getAsString());
        else if (object.has("keybind")) out.append(object.get("keybind").getAsString());
        else if (!object.has("score") && !object.has("selector") && !object.has("nbt")) return null;
        if (object.get("extra") instanceof JsonArray extra) {
            String rest = flatten(extra);
            if (rest == null) return null;
            out.append(rest);
        }
        return out.toString();
    }

    /**
     * Title fallbacks in order: the stored title (flattened or converted), then the first task's
     * title, then a name built from the first item task's item id. A title made only of section
     * codes counts as blank. Returns empty when all of them fail.
     */
    private static String title(CompoundTag tag, String hex, CompoundTag lang, Consumer<String> note) {
        String raw = rawTitle(tag, hex, lang);
        String flat = json(raw);
        String title = flat != null ? flat : text(raw);
        if (!plain(title).isBlank()) return title;
        List<CompoundTag> tasks = tag.getListOrEmpty("tasks").compoundStream().toList();
        String first = tasks.isEmpty() ? "" : title(tasks.getFirst(), "task", lang);
        if (!plain(first).isBlank()) { note.accept("no title, named after its first task"); return first; }
        // Otherwise the quest is named after the first readable item of an item task.
        for (CompoundTag task : tasks) {
            String id = stackId(task.get("item"));
            Identifier item = Identifier.tryParse(id);
            if (type(task).equals("item") && item != null && !id.equals("ftbfiltersystem:smart_filter")) {
                // Only the last path segment, in title case.
                String path = item.getPath().substring(item.getPath().lastIndexOf('/') + 1);
                String named = Stream.of(path.split("_")).filter(word -> !word.isEmpty())
                        .map(word -> Character.toUpperCase(word.charAt(0)) + word.substring(1))
                        .collect(Collectors.joining(" "));
                note.accept("no title, named after its first task item");
                return named;
            }
        }
        return "";
    }

    private static Dependencies deps(CompoundTag tag, List<String> deps, List<String> exclusive, Consumer<String> note) {
        // Any requirement ending in _started is treated as needing completion and reported.
        String requirement = tag.getStringOr("dependency_requirement", "");
        if (requirement.endsWith("_started")) note.accept("dependency requirement " + requirement + " approximated as completed");
        int min = tag.getIntOr("min_required_dependencies", 0);
        // A positive minimum takes precedence over the requirement string. The dependencies are
        // passed with a count of min capped at the number resolved, so 5 required of 3 known
        // becomes 3. Otherwise a requirement starting with one_ moves them from the first list to
        // the second.
        if (min > 0 && !deps.isEmpty()) {
            if (min > deps.size()) note.accept("min_required_dependencies " + min + " lowered to the " + deps.size() + " known dependencies");
            return new Dependencies(List.of(), List.of(), Math.min(min, deps.size()), List.copyOf(deps), exclusive);
        }
        boolean any = requirement.startsWith("one_");
        return new Dependencies(any ? List.of() : List.copyOf(deps), any ? List.copyOf(deps) : List.of(), 0, List.of(), exclusive);
    }

    private static Task task(CompoundTag tag, boolean consumeDefault, Consumer<String> note) {
        // type() treats a missing type as item and strips the ftbquests: prefix. Each known type
        // is converted when its key fields can be read. An unreadable one becomes a checkmark with
        // a note, which keeps the quest completable.
        String type = type(tag);
        switch (type) {
            case "item" -> {
                String id = stackId(tag.get("item"));
                // A count below 1 becomes 1, and a value beyond int range becomes
                // Integer.MAX_VALUE.
                int count = clamp(tag.getLongOr("count", 0L), 1);
                // The task's own consume_items wins over the inherited default.
                boolean consume = tag.contains("consume_items") ? tag.getBooleanOr("consume_items", false) : consumeDefault;
                ItemTask.Mode mode = consume
                        ? ItemTask.Mode.CONSUME : ItemTask.Mode.DETECT;
                if (tag.getBooleanOr("only_from_crafting", false))
                    note.accept("item task only_from_crafting ignored");
                String matching = tag.getStringOr("match_components", "");
                // Components are compared only when match_components asks for it.
                boolean compared = matching.equals("fuzzy") || matching.equals("strict");
                CompoundTag stack = tag.get("item") instanceof CompoundTag compound ? compound : new CompoundTag();
                // A smart filter's expression is parsed into an ItemFilter. After one-child groups
                // are unwrapped, a single-item or single-tag filter becomes a plain match. Any
                // other filter is matched with fuzzy comparison.
                if (id.equals("ftbfiltersystem:smart_filter")) {
                    String filter = stack.getCompoundOrEmpty("components")
                            .getStringOr("ftbfiltersystem:filter", "");
                    if (filter.isBlank()) {
                        // An empty filter matches nothing in FTB Quests; a checkmark keeps the quest completable.
                        note.accept("item task with an empty smart filter (it matches nothing in FTB Quests) replaced by a checkmark");
                        return new CheckmarkTask();
                    }
                    DataResult<ItemFilter> parsed = ItemFilter.parse(filter);
                    if (parsed.result().isEmpty()) {
                        note.accept("item filter " + filter + " not supported (" + parsed.error().get().message() + "), task replaced by a checkmark");
                        return new CheckmarkTask();
                    }
                    customs(parsed.result().get()).forEach(custom ->
                            note.accept("item task custom filter " + custom.id() + " matches nothing, KubeJS is not available on this version"));
                    ItemMatch match = switch (unwrap(parsed.result().get())) {
                        case ItemFilter.Is is -> new ItemMatch(Optional.of(is.id()), Optional.empty());
                        case ItemFilter.InTag inTag -> new ItemMatch(Optional.empty(), Optional.of(inTag.tag()));
                        // Any other filter is kept whole.
                        case ItemFilter other -> new ItemMatch(Optional.empty(), Optional.empty(), Optional.empty(), ItemMatch.Compare.FUZZY, false, Optional.of(other));
                    };
                    return new ItemTask(match, count, mode);
                }
                Identifier item = Identifier.tryParse(id);
                if (id.isEmpty() || item == null) {
                    note.accept("item task without a readable item replaced by a checkmark");
                    return new CheckmarkTask();
                }
                // Stored components matter only when present. With none, no components are passed
                // and the mode is fuzzy. With some, match_components chooses strict or fuzzy, and
                // any other value means no comparison.
                CompoundTag components = stack.getCompoundOrEmpty("components");
                if (stack.contains("tag")) note.accept("item task legacy nbt on " + id + " ignored");
                ItemMatch.Compare compare = !compared ? ItemMatch.Compare.NONE
                        : matching.equals("strict") ? ItemMatch.Compare.STRICT : ItemMatch.Compare.FUZZY;
                return new ItemTask(new ItemMatch(Optional.of(item), Optional.empty(),
                        components.isEmpty() ? Optional.empty() : Optional.of(components),
                        components.isEmpty() ? ItemMatch.Compare.FUZZY : compare,
                        false), count, mode);
            }
            case "fluid" -> {
                String id = stackId(tag.get("fluid"));
                if (id.isEmpty() || Identifier.tryParse(id) == null) {
                    note.accept("fluid task without a readable fluid replaced by a checkmark");
                    return new CheckmarkTask();
                }
                if (tag.contains("nbt")) note.accept("fluid task nbt on " + id + " ignored");
                if (tag.get("fluid") instanceof CompoundTag fluidStack && fluidStack.contains("components"))
                    note.accept("fluid task components on " + id + " ignored");
                // The amount is read from the fluid compound when the fluid is one, else from the
                // task, with 1000 as the default. A multiple of 81000 is reported but kept, and a
                // value below 1 becomes 1.
                long amount = (tag.get("fluid") instanceof CompoundTag amountStack ? amountStack : tag).getLongOr("amount", 1000L);
                if (amount > 0 && amount % 81000 == 0)
                    note.accept("fluid task amount " + amount + " on " + id + " may be Fabric droplets (81000 per bucket), kept as mB");
                return new FluidTask(id, clamp(amount, 1), ItemTask.Mode.CONSUME);
            }
            case "kill" -> {
                // An empty custom_name means no name filter.
                Optional<String> name = Optional.of(tag.getStringOr("custom_name", "")).filter(custom -> !custom.isEmpty());
                Optional<NbtPredicate> nbt;
                // nbt_filter may be a compound or an SNBT string. A string that does not parse is
                // reported and ignored, so the task has no NBT filter.
                if (tag.get("nbt_filter") instanceof CompoundTag filter && !filter.isEmpty()) nbt = Optional.of(new NbtPredicate(filter));
                else if (!tag.getStringOr("nbt_filter", "").isEmpty())
                    try {
                        nbt = Optional.of(new NbtPredicate(TagParser.parseCompoundFully(tag.getStringOr("nbt_filter", ""))));
                    } catch (CommandSyntaxException ignored) {
                        nbt = Optional.empty();
                        note.accept("kill task nbt_filter unreadable, ignored");
                    }
                else nbt = Optional.empty();
                // The kill count, at least one.
                int count = clamp(tag.getLongOr("value", 0L), 1);
                // An entity type tag wins over a single entity. With neither readable, the task
                // becomes a checkmark.
                Identifier entityTag = Identifier.tryParse(tag.getStringOr("entityTypeTag", ""));
                if (!tag.getStringOr("entityTypeTag", "").isEmpty() && entityTag != null)
                    return new KillTask(Optional.empty(), Optional.of(TagKey.create(Registries.ENTITY_TYPE, entityTag)), count, true, name, nbt);
                Identifier entity = Identifier.tryParse(tag.getStringOr("entity", ""));
                if (!tag.getStringOr("entity", "").isEmpty() && entity != null)
                    return new KillTask(Optional.of(entity), Optional.empty(), count, true, name, nbt);
                note.accept("kill task without a readable entity replaced by a checkmark");
                return new CheckmarkTask();
            }
            case "advancement" -> {
                Identifier advancement = Identifier.tryParse(tag.getStringOr("advancement", ""));
                if (tag.getStringOr("advancement", "").isEmpty() || advancement == null) {
                    note.accept("advancement task without a readable advancement replaced by a checkmark");
                    return new CheckmarkTask();
                }
                return new AdvancementTask(advancement, Optional.of(tag.getStringOr("criterion", "")).filter(criterion -> !criterion.isEmpty()));
            }
            case "dimension" -> {
                Identifier dimension = Identifier.tryParse(tag.getStringOr("dimension", ""));
                if (tag.getStringOr("dimension", "").isEmpty() || dimension == null) {
                    note.accept("dimension task without a readable dimension replaced by a checkmark");
                    return new CheckmarkTask();
                }
                return new LocationTask(Optional.of(ResourceKey.create(Registries.DIMENSION, dimension)),
                        Optional.empty(), Optional.empty());
            }
            case "biome", "structure" -> {
                String ref = tag.getStringOr(type, "");
                // A leading # marks a tag reference. Only the part after it must parse as an id,
                // and the reference keeps its # in the location task.
                if (ref.isEmpty() || Identifier.tryParse(ref.startsWith("#") ? ref.substring(1) : ref) == null) {
                    note.accept(type + " task without a readable " + type + " replaced by a checkmark");
                    return new CheckmarkTask();
                }
                return type.equals("biome")
                        ? new LocationTask(Optional.empty(), Optional.of(ref), Optional.empty())
                        : new LocationTask(Optional.empty(), Optional.empty(), Optional.of(ref));
            }
            case "gamestage" -> {
                if (tag.getStringOr("stage", "").isEmpty()) {
                    note.accept("gamestage task without a stage replaced by a checkmark");
                    return new CheckmarkTask();
                }
                return new StageTask(tag.getStringOr("stage", ""), tag.getBooleanOr("team_stage", false));
            }
            case "location" -> {
                int[] position = tag.getIntArray("position").orElse(new int[0]);
                int[] size = tag.getIntArray("size").orElse(new int[0]);
                Identifier dimension = Identifier.tryParse(tag.getStringOr("dimension", ""));
                if (position.length != 3 || size.length != 3) {
                    note.accept("location task without a readable position replaced by a checkmark");
                    return new CheckmarkTask();
                }
                // position is one corner and size extends from it on every axis, a size of 1 covering the corner itself.
                BlockPos from = new BlockPos(position[0], position[1], position[2]);
                // Sizes below 1 count as 1, so position [10,64,-5] with size [3,1,2] spans
                // (10,64,-5) to (12,64,-4) inclusive. ignore_dimension, or a dimension that does
                // not parse, leaves the level unset.
                BlockPos to = from.offset(Math.max(1, size[0]) - 1, Math.max(1, size[1]) - 1, Math.max(1, size[2]) - 1);
                Optional<ResourceKey<Level>> level =
                        tag.getBooleanOr("ignore_dimension", false) || dimension == null
                                ? Optional.empty() : Optional.of(ResourceKey.create(Registries.DIMENSION, dimension));
                return new CoordinatesTask(level, Optional.empty(), 0, Optional.of(from), Optional.of(to));
            }
            case "stat" -> {
                Identifier stat = Identifier.tryParse(tag.getStringOr("stat", ""));
                if (tag.getStringOr("stat", "").isEmpty() || stat == null) {
                    note.accept("stat task without a readable stat replaced by a checkmark");
                    return new CheckmarkTask();
                }
                return new StatTask(stat, clamp(tag.getLongOr("value", 0L), 1));
            }
            case "xp" -> {
                // points moves the amount to the second slot instead of the first. The amount is
                // always at least 1, in consume mode.
                int value = clamp(tag.getLongOr("value", 0L), 1);
                return tag.getBooleanOr("points", false) ? new XpTask(0, value, ItemTask.Mode.CONSUME)
                        : new XpTask(value, 0, ItemTask.Mode.CONSUME);
            }
            case "observation" -> {
                String target = tag.getStringOr("to_observe", "");
                int kind = tag.getIntOr("observe_type", 0);
                // A leading # on the target is removed, and added back only for kinds 1 and 6.
                String id = target.startsWith("#") ? target.substring(1) : target;
                // Block states are not matched, so any state of the block counts.
                if (kind == 2 && id.indexOf('[') >= 0) {
                    note.accept("observation block state " + id.substring(id.indexOf('[')) + " dropped, any " + id.substring(0, id.indexOf('[')) + " counts");
                    id = id.substring(0, id.indexOf('['));
                }
                // Only kinds 0, 1, 2, 5 and 6 are converted, and the id must parse. Kinds 5 and 6
                // fill the second target of ObserveTask and the others the first. The timer
                // becomes a tick count of at least 0.
                if (!(kind == 0 || kind == 1 || kind == 2 || kind == 5 || kind == 6)
                        || id.isEmpty() || Identifier.tryParse(id) == null) {
                    note.accept("observation task on " + target + " replaced by a checkmark");
                    return new CheckmarkTask();
                }
                String ref = kind == 1 || kind == 6 ? "#" + id : id;
                int ticks = clamp(tag.getLongOr("timer", 0L), 0);
                return kind >= 5 ? new ObserveTask(Optional.empty(), Optional.of(ref), ticks)
                        : new ObserveTask(Optional.of(ref), Optional.empty(), ticks);
            }
            case "checkmark" -> { return new CheckmarkTask(); }
            default -> {
                // Other task types become a checkmark; the note keeps their values.
                CompoundTag values = tag.copy();
                // The note shows a copy without id and type, so the task tag itself is left intact
                // for other passes such as the icon lookup.
                values.remove("id");
                values.remove("type");
                note.accept(type + " task replaced by a checkmark: " + values);
                return new CheckmarkTask();
            }
        }
    }

    private static List<Reward> reward(CompoundTag tag, Map<String, CompoundTag> tables, Map<String, String> ids,
            boolean nested, int cap, Consumer<String> note) {
        // nested is true for entries converted from inside a reward table. For them, table reward
        // types are dropped rather than expanded.
        String type = type(tag);
        // Table entries keep no icon or title of their own.
        if (nested && (tag.contains("icon") || !tag.getStringOr("title", "").isEmpty()))
            note.accept("icon and title on a " + type + " entry dropped, table entries show their own");
        switch (type) {
            case "item" -> {
                // A count of 0 or less falls back to the stack's own count. A random_bonus below 0
                // becomes 0.
                ItemReward item = item(tag.get("item"), tag.getIntOr("count", 0),
                        Math.max(0, tag.getIntOr("random_bonus", 0)), note);
                if (item == null) { note.accept("item reward without a readable item dropped"); return List.of(); }
                if (tag.getBooleanOr("only_one", false)) note.accept("item reward only_one ignored");
                return List.of(item);
            }
            case "command" -> {
                // FTB Quests substitutes {p}, {team} and coordinates; any other brace token is reported and kept.
                String command = tag.getStringOr("command", "");
                if (command.isBlank()) { note.accept("empty command reward dropped"); return List.of(); }
                // Every brace token other than the known placeholders is reported, once per
                // occurrence. The command text is not changed.
                Matcher placeholders = MARKUP.matcher(command);
                while (placeholders.find())
                    if (!PLACEHOLDERS.contains(placeholders.group()))
                        note.accept("command placeholder " + placeholders.group() + " kept as is");
                // Without elevate_perms FTB Quests ran the command as the player; permission level 0 is the closest.
                int level = tag.getBooleanOr("elevate_perms", false)
                        ? Math.max(0, Math.min(tag.getIntOr("permission_level", 2), 4)) : 0;
                // The level is 0 unless elevate_perms is set; then it is permission_level,
                // defaulting to 2 and clamped to 0 through 4. With elevate_perms, permission_level
                // 4 and cap 2, the reward runs at level 2.
                if (level == 0) note.accept("command reward ran with player permissions in FTB Quests, it now runs at permission level 0");
                // No reward may run above the level of the source running the import.
                if (level > cap) {
                    note.accept("command reward permission level " + level + " capped at " + cap + ", the level of the source running the import");
                    level = cap;
                }
                // A change_progress command on an imported quest becomes the matching /eq command.
                Matcher progress = PROGRESS.matcher(command.trim());
                // Matched against the trimmed command. /ftbquests change_progress @p complete
                // #1A2B on an imported quest becomes /eq complete followed by the quest id and @p,
                // and reset becomes /eq reset quest followed by the quest id and @p. An id that is
                // not an imported quest keeps the command unchanged.
                if (progress.matches()) {
                    String quest = ids.get(hex(StringTag.valueOf(progress.group(3))));
                    if (quest != null) command = (progress.group(2).equals("complete") ? "/eq complete " : "/eq reset quest ")
                            + quest + " " + progress.group(1);
                    else note.accept("command " + command + " points at an FTB Quests object that is not a quest, kept as is");
                }
                return List.of(new CommandReward(command, level, tag.getBooleanOr("silent", false)));
            }
            // Negative xp and level amounts become 0.
            case "xp" -> { return List.of(new XpReward(0, Math.max(0, tag.getIntOr("xp", 0)))); }
            case "xp_levels" -> { return List.of(new XpReward(Math.max(0, tag.getIntOr("xp_levels", 0)), 0)); }
            case "gamestage" -> {
                String stage = tag.getStringOr("stage", "");
                if (stage.isEmpty()) { note.accept("gamestage reward without a stage dropped"); return List.of(); }
                return List.of(new StageReward(stage, tag.getBooleanOr("team_stage", false),
                        tag.getBooleanOr("remove", false)));
            }
            default -> {
                // Table rewards expand here; other types are dropped, as are tables inside tables.
                if (!TABLE_REWARDS.contains(type)) { note.accept(type + " reward dropped"); return List.of(); }
                if (nested) { note.accept(type + " reward inside a reward table dropped"); return List.of(); }
                return table(type, tag, tables, ids, cap, note);
            }
        }
    }

    private static List<Reward> table(String type, CompoundTag tag, Map<String, CompoundTag> tables, Map<String, String> ids,
            int cap, Consumer<String> note) {
        // table_id is printed as 16 uppercase hex digits to match the reward_tables keys that
        // hex() built; -1 prints as FFFFFFFFFFFFFFFF.
        long tableId = tag.getLongOr("table_id", 0);
        String hex = String.format("%016X", tableId);
        // A table_id of -1 carries its table inline in table_data.
        CompoundTag table = tableId == -1 && tag.get("table_data") instanceof CompoundTag data ? data : tables.get(hex);
        if (table == null) {
            note.accept(type + " reward table " + hex + " not found, dropped");
            return List.of();
        }
        // A table converted to a shared one is referenced by id.
        if (table.contains(SHARED) && shared(type, table)) {
            String sharedId = table.getStringOr(SHARED, "");
            TableReward.Mode mode = switch (type) {
                case "choice" -> TableReward.Mode.CHOICE;
                case "all_table" -> TableReward.Mode.ALL;
                default -> TableReward.Mode.RANDOM;
            };
            return List.of(new TableReward(sharedId, mode));
        }
        // A random or loot table with a loot_table_id becomes a loot table reward. An id that does
        // not parse drops it.
        if (type.equals("random") || type.equals("loot")) {
            if (!table.getStringOr("loot_table_id", "").isEmpty()) {
                Identifier loot = Identifier.tryParse(table.getStringOr("loot_table_id", ""));
                if (loot == null) {
                    note.accept(type + " reward table " + hex + " loot table " + table.getStringOr("loot_table_id", "")
                            + " unreadable, dropped");
                    return List.of();
                }
                return List.of(new LootTableReward(ResourceKey.create(Registries.LOOT_TABLE, loot)));
            }
            return random(type, hex, table, ids, cap, note);
        }
        List<Reward> entries = new ArrayList<>();
        // Entries are converted with no table map and with nested set, so a table inside a table
        // is dropped. An all_table gives every entry as its own reward, possibly none; a choice
        // wraps them in one ChoiceReward.
        for (CompoundTag entry : table.getListOrEmpty("rewards").compoundStream().toList())
            entries.addAll(reward(entry, Map.of(), ids, true, cap, note));
        if (type.equals("all_table")) return entries;
        if (entries.isEmpty()) {
            note.accept("choice reward table " + hex + " has no usable entries, dropped");
            return List.of();
        }
        return List.of(new ChoiceReward(List.copyOf(entries)));
    }

    /** Weighted entries become one random reward; weight 0 entries are given outright beside it. */
    private static List<Reward> random(String type, String hex, CompoundTag table, Map<String, String> ids, int cap, Consumer<String> note) {
        // Entries that do not convert to exactly one reward are skipped, and a missing weight
        // counts as 1.
        List<Reward> always = new ArrayList<>();
        List<Reward> rewards = new ArrayList<>();
        List<Float> weights = new ArrayList<>();
        for (CompoundTag tag : table.getListOrEmpty("rewards").compoundStream().toList()) {
            List<Reward> mapped = reward(tag, Map.of(), ids, true, cap, note);
            if (mapped.size() != 1) continue;
            // A weight of 0 gives the entry outright.
            float weight = tag.contains("weight") ? tag.getFloatOr("weight", 0) : 1;
            if (weight == 0) always.add(mapped.getFirst());
            else {
                rewards.add(mapped.getFirst());
                weights.add(weight);
            }
        }
        if (rewards.isEmpty() && always.isEmpty()) {
            note.accept(type + " reward table " + hex + " has no usable entries, dropped");
            return List.of();
        }
        // A table with nothing to roll for is just the guaranteed entries, granting all of them.
        if (rewards.isEmpty()) return always;
        // Only loot tables carry an empty weight, clamped to at least 0. The roll is added after
        // the guaranteed rewards, so entries weighted 0, 2 and 3 give the weight-0 reward outright
        // plus one random reward over 2 and 3.
        float empty = type.equals("loot") ? Math.max(0, table.getFloatOr("empty_weight", 0)) : 0F;
        always.add(weighted(rewards, weights, empty, table.getIntOr("loot_size", 0)));
        return always;
    }

    /** Whether a table reward can use the shared table: choice and all tables always can; random and loot ones only without a loot table id
     * or always-given entries, and random ones only without an empty weight. */
    private static boolean shared(String type, CompoundTag table) {
        // True for choice or all_table. Otherwise three conditions must all hold: no
        // loot_table_id, not a random table with a positive empty_weight, and no entry with an
        // explicit weight of 0. A loot table with an empty weight can still be shared, since
        // convert() passes its empty weight on.
        return type.equals("choice") || type.equals("all_table")
                || table.getStringOr("loot_table_id", "").isEmpty()
                && !(type.equals("random") && table.getFloatOr("empty_weight", 0) > 0)
                && table.getListOrEmpty("rewards").compoundStream()
                        .noneMatch(entry -> entry.contains("weight") && entry.getFloatOr("weight", 0) == 0);
    }

    /** A shared table of the entries that convert to one reward each, or null when none do. */
    private static @Nullable RewardTable convert(String id, String title, CompoundTag table, Map<String, String> ids,
            int cap, Consumer<String> note) {
        // Follows the same entry rule as random(): only entries that convert to one reward, with
        // missing weights counted as 1. A weight of 0 stays in the list but becomes 1 in
        // weighted(), which the note reports.
        List<Reward> rewards = new ArrayList<>();
        List<Float> weights = new ArrayList<>();
        for (CompoundTag tag : table.getListOrEmpty("rewards").compoundStream().toList()) {
            List<Reward> mapped = reward(tag, Map.of(), ids, true, cap, note);
            if (mapped.size() != 1) continue;
            rewards.add(mapped.getFirst());
            weights.add(tag.contains("weight") ? tag.getFloatOr("weight", 0) : 1F);
        }
        if (rewards.isEmpty()) {
            note.accept("no usable entries, not imported");
            return null;
        }
        if (weights.contains(0F)) note.accept("weight 0 entries (always given) have weight 1 in the shared table");
        // The table's icon, its empty weight (at least 0), its loot_size as rolls, and
        // hide_tooltip carry over.
        return new RewardTable(id, title, icon(table, note), weighted(rewards, weights,
                Math.max(0, table.getFloatOr("empty_weight", 0)), table.getIntOr("loot_size", 0)),
                table.getBooleanOr("hide_tooltip", false));
    }

    /** Scales the weights by 1, 10 or 100, the first that makes them all whole numbers. */
    private static RandomReward weighted(List<Reward> rewards, List<Float> weights, float empty, int rolls) {
        // The empty weight takes part in the scale test, so it is scaled with the rest. Weights
        // 0.5 and 1.5 with empty 0 fail at 1 but pass at 10, giving 5 and 15. 0.333 passes
        // neither, and at 100 it rounds to 33. Each option weighs at least 1, and rolls are at
        // least 1.
        List<Float> all = new ArrayList<>(weights);
        all.add(empty);
        int scale = all.stream().allMatch(FtbqImport::whole) ? 1
                : all.stream().allMatch(w -> whole(w * 10)) ? 10 : 100;
        List<RandomReward.Option> options = new ArrayList<>();
        for (int i = 0; i < rewards.size(); i++)
            options.add(new RandomReward.Option(rewards.get(i), Math.max(1, Math.round(weights.get(i) * scale))));
        return new RandomReward(List.copyOf(options), Math.max(1, rolls), Math.round(empty * scale));
    }

    private static boolean whole(float value) {
        // Within 0.001 of the nearest integer, which absorbs float error in values like 0.1 times
        // 10.
        return Math.abs(value - Math.round(value)) < 0.001;
    }

    /** Repositions one source chapter so its quests start at {@code (0,0)}, keeping the chapter's own spacing intact. */
    private static Origin place(List<Draft> quests, Map<String, double[]> positions) {
        // Minimums are floored so the shift is whole. Quests at x -2.5 and 1 give minX -3 and new
        // x values 0.5 and 4. With no quests both minimums are 0.
        double minX = Math.floor(quests.stream().mapToDouble(q -> q.tag.getDoubleOr("x", 0)).min().orElse(0));
        double minY = Math.floor(quests.stream().mapToDouble(q -> q.tag.getDoubleOr("y", 0)).min().orElse(0));
        for (Draft quest : quests)
            positions.put(quest.id, new double[]{quest.tag.getDoubleOr("x", 0) - minX, quest.tag.getDoubleOr("y", 0) - minY});
        return new Origin(minX, minY);
    }

    /**
     * Converts one chapter image into a decoration placed in the chapter's shifted coordinates.
     * ids is the combined click-target map built in read, so task and link ids also resolve.
     */
    private static Decoration decoration(Picture picture, Map<String, String> ids, Map<String, String> chapters, List<String> report) {
        CompoundTag tag = picture.tag;
        Origin origin = picture.origin;
        // Width and height are scaled by BUTTON. An image at x 5 in a chapter whose origin x is 1,
        // with scaled width w, gets x = 4 - w/2 + 0.5.
        float width = (float) (tag.getDoubleOr("width", 0) * BUTTON);
        float height = (float) (tag.getDoubleOr("height", 0) * BUTTON);
        // FTB Quests positions images by their centre; a decoration takes its top-left corner, shifted to the node centre.
        float x = (float) (tag.getDoubleOr("x", 0) - origin.x) - width / 2 + NODE_CENTER;
        float y = (float) (tag.getDoubleOr("y", 0) - origin.y) - height / 2 + NODE_CENTER;
        List<String> tooltip = strings(tag.getListOrEmpty("hover")).stream().map(line -> text(line.value())).toList();
        String click = tag.getStringOr("click", "");
        // A click is a URL, a command, or a quest or chapter id.
        String hex = hex(StringTag.valueOf(click.startsWith("open_quest:") ? click.substring("open_quest:".length()) : click));
        Optional<ClickAction> link = click.startsWith("http://") || click.startsWith("https://") ? Optional.of(new ClickAction("open_url", click))
                : click.startsWith("command:") ? Optional.of(new ClickAction("run_command", click.substring("command:".length()), false, Gate.NONE, 0))
                : ids.containsKey(hex) ? Optional.of(new ClickAction("open_quest", ids.get(hex)))
                : chapters.containsKey(hex) ? Optional.of(new ClickAction("open_chapter", chapters.get(hex))) : Optional.empty();
        if (link.isEmpty() && !click.isEmpty()) report.add(picture.chapter + ": image click '" + click + "' was not imported"
                + (hex != null ? ", no imported quest or chapter has that id" : ""));
        // A corner-anchored image turns about its corner rather than its centre.
        float rotation = (float) tag.getDoubleOr("rotation", 0);
        // Applies only when corner anchoring and a non-zero rotation are both set.
        if (tag.getBooleanOr("corner", false) && rotation != 0) {
            float[] shift = cornerShift(width, height, rotation);
            x += shift[0];
            y += shift[1];
        }
        String id = tag.getStringOr("image", "");
        boolean item = id.startsWith("item:");
        // A missing color, or one whose low 24 bits are pure white, means no tint. Alpha 0 to 255
        // becomes opacity, so 128 gives about 0.5, and a missing alpha is fully opaque.
        Optional<TextColor> color = tag.contains("color") && (tag.getIntOr("color", 0) & 0xFFFFFF) != 0xFFFFFF
                ? Optional.of(TextColor.fromRgb(tag.getIntOr("color", 0) & 0xFFFFFF)) : Optional.empty();
        float opacity = tag.contains("alpha") ? Mth.clamp(tag.getIntOr("alpha", 0), 0, 255) / 255F : 1F;
        // An image id starting with item: fills the item slot with the rest of the id. Any other
        // id fills the texture slot through texture().
        ImageContent image = new ImageContent(
                item ? Optional.empty() : Optional.of(texture(id)), item ? Optional.of(id.substring("item:".length())) : Optional.empty(), 0, 0,
                Align.CENTER, 1, 2, color, opacity);
        return new Decoration(image, x, y, width, height, false, tooltip, link, false, rotation);
    }

    /** The offset to add to the centred position so a corner stays fixed while the quad turns. */
    static float[] cornerShift(float width, float height, float degrees) {
        // Rotates the vector from the corner to the centre and returns how far the centre moves.
        // For a 2 by 2 image turned 90 degrees, cx and cy are 1, and the shift is (1*0 - 1*1 - 1,
        // 1*1 + 1*0 - 1) = (-2, 0).
        double r = Math.toRadians(degrees);
        float cx = width / 2f, cy = height / 2f;
        return new float[]{
                (float) (cx * Math.cos(r) - cy * Math.sin(r)) - cx,
                (float) (cx * Math.sin(r) + cy * Math.cos(r)) - cy
        };
    }

    /**
     * Decides whether an image is kept, reporting what is lost either way.
     */
    private static boolean shown(Picture picture, List<String> report) {
        CompoundTag tag = picture.tag;
        // Editor-only images have no equivalent and are dropped.
        if (tag.getBooleanOr("dev", false)) {
            report.add(picture.chapter + ": editor-only image " + tag.getStringOr("image", "") + " dropped, decorations have no editor-only flag");
            return false;
        }
        // A dependency on an image is not carried over; the image is kept and shown regardless.
        if (tag.contains("dependency")) report.add(picture.chapter + ": image " + tag.getStringOr("image", "") + " shown without its dependency");
        return true;
    }

    /** Splits one description line at every {@code {@pagebreak}} line inside it; a line without one is handled whole. */
    private static List<String> pages(String line) {
        // A literal `\n` in the text is a line break.
        String text = line.replace("\\n", "\n");
        // The newline conversion applies to every line, with or without a page break. A break must
        // fill a whole inner line: a, newline, {@pagebreak}, newline, b gives a, the break, and b.
        // A break with other text on its line stays in that part.
        if (!text.contains(PAGE_BREAK)) return List.of(text);
        List<String> out = new ArrayList<>();
        StringBuilder run = null;
        // split with -1 keeps trailing empty strings, so trailing newlines survive into the last
        // part.
        for (String part : text.split("\n", -1)) {
            if (part.trim().equals(PAGE_BREAK)) {
                if (run != null) out.add(run.toString());
                out.add(PAGE_BREAK);
                run = null;
            } else if (run == null) run = new StringBuilder(part);
            else run.append('\n').append(part);
        }
        if (run != null) out.add(run.toString());
        return out;
    }

    /**
     * Drops page breaks at the start, at the end and right after another break, and blank lines next to a break.
     */
    static List<Either<String, Content>> paged(List<Either<String, Content>> lines) {
        // A single pass. Each break first drops trailing blank entries and the trailing newlines
        // of the text before it, and is skipped if nothing remains or a break already precedes it.
        // Text right after a break loses its leading newlines and is dropped if blank. [break, a,
        // blank, break, break, newlines then b, break] becomes [a, break, b].
        List<Either<String, Content>> out = new ArrayList<>();
        for (Either<String, Content> line : lines) {
            boolean afterPage = !out.isEmpty() && isPage(out.get(out.size() - 1));
            if (isPage(line)) {
                while (!out.isEmpty() && out.get(out.size() - 1).left().filter(String::isBlank).isPresent()) out.remove(out.size() - 1);
                if (out.isEmpty() || isPage(out.get(out.size() - 1))) continue;
                out.get(out.size() - 1).ifLeft(text -> out.set(out.size() - 1, Either.left(text.replaceFirst("(\\s*\n)+\\s*$", ""))));
                out.add(line);
            } else if (afterPage) {
                line.ifRight(content -> out.add(line));
                line.left().map(text -> text.replaceFirst("^(\\s*\n)+", "")).filter(text -> !text.isBlank()).ifPresent(text -> out.add(Either.left(text)));
            } else out.add(line);
        }
        if (!out.isEmpty() && isPage(out.get(out.size() - 1))) out.remove(out.size() - 1);
        return List.copyOf(out);
    }

    private static boolean isPage(Either<String, Content> line) {
        return line.right().filter(content -> content instanceof DividerContent divider && divider.style() == DividerContent.Style.PAGE).isPresent();
    }

    /** Maps FTB Quests' {@code {image:<path> width:<n> height:<n> align:<0|1|2|left|center|right> …}} to an image or item content block, or null when a parameter is unreadable. */
    private static @Nullable Content image(String markup) {
        // The first whitespace-separated word is the path, and every later word must be key:value;
        // a word without a colon discards the image. Unknown keys are ignored, negative sizes
        // become 0, and align takes 0 to 2 or left, center, right. mymod:textures/gui/map.png
        // width:64 align:left gives a 64-wide, left-aligned image with height 0.
        String[] parts = markup.trim().split("\\s+");
        // A blank token such as {image:} splits into one empty word.
        if (parts[0].isEmpty()) return null;
        int width = 0, height = 0;
        Align align = Align.CENTER;
        for (int i = 1; i < parts.length; i++) {
            int colon = parts[i].indexOf(':');
            if (colon < 0) return null;
            String key = parts[i].substring(0, colon), value = parts[i].substring(colon + 1);
            try {
                switch (key) {
                    case "width" -> width = Math.max(0, Integer.parseInt(value));
                    case "height" -> height = Math.max(0, Integer.parseInt(value));
                    case "align" -> align = switch (value) {
                        case "0", "left" -> Align.LEFT;
                        case "1", "center" -> Align.CENTER;
                        case "2", "right" -> Align.RIGHT;
                        default -> throw new NumberFormatException(value);
                    };
                    default -> {}
                }
            } catch (NumberFormatException ignored) {
                // A broken parameter loses the picture rather than the prose around it.
                return null;
            }
        }
        return picture(parts[0], width, height, align);
    }

    private static Content picture(String id, int width, int height, Align align) {
        // An item: path becomes a single-stack item block. Its size is the width clamped to 16
        // through 64, or 16 when no width was given, so 100 gives 64 and 8 gives 16.
        if (id.startsWith("item:"))
            return new ItemContent(List.of(new ItemContent.Stack(id.substring("item:".length()), 1)), width > 0 ? Math.max(16, Math.min(64, width)) : 16, align);
        return new ImageContent(texture(id), width, height, align, 1, 2);
    }

    /** A texture path: a bare id gets the minecraft namespace, and one without {@code .png} is taken as under {@code textures/}. */
    private static String texture(String path) {
        // mymod:gui/bg becomes mymod:textures/gui/bg.png, map becomes minecraft:textures/map.png,
        // and an id already ending in .png is returned unchanged.
        String id = path.contains(":") ? path : "minecraft:" + path;
        if (id.endsWith(".png")) return id;
        int colon = id.indexOf(':');
        return id.substring(0, colon + 1) + "textures/" + id.substring(colon + 1) + ".png";
    }

    private static boolean hidden(CompoundTag tag, CompoundTag chapter) {
        // True when the quest hides until its dependencies are visible or complete. read uses it
        // to seed concealment, and quest() uses it to tell inherited hiding from the quest's own.
        return untilDepsVisible(tag, chapter) || flag(tag, "hide_until_deps_complete", chapter, "hide_quest_until_deps_complete");
    }

    /** A legacy {@code hide} byte wins over the hide_until_deps_visible flags. */
    private static boolean untilDepsVisible(CompoundTag tag, CompoundTag chapter) {
        // The hide key decides alone only when it is a byte tag, regardless of the quest and
        // chapter flags.
        return tag.get("hide") instanceof ByteTag
                ? tag.getBooleanOr("hide", false)
                : flag(tag, "hide_until_deps_visible", chapter, "hide_quest_until_deps_visible");
    }

    /** The defaults with quests hidden until their dependencies are visible. */
    private static Defaults untilDepsVisible(Defaults d) {
        // Copies every field and sets only the last one to true.
        return new Defaults(d.auto(), d.sequential(), d.visibility(), d.hideText(), d.untilTasks(), d.hideLock(),
                d.progression(), d.linesIn(), d.linesOut(), Optional.of(true));
    }

    /** Hidden dependency lines show on hover. */
    private static Lines lines(CompoundTag quest, CompoundTag chapter) {
        // hide_dependency_lines falls back to the chapter default; hide_dependent_lines has no
        // chapter default.
        return new Lines(
                flag(quest, "hide_dependency_lines", chapter, "default_hide_dependency_lines") ? Lines.Mode.HOVER : Lines.Mode.ALWAYS,
                quest.getBooleanOr("hide_dependent_lines", false) ? Lines.Mode.HOVER : Lines.Mode.ALWAYS);
    }

    /** A flag on the quest wins, however the chapter defaults read; it is only when the quest is silent that the chapter's own default applies. */
    private static boolean flag(CompoundTag quest, String key, CompoundTag chapter, String chapterKey) {
        // A quest flag set to false overrides a chapter default of true. A quest without the key
        // takes the chapter's value, which is false if the chapter lacks it too.
        return quest.contains(key) ? quest.getBooleanOr(key, false) : chapter.getBooleanOr(chapterKey, false);
    }

    /** The icon id with its components appended, or empty when there is none. */
    private static String icon(CompoundTag tag, Consumer<String> note) {
        // A custom icon keeps its real icon in a component. An item: value becomes that item id,
        // anything else a texture path, and the icon's components are discarded. The result is the
        // id followed by the components tag's string form when there are any. An id that does not
        // parse is reported and dropped.
        if (!tag.contains("icon")) return "";
        String id = stackId(tag.get("icon"));
        CompoundTag components = tag.getCompoundOrEmpty("icon").getCompoundOrEmpty("components");
        if (id.equals("ftbquests:custom_icon")) {
            String custom = components.getStringOr("ftbquests:icon", "");
            if (custom.isEmpty()) return "";
            id = custom.startsWith("item:") ? custom.substring("item:".length()) : texture(custom);
            components = new CompoundTag();
        }
        if (id.isEmpty() || Identifier.tryParse(id) == null) {
            note.accept("icon could not be read, dropped");
            return "";
        }
        return components.isEmpty() ? id : id + components;
    }

    private static ItemFilter unwrap(ItemFilter filter) {
        // Collapses single-child All and Any groups at any depth, so All[Any[Is x]] becomes Is x.
        if (filter instanceof ItemFilter.All all && all.filters().size() == 1) return unwrap(all.filters().get(0));
        if (filter instanceof ItemFilter.Any any && any.filters().size() == 1) return unwrap(any.filters().get(0));
        return filter;
    }

    private static Stream<ItemFilter.Custom> customs(ItemFilter filter) {
        // Collects custom filters at every depth through ItemFilter.children.
        return filter instanceof ItemFilter.Custom custom ? Stream.of(custom)
                : ItemFilter.children(filter).stream().flatMap(FtbqImport::customs);
    }

    /** The item of the quest's first item task, empty when that one is a smart filter or unreadable. */
    private static String firstItem(CompoundTag quest) {
        // Only the first item task is considered. If it is a smart filter or its id does not
        // parse, the result is empty even when a later item task would have one.
        for (CompoundTag task : quest.getListOrEmpty("tasks").compoundStream().toList()) {
            if (!type(task).equals("item")) continue;
            String id = stackId(task.get("item"));
            CompoundTag components = task.getCompoundOrEmpty("item").getCompoundOrEmpty("components");
            return !id.equals("ftbfiltersystem:smart_filter") && Identifier.tryParse(id) != null
                    ? components.isEmpty() ? id : id + components : "";
        }
        return "";
    }

    private static @Nullable ItemReward item(@Nullable Tag tag, int count, int bonus, Consumer<String> note) {
        // tag may be an id string or a stack compound. An empty id or one that does not parse
        // gives null for the caller to report.
        String id = stackId(tag);
        Identifier item = Identifier.tryParse(id);
        if (id.isEmpty() || item == null) return null;
        CompoundTag stack = tag instanceof CompoundTag compound ? compound : new CompoundTag();
        if (stack.contains("tag")) note.accept("item reward legacy nbt on " + id + " ignored");
        CompoundTag components = stack.getCompoundOrEmpty("components");
        // A positive count argument wins. Otherwise the stack's count is used, or the older Count
        // key, and the result is at least 1.
        int amount = count > 0 ? count : Math.max(1, stack.contains("count")
                ? stack.getIntOr("count", 0) : stack.getIntOr("Count", 0));
        return new ItemReward(item, amount, components.isEmpty() ? Optional.empty() : Optional.of(components),
                Math.min(bonus, Integer.MAX_VALUE - 1));
    }

    private static Book.Emergency emergency(CompoundTag data, List<String> report) {
        List<ItemReward> items = new ArrayList<>();
        // Only a list under emergency_items is read. Each entry goes through item() with no count
        // override, so its own count (at least 1) is used.
        if (data.get("emergency_items") instanceof ListTag list) for (Tag stack : list) {
            ItemReward item = item(stack, 0, 0, message -> report.add("emergency items: " + message));
            if (item == null) { report.add("emergency items: an item without a readable id dropped"); continue; }
            items.add(item);
        }
        // A missing cooldown keeps the NONE default, and a negative one becomes 0.
        int cooldown = data.contains("emergency_items_cooldown")
                ? data.getIntOr("emergency_items_cooldown", 0) : Book.Emergency.NONE.cooldown();
        return new Book.Emergency(List.copyOf(items), Math.max(0, cooldown));
    }

    /**
     * FTB Quests saves an unknown item as {@code ftbquests:missing_item} with the original in a component;
     * this puts the original id and components back, throughout the tag.
     */
    private static void restore(Tag tag) {
        // Recurses through lists and compounds alike, so placeholders nested in tasks, rewards or
        // icons are all restored.
        if (tag instanceof ListTag list) {
            list.forEach(FtbqImport::restore);
            return;
        }
        if (!(tag instanceof CompoundTag compound)) return;
        if (compound.getStringOr("id", "").equals("ftbquests:missing_item")
                && compound.getCompoundOrEmpty("components").get("ftbquests:missing_item") instanceof StringTag original) {
            CompoundTag stack = new CompoundTag();
            // The saved original is either an SNBT stack compound or a bare id. A compound with id
            // mymod:gear and components restores both; a plain mymod:gear restores the id and
            // clears the components. SNBT that does not parse, or a stack without an id, leaves
            // the placeholder as it is.
            if (original.value().startsWith("{")) try {
                stack = TagParser.parseCompoundFully(original.value());
            } catch (CommandSyntaxException ignored) {
                stack = new CompoundTag();
            }
            else stack.putString("id", original.value());
            if (!stack.getStringOr("id", "").isEmpty()) {
                compound.remove("components");
                compound.putString("id", stack.getStringOr("id", ""));
                if (stack.get("components") instanceof CompoundTag components && !components.isEmpty()) compound.put("components", components);
            }
        }
        // Children are visited after this compound is fixed, over a copy of its key set.
        for (String key : List.copyOf(compound.keySet())) restore(compound.get(key));
    }

    /** The item id of a plain id string or an {@code {id,…}} stack, empty for anything else. */
    private static String stackId(@Nullable Tag tag) {
        if (tag instanceof StringTag string) return string.value();
        return tag instanceof CompoundTag compound ? compound.getStringOr("id", "") : "";
    }

    private static List<StringTag> strings(ListTag list) {
        // Entries that are not strings are skipped, so a mixed list yields only its strings.
        return list.stream().filter(StringTag.class::isInstance).map(StringTag.class::cast).toList();
    }

    private static String type(CompoundTag tag) {
        // ftbquests:item and item both give item, and a missing type also counts as item.
        String type = tag.getStringOr("type", "");
        if (type.startsWith("ftbquests:")) type = type.substring("ftbquests:".length());
        return type.isEmpty() ? "item" : type;
    }

    private static int clamp(long value, int min) {
        // Clamps into min through Integer.MAX_VALUE before narrowing: -5 with min 1 gives 1, and
        // 3000000000 gives 2147483647.
        return (int) Math.max(min, Math.min(value, Integer.MAX_VALUE));
    }

    /** A whole-value translation key becomes a {@code <lang>} tag; otherwise {@code &} color codes become section-sign codes. */
    static String text(String raw) {
        // {mymod.title} becomes <lang key=mymod.title>. Otherwise a backslash before & keeps a
        // literal &, and & before a code character becomes the section sign plus that character in
        // lowercase, so &Cred \&co gives §cred &co. An & before any other character stays.
        if (LANG_REF.matcher(raw).matches())
            return "<lang key=" + raw.substring(1, raw.length() - 1) + ">";
        StringBuilder out = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            char next = i + 1 < raw.length() ? Character.toLowerCase(raw.charAt(i + 1)) : 0;
            if (c == '\\' && next == '&') {
                out.append('&');
                i++;
            } else if (c == '&' && next != 0 && CODES.indexOf(next) >= 0) {
                out.append('\u00A7').append(next);
                i++;
            } else out.append(c);
        }
        return out.toString();
    }

    /** Empty for FTB Quests' default table names, so such a table has no title. */
    private static String tableTitle(String raw) {
        String title = text(raw);
        String bare = plain(title).strip();
        // The raw {ftbquests.reward_table} key, a title that is blank once codes are removed, and
        // reward table in any letter case all give no title.
        return raw.equals("{ftbquests.reward_table}") || bare.isEmpty() || bare.equalsIgnoreCase("reward table") ? "" : title;
    }

    private static String plain(String text) {
        // Removes each section sign together with the one character after it.
        return text.replaceAll("\u00A7.", "");
    }

    static String slug(String text) {
        // &6Iron Age! arrives as §6Iron Age!. It loses the code and is lowercased to iron age!.
        // Each run of other characters becomes one underscore, and edge underscores are cut,
        // giving iron_age. A title made only of symbols gives empty.
        String slug = plain(text).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_");
        int start = 0;
        int end = slug.length();
        while (start < end && slug.charAt(start) == '_') start++;
        while (end > start && slug.charAt(end - 1) == '_') end--;
        return slug.substring(start, end);
    }

    private static String unique(Set<String> taken, String slug, String fallback) {
        // The first free candidate is added to taken and returned. With mining taken, mining gives
        // mining_2 and then mining_3. con goes straight to con_2. An empty slug uses fallback.
        String base = slug.isEmpty() ? fallback : slug;
        String id = base;
        int n = 2;
        while (RESERVED.contains(id) || !taken.add(id)) id = base + "_" + n++;
        return id;
    }

    private static @Nullable String hex(@Nullable Tag tag) {
        // Numbers print as 16 uppercase hex digits, negatives in two's complement. Strings drop
        // one leading # and parse as unsigned hex, so #1a2b gives 0000000000001A2B. More than 16
        // digits, any non-hex character, or a missing tag gives null.
        if (tag instanceof NumericTag number) return String.format("%016X", number.longValue());
        if (tag == null) return null;
        String raw = tag.asString().orElse("");
        if (raw.startsWith("#")) raw = raw.substring(1);
        try {
            return String.format("%016X", Long.parseUnsignedLong(raw, 16));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /** An id that does not parse as hex must still produce a distinct key, or two broken ones would collide. */
    private static String orSynthetic(@Nullable String hex, int index) {
        // Index 3 gives FFFF000000000003. The top 16 bits are all set, so the key differs from
        // every parsed id whose top 16 bits are not.
        return hex != null ? hex : String.format("%016X", 0xFFFF_0000_0000_0000L | index);
    }

    private static List<Path> snbtFiles(Path folder) throws IOException {
        // A missing folder gives no files. Only regular files ending in .snbt are returned, sorted
        // by path so the import order is stable.
        if (!Files.isDirectory(folder)) return List.of();
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(file -> file.getFileName().toString().endsWith(".snbt") && Files.isRegularFile(file)).sorted().toList();
        }
    }

    private static CompoundTag optional(Path file) throws IOException {
        return Files.isRegularFile(file) ? load(file) : new CompoundTag();
    }

    /** The file's tag, or null with a report line when it does not parse. */
    private static @Nullable CompoundTag loadOrSkip(Path file, List<String> report) throws IOException {
        try {
            // Only an IllegalArgumentException from parsing becomes a skip; I/O errors still
            // propagate.
            return Snbt.read(file);
        } catch (IllegalArgumentException e) {
            report.add(file.getParent().getFileName() + "/" + file.getFileName() + ": skipped, " + e.getMessage());
            return null;
        }
    }

    private static CompoundTag load(Path file) throws IOException {
        try {
            // Unlike loadOrSkip, a parse failure here aborts the whole import with an IOException
            // that names the file.
            return Snbt.read(file);
        } catch (IllegalArgumentException e) {
            throw new IOException(file + ": " + e.getMessage(), e);
        }
    }
}
