package dev.pellatec.embersquesting.quest.content;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A timed line of a transcript. Times are seconds into the clip; a zero {@code until} means the next cue's start, and the last cue then runs on. */
public record Cue(double t, double until, String text) {
    /**
     * Matches an SRT timing line, hours:minutes:seconds then a comma or dot and milliseconds, with
     * anything after the end time ignored. For example, 00:01:02,500 is 62.5 seconds.
     */
    private static final Pattern TIME = Pattern.compile(
            "(\\d{1,5}):(\\d{2}):(\\d{2})[,.](\\d{3})\\s*-->\\s*(\\d{1,5}):(\\d{2}):(\\d{2})[,.](\\d{3}).*");

    public static final Codec<Cue> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.doubleRange(0, Double.MAX_VALUE).fieldOf("t").forGetter(Cue::t),
            Codec.doubleRange(0, Double.MAX_VALUE).optionalFieldOf("until", 0d).forGetter(Cue::until),
            Codec.STRING.fieldOf("text").forGetter(Cue::text)
    ).apply(i, Cue::new));

    /** Either a string, or the cues written out inline. */
    public static final Codec<Either<String, List<Cue>>> TRACK = Codec.either(Codec.STRING, CODEC.listOf());

    public static List<Cue> srt(String text) {
        List<Cue> cues = new ArrayList<>();
        // A byte order mark and CR characters are removed, so CRLF files split the same way as LF
        // files.
        String[] lines = text.replace("\uFEFF", "").replace("\r", "").split("\n");
        for (int i = 0; i < lines.length; i++) {
            Matcher time = TIME.matcher(lines[i].trim());
            if (!time.matches()) {
                continue;
            }

            StringBuilder body = new StringBuilder();
            // The cue text runs until the first blank line, and its lines are joined with
            // newlines.
            while (i + 1 < lines.length && !lines[i + 1].isBlank()) {
                body.append(body.isEmpty() ? "" : "\n").append(lines[++i].trim());
            }

            // A timing line with no text after it gives no cue.
            if (!body.isEmpty()) {
                cues.add(new Cue(seconds(time, 1), seconds(time, 5), body.toString()));
            }
        }

        // The search in active relies on the cues being sorted by start.
        cues.sort(Comparator.comparingDouble(Cue::t));
        return cues;
    }

    /** The index of the cue on air at {@code seconds}, or -1 between cues and past the end. */
    public static int active(List<Cue> cues, double seconds) {
        // Scanning from the end finds the latest cue that has started. An until not past t counts
        // as unset and is read as the next cue's start, or as running on forever for the last cue.
        for (int i = cues.size() - 1; i >= 0; i--) {
            Cue cue = cues.get(i);
            if (cue.t() <= seconds) {
                double until = cue.until() > cue.t() ? cue.until()
                        : i + 1 < cues.size() ? cues.get(i + 1).t() : Double.MAX_VALUE;
                return seconds < until ? i : -1;
            }
        }

        return -1;
    }

    private static double seconds(Matcher time, int group) {
        // Groups from group to group+3 are hours, minutes, seconds and milliseconds. Five-digit
        // hours times 3600 still fit in an int.
        return Integer.parseInt(time.group(group)) * 3600
                + Integer.parseInt(time.group(group + 1)) * 60
                + Integer.parseInt(time.group(group + 2))
                + Integer.parseInt(time.group(group + 3)) / 1000d;
    }
}
