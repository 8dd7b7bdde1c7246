package dev.pellatec.embersquesting.client.editor;

import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.edit.EditOp;
import dev.pellatec.embersquesting.quest.Decoration;
import dev.pellatec.embersquesting.quest.Dependencies;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.Route;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.UnaryOperator;
import java.util.stream.DoubleStream;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;

/**
 * Copy/paste of quests and decorations. The clip is a JSON chunk ({@code embersquesting} = 1,
 * source chapter, the quests with their ids, the decorations).
 *
 * <p>Paste re-ids every quest through {@link ClientEditor#uniqueId}, so the same clip pasted twice
 * lands twice. Deps and route keys pointing at quests in the clip are remapped to the new ids;
 * chapter-local refs are read against the source chapter, and other refs stay as they are.
 */
public final class EditorClipboard {

    private static final int VERSION = 1;

    private record Clip(int version, String chapter, List<Quest> quests, List<Decoration> decorations) {
        static final Codec<Clip> CODEC = RecordCodecBuilder.create(b -> b.group(
                Codec.INT.fieldOf("embersquesting").forGetter(Clip::version),
                Codec.STRING.fieldOf("chapter").forGetter(Clip::chapter),
                Quest.CODEC.listOf().fieldOf("quests").forGetter(Clip::quests),
                Decoration.CODEC.listOf().optionalFieldOf("decorations", List.of()).forGetter(Clip::decorations))
                .apply(b, Clip::new));
    }

    private EditorClipboard() {}

    /** The copy: the selected {@code ids} as one clip from {@code book}. */
    public static String copy(QuestBook book, Collection<String> ids) {
        return copy(book, ids, List.of());
    }

    /** As {@link #copy}, carrying the selected {@code decorations} along.  */
    public static String copy(QuestBook book, Collection<String> ids, List<Decoration> decorations) {
        // Unknown ids are dropped, and the source chapter is taken from the first quest that was
        // found.
        var quests = ids.stream().map(book::quest).filter(Objects::nonNull).toList();
        var chapter = quests.isEmpty() ? "" : quests.getFirst().chapter();
        return Clip.CODEC.encodeStart(JsonOps.INSTANCE, new Clip(VERSION, chapter, quests, decorations))
                .getOrThrow().toString();
    }

