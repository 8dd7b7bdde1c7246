package dev.pellatec.embersquesting.client.media;

import com.mojang.datafixers.util.Either;

import dev.pellatec.embersquesting.progress.QuestProgress;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.content.AudioContent;
import dev.pellatec.embersquesting.quest.content.Content;
import dev.pellatec.embersquesting.quest.content.MediaTrigger;
import dev.pellatec.embersquesting.quest.content.VideoContent;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Turns changes in quest progress into media triggers and fires them at a quest's media lines.
 */
public final class MediaTriggers {
    /**
     * Static helpers only, never instantiated.
     */
    private MediaTriggers() {}

    /**
     * The triggers between the previous progress {@code old}, null when there is none, and {@code now}.
     *
     * <p>{@code was} and {@code state} are the quest states before and after.</p>
     */
    public static Set<MediaTrigger> events(@Nullable QuestProgress old, QuestProgress now,
                                           @Nullable QuestState was, @Nullable QuestState state) {
        Set<MediaTrigger> events = EnumSet.noneOf(MediaTrigger.class);
        // With no previous progress everything counts as not yet done, so true fields in now raise
        // their triggers.
        boolean accepted = old != null && old.accepted;
        boolean started = old != null && old.started();
        if (!accepted && now.accepted) events.add(MediaTrigger.ACCEPTED);
        if (!started && now.started()) events.add(MediaTrigger.STARTED);
        if (was != null && state != null && was != state) {
            // Reaching COMPLETED or any later state counts as completing.
            if (was.compareTo(QuestState.COMPLETED) < 0 && state.compareTo(QuestState.COMPLETED) >= 0)
                events.add(MediaTrigger.COMPLETED);
            if (state == QuestState.CLAIMED) events.add(MediaTrigger.CLAIMED);
        }
        // A failure shows as a FAILED state or as a higher failure count.
        boolean failed = was != null && was != QuestState.FAILED && state
                == QuestState.FAILED || now.failures > (old == null ? 0 : old.failures);
        if (failed) events.add(MediaTrigger.FAILED);
        else if (old != null && (started && !now.started() && !now.completed && now.completions == 0 || old.completed && !now.completed))
            events.add(MediaTrigger.RESET);
        return events;
    }

    /** Offers the events to the quest's audio and video lines. */
    public static void fire(Quest quest, Set<MediaTrigger> events) {
        if (events.isEmpty()) return;
        // Only lines holding Content are offered; text lines are skipped.
        for (Either<String, Content> line : quest.description()) {
            Content content = line.right().orElse(null);
            if (content instanceof AudioContent audio)
                cue(audio.source(), audio.playOn(), audio.stopOn(), events, source -> MediaSession.start(
                        source, audio.options()));
            else if (content instanceof VideoContent video)
                cue(video.source(), video.playOn(), video.stopOn(), events, MediaSession::arm);
        }
    }

    /** A stop wins over a cued start. */
    private static void cue(String source, List<MediaTrigger> playOn, List<MediaTrigger> stopOn, Set<MediaTrigger> events, Consumer<Identifier> play) {
        Identifier id = Identifier.tryParse(source);
        // An unparseable source is ignored instead of throwing.
        if (id == null) return;
        if (stopOn.stream().anyMatch(events::contains)) MediaSession.stop(id);
        else if (playOn.stream().anyMatch(events::contains)) play.accept(id);
    }
}
