package dev.pellatec.embersquesting.quest.content;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.client.media.MediaOptions;

import java.util.List;
import java.util.Optional;

import net.minecraft.util.StringRepresentable;

/**
 * A video quest content item, played from {@link #source}.
 *
 * <p><b>width</b>/<b>height</b> bound the on-screen frame (0 when unset); <b>align</b> the block
 * alignment; <b>autoplay</b> when playback starts; <b>loop</b>, <b>muted</b> and <b>volume</b> (0..1)
 * the sound and repeat; <b>controls</b> whether the transport bar shows; <b>fit</b> contain or cover;
 * <b>start</b>/<b>end</b> the played range (0 to disable); <b>captions</b> a track reference or an
 * inline cue list; and <b>play_on</b>/<b>stop_on</b> the triggers that play or stop it.
 */
public record VideoContent(String source, Optional<String> poster, int width, int height, Align align,
                           Autoplay autoplay, boolean loop, boolean muted, float volume, boolean controls,
                           Fit fit, double start, double end, Optional<Either<String, List<Cue>>> captions,
                           List<MediaTrigger> playOn, List<MediaTrigger> stopOn) implements Content {

    public static final List<String> EXTENSIONS = List.of(".mpg", ".mpeg");

    /**
     * The widest a video is drawn when it fills the column.
     */
    public static final int FILL_WIDTH = 256;

    /**
     * Width, height, start and end all default to 0, volume to 1 and controls to true, matching
     * the three-argument constructor below.
     */
    public static final MapCodec<VideoContent> CODEC = RecordCodecBuilder.<VideoContent>mapCodec(
            instance -> instance.group(
                    Codec.STRING.fieldOf("source").forGetter(VideoContent::source),
                    Codec.STRING.optionalFieldOf("poster").forGetter(VideoContent::poster),
                    Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("width", 0).forGetter(VideoContent::width),
                    Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("height", 0).forGetter(VideoContent::height),
                    Align.CODEC.optionalFieldOf("align", Align.CENTER).forGetter(VideoContent::align),
                    Autoplay.CODEC.optionalFieldOf("autoplay", Autoplay.OFF).forGetter(VideoContent::autoplay),
                    Codec.BOOL.optionalFieldOf("loop", false).forGetter(VideoContent::loop),
                    Codec.BOOL.optionalFieldOf("muted", false).forGetter(VideoContent::muted),
                    Codec.floatRange(0f, 1f).optionalFieldOf("volume", 1f).forGetter(VideoContent::volume),
                    Codec.BOOL.optionalFieldOf("controls", true).forGetter(VideoContent::controls),
                    Fit.CODEC.optionalFieldOf("fit", Fit.CONTAIN).forGetter(VideoContent::fit),
                    Codec.doubleRange(0, Double.MAX_VALUE).optionalFieldOf("start", 0d).forGetter(VideoContent::start),
                    Codec.doubleRange(0, Double.MAX_VALUE).optionalFieldOf("end", 0d).forGetter(VideoContent::end),
                    Cue.TRACK.optionalFieldOf("captions").forGetter(VideoContent::captions),
                    MediaTrigger.LIST.optionalFieldOf("play_on", List.of()).forGetter(VideoContent::playOn),
                    MediaTrigger.LIST.optionalFieldOf("stop_on", List.of()).forGetter(VideoContent::stopOn))
                    .apply(instance, VideoContent::new))
            // A video cannot both play itself on a cue and exist to be stopped by one.
            .validate(video -> MediaTrigger.apart(video, video.playOn, video.stopOn));

    /**
     * Runs for every construction path, codec included, so an empty inline cue list is dropped to
     * Optional.empty before any caller sees it.
     */
    public VideoContent {
        // An empty inline cue list counts as no captions at all.
        captions = captions.filter(c -> c.left().isPresent() || !c.right().orElseThrow().isEmpty());
    }

    /**
     * Zero width and height mean unset, so the frame size is left to the video itself.
     */
    public VideoContent(String source) {
        this(source, 0, 0);
    }

    public VideoContent(String source, int width, int height) {
        this(source, Optional.empty(), width, height, Align.CENTER, Autoplay.OFF, false, false, 1f, true,
                Fit.CONTAIN, 0, 0, Optional.empty(), List.of(), List.of());
    }

    /**
     * The footprint of a card that fills the column, from its native pixels. Videos no wider than
     * {@link #FILL_WIDTH} keep their size; wider ones come down to it, the height following the
     * aspect and never dropping below 1.
     */
    public static int[] fill(int pixelWidth, int pixelHeight) {
        // Narrow videos pass through untouched, zero or negative widths included, which also keeps
        // the division below from seeing zero.
        if (pixelWidth <= FILL_WIDTH) return new int[]{pixelWidth, pixelHeight};
        // The product is formed in int before the float cast, so very tall sources can overflow;
        // e.g. 512x288 gives 256 by round(73728/512) = 144.
        return new int[]{FILL_WIDTH, Math.max(1, Math.round((float) (pixelHeight * FILL_WIDTH) / pixelWidth))};
    }

    /**
     * The playback options handed to the decoder.
     */
    public MediaOptions options() {
        // The last flag is always false here, whatever this content's fields say.
        return new MediaOptions(loop, volume, muted, start, end, false);
    }

    @Override
    public ContentType<?> type() {
        return Contents.VIDEO;
    }

    public enum Fit implements StringRepresentable {
        CONTAIN, COVER;

        public static final Codec<Fit> CODEC = StringRepresentable.fromEnum(Fit::values);

        @Override
        public String getSerializedName() {
            // Serialized names are the lowercase constant names, so authored values are "contain"
            // and "cover".
            return name().toLowerCase();
        }
    }
}
