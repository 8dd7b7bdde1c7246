package dev.pellatec.embersquesting.server;

import dev.pellatec.embersquesting.progress.ProgressStore;
import dev.pellatec.embersquesting.progress.Progression;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.Celebration;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Plain calls that drive a player through the quest book. Arguments are validated here and the
 * work is delegated to {@link QuestEngine} and the other server helpers.
 */
public final class QuestApi {
    private QuestApi() {}

    // Tasks

    /**
     * Adds {@code amount} of progress to the player's custom tasks with the id {@code customId}.
     *
     * @throws IllegalArgumentException on an invalid id or a non-positive amount
     */
    public static void progress(ServerPlayer player, String customId, long amount) {
        Objects.requireNonNull(player, "player");
        // Only checks that the id parses; an id that matches no task is accepted and passed on.
        if (Identifier.tryParse(customId) == null) {
            throw new IllegalArgumentException("Invalid custom task id " + customId);
        }
        // Zero and negative amounts are rejected, so progress can never be taken back through this
        // call.
        if (amount <= 0L) {
            throw new IllegalArgumentException("Progress amount must be positive, got " + amount);
        }
        TaskRunner.custom(player, customId, amount);
    }

    // Celebration

    /** Plays the default celebration for the player. */
    public static void celebrate(ServerPlayer player) {
        Celebrations.celebrate(player, Celebration.DEFAULT);
    }

    /**
     * Plays the celebration of a chapter, with the chapter and its book resolved.
     *
     * @throws IllegalArgumentException on an unknown chapter
     */
    public static void celebrate(ServerPlayer player, String chapter) {
        QuestBook book = ServerQuests.book();
        // chapter() throws on an unknown id first, so value is never null here.
        Chapter value = book.chapters().get(chapter(player, chapter));
        Celebrations.celebrate(player, Celebration.of(book.book(value.book()), value));
    }

    // Quest lifecycle

    /**
     * Completes a quest for the bank the player feeds under the quest's scope (see {@link QuestEngine#complete}).
     *
     * @return the result of {@link QuestEngine#complete}
     * @throws IllegalArgumentException on an unknown quest
     */
    public static boolean complete(ServerPlayer player, String ref) {
        Quest quest = quest(player, ref);
        // The bank follows the quest's scope, so a team or server quest completes for everyone
        // feeding that bank.
        return QuestEngine.complete(player.level().getServer(), Owners.of(player, quest), ref, player);
    }

    /**
     * Accepts a quest for the player.
     *
     * @return the result of {@link QuestEngine#accept}
     * @throws IllegalArgumentException on an unknown quest
     */
    public static boolean accept(ServerPlayer player, String ref) {
        // Called only for its check: it throws on an unknown quest before the engine runs.
        quest(player, ref);
        return QuestEngine.accept(player, ref);
    }

    /**
     * Abandons a quest for the player.
     *
     * @return the result of {@link QuestEngine#abandon}
     * @throws IllegalArgumentException on an unknown quest
     */
    public static boolean abandon(ServerPlayer player, String ref) {
        quest(player, ref);
        // The true flag is passed unchanged to the engine.
        return QuestEngine.abandon(player, ref, true);
    }

    /**
     * Fails a quest for the player through the given trigger.
     *
     * @return the result of {@link QuestEngine#fail}
     * @throws IllegalArgumentException on an unknown quest
     */
    public static boolean fail(ServerPlayer player, String ref, String triggerId) {
        quest(player, ref);
        return QuestEngine.fail(player, ref, triggerId);
    }

    /**
     * Resets a single quest for the player.
     *
     * @return always {@code true}
     * @throws IllegalArgumentException on an unknown quest
     */
    public static boolean reset(ServerPlayer player, String ref) {
        // List.of rejects null, but quest() throws on an unknown ref first.
        QuestEngine.reset(List.of(player), List.of(quest(player, ref)));
        return true;
    }

    // Bulk resets

