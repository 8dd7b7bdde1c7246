/*
 * Describes an audio clip on a page and decodes it from a map of fields, filling in defaults for
 * everything except the source. The compact constructor normalises the transcript on every
 * construction, whether the codec, the one-argument constructor or a direct call creates the
 * record. After decoding, the codec hands the record to MediaTrigger.apart with its play and stop
 * trigger lists. options() turns the playback fields into a MediaOptions for the player.
 */
package dev.pellatec.embersquesting.quest.content;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.client.media.MediaOptions;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.util.StringRepresentable;

/** A sound clip with optional transcript and play/stop triggers. */
public record AudioContent(String source,
                           String title,
                           Autoplay autoplay,
                           boolean loop,
                           float volume,
                           double start,
                           double end,
                           OnClose onClose,
                           Optional<Either<String, List<Cue>>> transcript,
                           List<MediaTrigger> playOn,
                           List<MediaTrigger> stopOn) implements Content {
    public static final List<String> EXTENSIONS = List.of(".ogg", ".wav");

    /**
     * Only source is required. Volume outside 0 to 1, or a negative start or end, fails the decode
     * instead of being clamped. The validate step passes the decoded record to MediaTrigger.apart,
     * and the DataResult that call returns decides whether decoding succeeds.
     */
    public static final MapCodec<AudioContent> CODEC = RecordCodecBuilder.<AudioContent>mapCodec(i -> i.group(
            Codec.STRING.fieldOf("source").forGetter(AudioContent::source),
            Codec.STRING.optionalFieldOf("title", "").forGetter(AudioContent::title),
            Autoplay.CODEC.optionalFieldOf("autoplay", Autoplay.OFF).forGetter(AudioContent::autoplay),
            Codec.BOOL.optionalFieldOf("loop", false).forGetter(AudioContent::loop),
            Codec.floatRange(0, 1).optionalFieldOf("volume", 1f).forGetter(AudioContent::volume),
            Codec.doubleRange(0, Double.MAX_VALUE).optionalFieldOf("start", 0d).forGetter(AudioContent::start),
            Codec.doubleRange(0, Double.MAX_VALUE).optionalFieldOf("end", 0d).forGetter(AudioContent::end),
            OnClose.CODEC.optionalFieldOf("on_close", OnClose.STOP).forGetter(AudioContent::onClose),
            Cue.TRACK.optionalFieldOf("transcript").forGetter(AudioContent::transcript),
            MediaTrigger.LIST.optionalFieldOf("play_on", List.of()).forGetter(AudioContent::playOn),
            MediaTrigger.LIST.optionalFieldOf("stop_on", List.of()).forGetter(AudioContent::stopOn)
    ).apply(i, AudioContent::new)).validate(audio -> MediaTrigger.apart(audio, audio.playOn, audio.stopOn));

    /** An empty inline track counts as no track. */
    public AudioContent {
        // A string transcript is always kept. An inline list is kept only when it has at least one
        // cue, so "transcript": [] ends up as Optional.empty() and looks the same as having no
        // transcript. orElseThrow cannot fail here, because an Either that has no left value has a
        // right one.
        transcript = transcript.filter(track -> track.left().isPresent() || !track.right().orElseThrow().isEmpty());
    }

    public AudioContent(String source) {
        // Uses the same defaults as the codec: no title, autoplay off, no loop, full volume, start
        // and end 0, stop on close, no transcript and no triggers.
        this(source, "", Autoplay.OFF, false, 1f, 0, 0, OnClose.STOP, Optional.empty(), List.of(), List.of());
    }

    public MediaOptions options() {
        // Passes loop, volume, start and end through unchanged. The on_close choice becomes a
        // boolean that is true only for CONTINUE.
        return new MediaOptions(loop, volume, false, start, end, onClose == OnClose.CONTINUE);
    }

    @Override
    public ContentType<?> type() {
        return Contents.AUDIO;
    }

    /** Whether a clip stops or keeps playing when its content closes. */
    public enum OnClose implements StringRepresentable {
        STOP,
        CONTINUE;

        public static final Codec<OnClose> CODEC = StringRepresentable.fromEnum(OnClose::values);

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
