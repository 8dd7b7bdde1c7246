package dev.pellatec.embersquesting.client.editor;

import dev.pellatec.embersquesting.edit.EditOp;
import dev.pellatec.embersquesting.edit.Templates;
import dev.pellatec.embersquesting.net.S2CTemplatesPayload;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.ClickAction;
import dev.pellatec.embersquesting.quest.Decoration;
import dev.pellatec.embersquesting.quest.Dependencies;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * The client copy of the edit templates sent by the server: quest templates
 * and chapter templates, plus the edit ops that stamp them into a book.
 */
public final class ClientTemplates
{
    /**
     * Both fields are replaced wholesale by accept and clear, never mutated, so readers may hold
     * the returned list or book.
     */
    private static List<Quest> quests = List.of();
    private static QuestBook chapters = QuestBook.EMPTY;

    private ClientTemplates() {}

    /**
     * The payload's lists become the live templates as they are; a later accept replaces them
     * entirely.
     */
    public static void accept(S2CTemplatesPayload payload)
    {
        quests = payload.quests();
        chapters = payload.chapters();
    }

    public static List<Quest> quests()
    {
        return quests;
    }

    public static QuestBook chapters()
    {
        return chapters;
    }

    /**
     * Resets to the empty state that holds before any payload arrives.
     */
    public static void clear()
    {
        quests = List.of();
        chapters = QuestBook.EMPTY;
    }

    /**
     * Stamps a quest template into {@code chapter} at grid {@code (x, y)}
     * under a unique id, with template refs dropped from its dependencies.
     */
    public static List<EditOp> useQuest(QuestBook book, Quest template, String chapter, double x, double y)
    {
        // Ids are chapter-scoped, so the uniqueness probe checks the prefixed id, not the raw
        // name.
        var prefix = chapter + "/";
        var id = prefix + ClientEditor.uniqueId(Templates.name(template),
                "quest", raw -> ClientEditor.questTaken(book, prefix + raw));
        // Links and per-player data are not carried over: the copy starts with no dependents, an
        // empty map and a false flag in place of the template's.
        return List.of(new EditOp.PutQuest(new Quest(
                id, chapter,
                template.title(), template.description(), template.icon(),
                x, y, withoutTemplateRefs(template.deps()), List.of(),
                template.tasks(), template.rewards(),
                template.visibility(), template.optional(), template.repeat(),
                template.style(), template.accept(), template.abandon(),
                template.fail(), template.notices(),
                template.tooltip(), template.icons(), Map.of(),
                template.shape(), template.sequential(), template.reveal(),
                template.layout(), template.progression(),
                template.complete(), template.unknown(), false,
                template.start())));
    }

    /** A template's prereqs without refs to other templates, with
     *  {@code minCount} clamped to the surviving {@code min} refs. */
    private static Dependencies withoutTemplateRefs(Dependencies deps)
    {
        // Template ids live under "template/"; a stamped quest depending on one would point at
        // nothing in a real book.
        Predicate<String> keep = id -> !id.startsWith("template/");
        // min is filtered first because its surviving size bounds minCount below.
        var min = deps.min().stream().filter(keep).toList();
        // Clamping keeps minCount satisfiable: a template needing 2 of 3 refs where 2 were
        // templates becomes 1 of 1.
        return new Dependencies(
                deps.all().stream().filter(keep).toList(),
                deps.any().stream().filter(keep).toList(),
                Math.min(deps.minCount(), min.size()), min,
                deps.exclusive().stream().filter(keep).toList());
    }

    /**
     * Imports a chapter template into {@code book} as {@code newId}: the
     * chapter record plus all its quests, placed under the new id.
     * Decoration clicks that open a quest or the chapter itself inside the
     * template are re-pointed at the imported copy. Returns no ops when the
     * template is missing or {@code newId} is already taken.
     */
    public static List<EditOp> useChapter(QuestBook book, String chapterTemplateId, QuestBook templates,
            String newId, String title, String bookId)
    {
        var template = templates.chapters().get(chapterTemplateId);
        // Refusing an existing newId keeps an import from overwriting a live chapter.
        if (template == null || book.chapters().containsKey(newId)) return List.of();
        // Quests belong to the template by their chapter field, not by id prefix.
        var quests = templates.quests().values().stream()
                .filter(q -> q.chapter().equals(chapterTemplateId)).toList();
        var ops = new ArrayList<EditOp>();
        // Only clicks aimed inside the template are rerooted; other clicks map to null, so the
        // Optional empties and the decoration is kept as is.
        var decorations = template.decorations().stream().map(deco -> deco.click().map(click ->
                click.action().equals("open_quest") && click.value().startsWith(chapterTemplateId + "/")
                        ? new ClickAction(click.action(),
                                newId + "/" + click.value().substring(chapterTemplateId.length() + 1))
                        : click.action().equals("open_chapter") && click.value().equals(chapterTemplateId)
                                ? new ClickAction(click.action(), newId)
                                : null)
                .map(rerooted -> new Decoration(deco.content(), deco.x(), deco.y(),
                        deco.width(), deco.height(), deco.front(), deco.tooltip(),
                        Optional.of(rerooted), deco.locked(), deco.rotation()))
                .orElse(deco)).toList();
        // The chapter op goes first so the quest ops that follow land in a chapter that exists.
        ops.add(new EditOp.PutChapter(new Chapter(newId,
                title, template.icon(), template.order(), template.scope(),
                decorations, template.style(), bookId, template.group(),
                template.defaults(), template.world(), template.blocks(),
                template.marker(), template.visibility())));
        // Quests keep their template positions: the offset is 0, 0.
        ops.addAll(EditorClipboard.place(book, chapterTemplateId, quests, newId, 0, 0));
        return ops;
    }
}