    /**
     * The paste: the ops re-creating {@code text}'s quests and decorations in {@code toChapter},
     * translated so the batch's top-left lands at {@code (x, y)}. Empty on anything that does not
     * parse as a clip.
     */
    public static List<EditOp> paste(QuestBook book, String text, String toChapter, double x, double y) {
        // text that is not JSON is not a clip
        DataResult<Clip> parse;
        try {
            parse = Clip.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(text));
        } catch (JsonParseException malformed) {
            return List.of();
        }
        var clip = parse.result().orElse(null);
        // A wrong version, a failed decode, or a clip with no quests and no decorations all yield
        // no ops.
        if (clip == null || clip.version != VERSION || (clip.quests.isEmpty() && clip.decorations.isEmpty())) return List.of();
        // Decoration positions are floored, so a decoration at 2.5 counts as 2 when the top-left
        // corner is found.
        var dx = x - DoubleStream.concat(clip.quests.stream().mapToDouble(Quest::x),
                clip.decorations.stream().mapToDouble(decoration -> Math.floor(decoration.x()))).min().getAsDouble();
        var dy = y - DoubleStream.concat(clip.quests.stream().mapToDouble(Quest::y),
                clip.decorations.stream().mapToDouble(decoration -> Math.floor(decoration.y()))).min().getAsDouble();
        var ops = new ArrayList<>(place(book, clip.chapter, clip.quests, toChapter, dx, dy));
        var chapter = book.chapters().get(toChapter);
        // Decorations are dropped when the target chapter does not exist.
        if (chapter != null && !clip.decorations.isEmpty()) {
            var list = new ArrayList<Decoration>(chapter.decorations());
            list.addAll(place(chapter.decorations(), clip.decorations, (float) dx, (float) dy));
            ops.add(Decorations.put(chapter, list));
        }
        return ops;
    }

    /**
     * {@code clip}'s decorations shifted by {@code (dx, dy)}, stepped a further quarter tile down
     * and right until none equals one in {@code existing}.
     */
    static List<Decoration> place(
            List<Decoration> existing, List<Decoration> clip, float dx, float dy) {
        var tiles = clip.stream()
                .map(decoration -> Decorations.with(decoration, decoration.x() + dx, decoration.y() + dy, decoration.front()))
                .toList();
        // Recursion ends only when no shifted tile equals an existing one; every step adds 0.25 on
        // both axes.
        return tiles.stream().anyMatch(existing::contains) ? place(existing, clip, dx + 0.25f, dy + 0.25f) : tiles;
    }

    /**
     * Put-ops for {@code quests} from {@code source}, re-id'd into {@code chapter} and shifted by
     * {@code (dx, dy)}.
     */
    static List<EditOp> place(
            QuestBook book, String source, List<Quest> quests, String chapter, double dx, double dy) {
        var prefix = chapter + "/";
        // taken includes ids handed out earlier in this paste, so two clip quests with the same
        // local name get different ids.
        var taken = new HashSet<String>(book.quests().keySet());
        var ids = new HashMap<String, String>();
        for (var quest : quests) {
            // The local part follows the first '/'; an id with no slash is used whole.
            var local = quest.id().substring(quest.id().indexOf('/') + 1);
            var id = prefix + ClientEditor.uniqueId(local, "quest",
                    s -> taken.contains(prefix + s) || ClientEditor.questTaken(book, prefix + s));
            taken.add(id);
            ids.put(quest.id(), id);
        }
        // chapter-local refs are read against the source chapter, then follow the new ids
        UnaryOperator<String> remap = ref -> {
            // Bare refs that do not name a chapter are read against the source chapter. Refs to
            // quests in the clip map to the new ids, and all others stay absolute.
            var full = !ref.contains("/") && Dependencies.chapter(ref) == null ? source + "/" + ref : ref;
            return ids.getOrDefault(full, full);
        };
        var ops = new ArrayList<EditOp>();
        for (var quest : quests) {
            // Aliases are cleared so a pasted copy never claims ids that belong to the original.
            ops.add(new EditOp.PutQuest(new Quest(ids.get(quest.id()), chapter, quest.title(),
                    quest.description(), quest.icon(), quest.x() + dx, quest.y() + dy, quest.deps().map(remap),
                    List.of(), quest.tasks(), quest.rewards(), quest.visibility(), quest.optional(),
                    quest.repeat(), quest.style(), quest.accept(), quest.abandon(), quest.fail(),
                    quest.notices(), quest.tooltip(), quest.icons(), routes(quest, remap, (float) dx, (float) dy),
                    quest.shape(), quest.sequential(), quest.reveal(), quest.layout(), quest.progression(),
                    quest.complete(), quest.unknown(), quest.locked(), quest.start())));
        }
        return ops;
    }

    /**
     * Moves quest {@code questId} into {@code toChapter} under a fresh id there; the old id is kept
     * as an alias. Empty when the quest is missing, already in that chapter, or the chapter does
     * not exist.
     */
    public static List<EditOp> move(QuestBook book, String questId, String toChapter) {
        var quest = book.quest(questId);
        // Moving into the quest's own chapter, or into a missing one, does nothing.
        if (quest == null || quest.chapter().equals(toChapter) || !book.chapters().containsKey(toChapter)) return List.of();
        var prefix = toChapter + "/";
        var local = ClientEditor.uniqueId(
                quest.id().substring(quest.id().indexOf('/') + 1), "quest",
                id -> ClientEditor.questTaken(book, prefix + id));
        // chapter-local refs stop meaning anything one chapter over: make them absolute
        UnaryOperator<String> absolute = dep -> !dep.contains("/") && Dependencies.chapter(dep) == null
                ? quest.chapter() + "/" + dep : dep;
        // The old id becomes an alias, so refs that still use it keep resolving after the move.
        var aliases = Stream.concat(quest.aliases().stream().map(absolute), Stream.of(quest.id())).distinct().toList();
        var routes = new HashMap<String, Route>();
        quest.routes().forEach((dep, route) -> routes.put(absolute.apply(dep), route));
        var moved = new Quest(prefix + local, toChapter, quest.title(), quest.description(), quest.icon(),
                quest.x(), quest.y(), quest.deps().map(absolute), aliases, quest.tasks(), quest.rewards(),
                quest.visibility(), quest.optional(), quest.repeat(), quest.style(), quest.accept(),
                quest.abandon(), quest.fail(), quest.notices(), quest.tooltip(), quest.icons(),
                Map.copyOf(routes), quest.shape(), quest.sequential(), quest.reveal(), quest.layout(),
                quest.progression(), quest.complete(), quest.unknown(), quest.locked(), quest.start());
        // The put comes before the delete, so inverse's movedBack can see the new quest carrying
        // the old id as an alias.
        return List.of(new EditOp.PutQuest(moved), new EditOp.DeleteQuest(quest.id()));
    }

    private static Map<String, Route> routes(Quest quest, UnaryOperator<String> remap, float dx, float dy) {
        var routes = new HashMap<String, Route>();
        quest.routes().forEach((dep, route) -> routes.put(remap.apply(dep), route.shift(dx, dy)));
        return routes;
    }

    /** Copies {@code ids} and pastes them one cell down and right, in the first quest's chapter. */
    public static List<EditOp> duplicate(QuestBook book, Collection<String> ids) {
        var first = ids.stream().map(book::quest).filter(Objects::nonNull).findFirst().orElse(null);
        return first == null ? List.of() : duplicate(book, first.chapter(), ids, List.of());
    }

    /** As {@link #duplicate}, into {@code chapter} and carrying {@code decorations} along.  */
    public static List<EditOp> duplicate(
            QuestBook book, String chapter, Collection<String> ids, List<Decoration> decorations) {
        var quests = ids.stream().map(book::quest).filter(Objects::nonNull).toList();
        if (quests.isEmpty() && decorations.isEmpty()) return List.of();
        var x = DoubleStream.concat(quests.stream().mapToDouble(Quest::x),
                decorations.stream().mapToDouble(decoration -> Math.floor(decoration.x()))).min().getAsDouble();
        var y = DoubleStream.concat(quests.stream().mapToDouble(Quest::y),
                decorations.stream().mapToDouble(decoration -> Math.floor(decoration.y()))).min().getAsDouble();
        // The origin is the floored minimum over quests and decorations, so a duplicate lands one
        // cell down and right of the selection.
        return paste(book, copy(book, ids, decorations), chapter, x + 1, y + 1);
    }

    /** Put a clip of {@code ids} and {@code decorations} from the client's book on the system clipboard. */
    public static void toClipboard(Collection<String> ids, List<Decoration> decorations) {
        Minecraft.getInstance().keyboardHandler.setClipboard(
                copy(ClientQuests.book(), ids, decorations));
    }

    /** The text on the system clipboard, pasted into the client's book at {@code (x, y)}. */
    public static List<EditOp> fromClipboard(String toChapter, double x, double y) {
        return paste(ClientQuests.book(), Minecraft.getInstance().keyboardHandler.getClipboard(), toChapter, x, y);
    }
}
