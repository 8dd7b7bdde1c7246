package dev.pellatec.embersquesting.quest.content;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public enum MediaFormat {
    MPEG1("MPEG-1 video", ".mpg"),
    MPEG2("MPEG-2 video", ""),
    MPEG_STREAM("a bare MPEG video stream", ""),
    VORBIS("Ogg Vorbis audio", ".ogg"),
    OGG("Ogg audio that is not Vorbis", ""),
    WAV("WAV audio", ".wav"),
    MP4("MP4 or MOV video", ""),
    MATROSKA("WebM or MKV video", ""),
    MP3("MP3 audio", ""),
    UNKNOWN("not a recognized media file", "");

    public static final int HEAD = 65536;
    public static final int MAX_BYTES = 256 * 1024 * 1024;
    public static final int MAX_WIDTH = 1920;
    public static final int MAX_HEIGHT = 1080;
    public static final String SUPPORTED = "videos must be MPEG-1 video with MP2 audio in a .mpg file, audio must be Ogg Vorbis or WAV, up to 256 MB and 1920x1080";

    public final String label;
    public final String extension;

    MediaFormat(String label, String extension) {
        this.label = label;
        this.extension = extension;
    }

    public String key() {
        return "embersquesting.media.format." + name().toLowerCase(Locale.ROOT);
    }

    public boolean plays(boolean video) {
        return video ? this == MPEG1 : this == VORBIS || this == WAV;
    }

    public static MediaFormat sniff(byte[] b, int n) {
        if (n >= 4 && start(b, 0, 0xB3)) return MPEG_STREAM;
        if (text(b, n, 0, "OggS")) return find(b, n, "\u0001vorbis") ? VORBIS : OGG;
        if (text(b, n, 0, "RIFF") && text(b, n, 8, "WAVE")) return WAV;
        if (text(b, n, 4, "ftyp")) return MP4;
        if (n >= 4 && (b[0] & 0xFF) == 0x1A && (b[1] & 0xFF) == 0x45 && (b[2] & 0xFF) == 0xDF && (b[3] & 0xFF) == 0xA3) return MATROSKA;
        // ID3 tag or an MPEG audio frame sync
        if (text(b, n, 0, "ID3") || (n >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xE6) == 0xE2)) return MP3;

        // Pack header: MPEG-2 marker bits or a sequence extension mean MPEG-2
        for (int at = 0; at + 4 < n; at++) {
            if (start(b, at, 0xBA)) {
                return (b[at + 4] & 0xC0) == 0x40 || sequenceExtension(b, n) ? MPEG2 : (b[at + 4] & 0xF0) == 0x20 ? MPEG1 : UNKNOWN;
            }
        }

        return UNKNOWN;
    }

    public static int @Nullable [] videoSize(byte[] b, int n) {
        for (int at = 0; at + 6 < n; at++) {
            if (start(b, at, 0xB3)) {
                int x = b[at + 4] & 0xFF;
                int y = b[at + 5] & 0xFF;
                int width = x << 4 | y >> 4;
                int height = (y & 0xF) << 8 | b[at + 6] & 0xFF;
                return width > 0 && height > 0 ? new int[]{width, height} : null;
            }
        }

        return null;
    }

    public static byte[] head(InputStream in) throws IOException {
        return in.readNBytes(HEAD);
    }

    public static byte[] head(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            return head(in);
        }
    }

    public static @Nullable String problem(byte[] head, long bytes, boolean video) {
        MediaFormat format = sniff(head, head.length);
        if (!format.plays(video)) return "is " + format.label + ", which does not play";
        if (bytes > MAX_BYTES) return "is larger than 256 MB";

        int[] size = format == MPEG1 ? videoSize(head, head.length) : null;
        if (size != null && (size[0] > MAX_WIDTH || size[1] > MAX_HEIGHT)) {
            return "is " + size[0] + "x" + size[1] + ", larger than 1920x1080";
        }

        return null;
    }

    private static boolean start(byte[] b, int at, int code) {
        return b[at] == 0 && b[at + 1] == 0 && b[at + 2] == 1 && (b[at + 3] & 0xFF) == code;
    }

    private static boolean sequenceExtension(byte[] b, int n) {
        for (int at = 0; at + 4 < n; at++) {
            if (start(b, at, 0xB5) && (b[at + 4] & 0xF0) == 0x10) return true;
        }

        return false;
    }

    private static boolean text(byte[] b, int n, int at, String text) {
        if (at + text.length() > n) return false;

        for (int i = 0; i < text.length(); i++) {
            if (b[at + i] != (byte) text.charAt(i)) return false;
        }

        return true;
    }

    private static boolean find(byte[] b, int n, String text) {
        for (int at = 0; at + text.length() <= n; at++) {
            if (text(b, n, at, text)) return true;
        }

        return false;
    }
}
