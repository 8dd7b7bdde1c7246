/*
 * Loads quest and chapter templates into two static fields, which each load call replaces, and
 * serves them to callers and as a sync payload. Quest templates are read file by file, first from
 * the config templates folder and then from the bundled one; a shared name set lets the first file
 * seen for a name win. Chapter templates are loaded per root through QuestLoader and merged, with
 * custom chapters first. Problems are logged as warnings instead of being thrown. Until load runs,
 * the accessors return an empty list and QuestBook.EMPTY.
 */
package dev.pellatec.embersquesting.edit;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.data.QuestLoader;
import dev.pellatec.embersquesting.net.S2CTemplatesPayload;
import dev.pellatec.embersquesting.platform.PlatformHelper;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Problem;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Quest and chapter templates, loaded from the config root and the mod's bundled
 * templates; config entries take precedence over bundled ones of the same name.
 */
public final class Templates {

    private static final String BUNDLED = "assets/embersquesting/templates";
    private static final String PREFIX = "template/";

    /**
     * Both fields are swapped wholesale by load, and quests holds an immutable copy of what was
     * read.
     */
    private static List<Quest> quests = List.of();
    private static QuestBook chapters = QuestBook.EMPTY;

    private Templates() {
    }

    public static void load(Path configDir) {
        load(configDir, PlatformHelper.getInstance().getModFile(BUNDLED));
    }

    /** Loads with the given bundled root. */
    public static void load(Path configDir, Path bundled) {
        List<Problem> problems = new ArrayList<>();
        List<Quest> loaded = new ArrayList<>();
        Set<String> names = new HashSet<>();
        // The config folder is read before the bundled one so that the names set already holds
        // every config name.
        readQuests(QuestFiles.questTemplates(configDir), names, loaded, problems);
        readQuests(bundled.resolve("quests"), names, loaded, problems);
        quests = List.copyOf(loaded);
        // Custom chapter templates come first; bundled ones join, with their quests and
        // aliases, only for ids no custom chapter claims.
        QuestBook custom = QuestLoader.loadChapters(QuestFiles.chapterTemplates(configDir));
        QuestBook shipped = QuestLoader.loadChapters(bundled.resolve("chapters"));
        Map<String, Chapter> mergedChapters = new LinkedHashMap<>(custom.chapters());
        Map<String, Quest> mergedQuests = new LinkedHashMap<>(custom.quests());
        Map<String, String> aliases = new HashMap<>(custom.aliases());
        shipped.chapters().forEach((id, chapter) -> {
            // putIfAbsent returns null only when no custom chapter has the id. For example, with
            // custom "intro" and shipped "intro" and "farm", only farm's quests and the aliases
            // whose targets start with "farm/" join.
            if (mergedChapters.putIfAbsent(id, chapter) == null) {
                shipped.chapterQuests(id).forEach(quest -> mergedQuests.put(quest.id(), quest));
                shipped.aliases().forEach((alias, target) -> {
                    if (target.startsWith(id + "/")) aliases.put(alias, target);
                });
            }
        });
        // Custom problems come before shipped ones. They are kept on the merged book and also
        // logged together with the quest-template problems.
        List<Problem> chapterProblems = new ArrayList<>(custom.problems());
        chapterProblems.addAll(shipped.problems());
        chapters = new QuestBook(mergedChapters, mergedQuests, aliases, chapterProblems);
        problems.addAll(chapterProblems);
        for (Problem problem : problems) {
            Constants.LOGGER.warn("Template problem: {}", problem);
        }
    }

    private static void readQuests(Path folder, Set<String> names, List<Quest> out,
                                   List<Problem> problems) {
        if (!Files.isDirectory(folder)) {
            return;
        }
        try (Stream<Path> files = Files.list(folder)) {
            // Sorting gives a fixed read order. The suffix test is on the whole path string.
            for (Path file : files.filter(path -> path.toString().endsWith(".json")).sorted().toList()) {
                String fileName = file.getFileName().toString();
                String name = fileName.substring(0, fileName.length() - ".json".length());
                // A name already read is skipped, so the config copy shadows any bundled file of
                // the same name.
                if (!names.add(name)) {
                    continue; // config root wins
                }
                String label = "templates/quests/" + fileName;
                try {
                    Quest quest = QuestLoader.decodeTemplate(
                            Files.readString(file), label, name, problems);
                    // A null decode is dropped. A read failure is recorded under the file's label,
                    // and the remaining files still load.
                    if (quest != null) {
                        out.add(quest);
                    }
                } catch (IOException e) {
                    problems.add(new Problem(label, e.getMessage()));
                }
            }
        } catch (IOException e) {
            // A failed listing records one problem for the folder, and quests already added stay
            // in the output.
            problems.add(new Problem("templates/quests", e.getMessage()));
        }
    }

    /** A quest template's name: the id without its {@code template/} prefix. */
    public static String name(Quest template) {
        // The prefix is cut by its length without being checked, so "template/mine" gives "mine".
        return template.id().substring(PREFIX.length());
    }

    /** A chapter template's name: just the id. */
    public static String name(Chapter template) {
        return template.id();
    }

    public static List<Quest> quests() {
        return quests;
    }

    public static QuestBook chapters() {
        return chapters;
    }

    /** The loaded quest and chapter templates as a sync payload. */
    public static S2CTemplatesPayload payload() {
        // The payload is built from the fields at call time, so it reflects the latest load.
        return new S2CTemplatesPayload(quests, chapters);
    }
}