    /**
     * Resets every quest of one chapter for this player alone (see {@link #reset}).
     * @return the result of {@link QuestEngine#reset}
     * @throws IllegalArgumentException on an unknown chapter
     */
    public static int resetChapter(ServerPlayer player, String chapter) {
        Objects.requireNonNull(player, "player");
        // Unknown chapters are rejected here since chapterQuests is not relied on to fail.
        if (!ServerQuests.book().chapters().containsKey(chapter)) {
            throw new IllegalArgumentException("Unknown chapter " + chapter);
        }
        return QuestEngine.reset(List.of(player), ServerQuests.book().chapterQuests(chapter));
    }

    /**
     * Resets every quest of one book for this player alone (see {@link #reset}).
     * @return the result of {@link QuestEngine#reset}
     * @throws IllegalArgumentException on an unknown book
     */
    public static int resetBook(ServerPlayer player, String book) {
        Objects.requireNonNull(player, "player");
        if (!ServerQuests.book().books().containsKey(book)) {
            throw new IllegalArgumentException("Unknown book " + book);
        }
        return QuestEngine.reset(List.of(player), ServerQuests.book().bookQuests(book));
    }

    /**
     * Resets every quest of every book for this player alone.
     * @return the result of {@link QuestEngine#reset}
     */
    public static int resetAll(ServerPlayer player) {
        Objects.requireNonNull(player, "player");
        return QuestEngine.reset(List.of(player), ServerQuests.book().quests().values());
    }

    // Book

    /**
     * Opens a book for the player with no chapter preselected.
     *
     * @return the result of {@link BookOpeners#open}
     * @throws IllegalArgumentException on an unknown book
     */
    public static boolean open(ServerPlayer player, String book) {
        Objects.requireNonNull(player, "player");
        if (!ServerQuests.book().books().containsKey(book)) {
            throw new IllegalArgumentException("Unknown book " + book);
        }
        // The empty chapter string asks for no preselected chapter.
        return BookOpeners.open(player, book, "");
    }

    // Chapters

    /** Un-hides a chapter for one player. */
    public static boolean showChapter(ServerPlayer player, String chapter) {
        return Chapters.show(player, chapter(player, chapter));
    }

    /** Hides a chapter from one player. */
    public static boolean hideChapter(ServerPlayer player, String chapter) {
        return Chapters.hide(player, chapter(player, chapter));
    }

    /** Whether this chapter is hidden for the player. */
    public static boolean isChapterHidden(ServerPlayer player, String chapter) {
        return Chapters.hidden(player, chapter(player, chapter));
    }

    // Queries

    /** Whether the player has completed or claimed the quest. */
    public static boolean isCompleted(ServerPlayer player, String ref) {
        QuestState state = state(player, ServerQuests.book(), ref);
        // CLAIMED counts as completed, since claiming follows completion.
        return state == QuestState.COMPLETED || state == QuestState.CLAIMED;
    }

    /** The quest's state for the player in lowercase, or {@code "unknown"} for an unrecognised quest. */
    public static String state(ServerPlayer player, String ref) {
        QuestState state = state(player, ServerQuests.book(), ref);
        // Locale.ROOT keeps the lowercase name stable under locales such as Turkish, where "I"
        // would otherwise lowercase to a dotless i.
        return state == null ? "unknown" : state.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Validates and returns the id unchanged, so callers can check and pass it on in one
     * expression.
     */
    private static String chapter(ServerPlayer player, String id) {
        Objects.requireNonNull(player, "player");
        if (!ServerQuests.book().chapters().containsKey(id)) {
            throw new IllegalArgumentException("Unknown chapter " + id);
        }
        return id;
    }

    private static Quest quest(ServerPlayer player, String ref) {
        Objects.requireNonNull(player, "player");
        Quest quest = ServerQuests.book().quest(ref);
        if (quest == null) throw new IllegalArgumentException("Unknown quest " + ref);
        return quest;
    }

    /** The quest's state for the player, or {@code null} for an unrecognised quest. */
    public static @Nullable QuestState state(ServerPlayer player, QuestBook book, String ref) {
        Objects.requireNonNull(player, "player");
        Quest quest = book.quest(ref);
        if (quest == null) return null;
        // Reads through the live player's lookup, so team and server quests report their shared
        // bank's state rather than the player's own.
        return Progression.state(book, Owners.lookup(ProgressStore.get(player.level().getServer()), player),
                quest, player.getUUID());
    }
}
