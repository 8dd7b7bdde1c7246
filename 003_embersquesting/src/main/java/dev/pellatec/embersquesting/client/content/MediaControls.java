package dev.pellatec.embersquesting.client.content;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.event.HoverTooltips;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.datafixers.util.Either;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.client.media.MediaOptions;
import dev.pellatec.embersquesting.client.media.MediaPlayer;
import dev.pellatec.embersquesting.client.media.MediaSession;
import dev.pellatec.embersquesting.quest.content.Cue;
import dev.pellatec.embersquesting.quest.content.VideoContent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

import org.jetbrains.annotations.Nullable;

/**
 * The transport row under a media player: play, seek track, clock, mute and volume. The clock and
 * the volume track are hidden once the row is too narrow for them.
 */
public final class MediaControls {
    /**
     * Seconds moved by one arrow key press.
     */
    static final double SKIP = 5;

    /**
     * Width in pixels kept for the volume track in the row's width budget.
     */
    private static final int VOLUME = 28;

    final UIElement bar = new UIElement().addClass("eq_media_bar");
    private final MediaPlayer player;
    private final Button play;
    private final Button mute;
    private final UIElement seek = new UIElement().addClass("eq_media_seek");
    private final UIElement seekFill = new UIElement().addClass("eq_media_fill");
    private final UIElement volume = new UIElement().addClass("eq_media_volume");
    private final UIElement volumeFill = new UIElement().addClass("eq_media_fill");
    private final Label time = new Label();
    private final int roomTime;
    private final int roomVolume;

    /** The release point while a seek drag is in flight, where the bar shows rather than the stream. */
    private double scrub = Double.NaN;

    /**
     * -1 is below any real fill, so the first tick always lays out both fills.
     */
    private float seekShown = -1;
    private float volumeShown = -1;
    private String timeShown = "";

    MediaControls(MediaPlayer player, @Nullable Button end) {
        this.player = player;
        this.play = button("eq_sc_play", () -> playing()
            ? "embersquesting.media.pause" : "embersquesting.media.play", this::toggle);
        this.mute = button("eq_media_sound", () -> silent()
            ? "embersquesting.media.unmute" : "embersquesting.media.mute", this::mute);

        track(seek, seekFill);
        track(volume, volumeFill);

        seek.addEventListener("mouseDown", e -> {
            // A seek drag needs a playable range. When the duration is not past the start, the
            // track takes no grab.
            if (e.button != 0 || player.duration() <= player.options().start()) {
                return;
            }
            e.stopPropagation();
            scrub = seekAt(e.x);
            // Start a drag so moves and the release are tracked even after the pointer leaves the
            // track.
            seek.startDrag(seek, null);
        });
        seek.addEventListener("dragSourceUpdate", e -> {
            if (e.dragHandler.draggingObject == seek) {
                scrub = seekAt(e.x);
            }
        });
        // A release anywhere still belongs to the drag that started here, so it seeks.
        seek.addEventListener("dragEnd", e -> {
            if (e.dragHandler.draggingObject == seek && !Double.isNaN(scrub)) {
                player.seek(scrub);
                scrub = Double.NaN;
            }
        });

        volume.addEventListener("mouseDown", e -> {
            if (e.button != 0) {
                return;
            }
            e.stopPropagation();
            volumeAt(e.x);
            volume.startDrag(volume, null);
        });
        volume.addEventListener("dragSourceUpdate", e -> {
            if (e.dragHandler.draggingObject == volume) {
                volumeAt(e.x);
            }
        });
        volume.addEventListener("hoverTooltips", e -> e.hoverTooltips = new HoverTooltips(
            List.of(Component.translatable("embersquesting.media.volume",
                Math.round(player.volume() * 100))),
            null, null, null, null));

        // Reserve the clock's width for the full span, so the row does not shift as the time changes.
        time.addClass("eq_media_time");
        time.setAllowHitTest(false);
        // Clamped at zero so an unknown or short duration still gives a valid clock width.
        var span = Math.max(0, player.duration() - player.options().start());
        // 4 pixels of padding on the measured text.
        var timeWidth = Minecraft.getInstance().font.width(clock(span, span)) + 4;
        time.layout(l -> l.width(timeWidth));

        bar.addChildren(play, seek, time, mute, volume);
        if (end != null) {
            bar.addChild(end);
        }

        // Row widths needed before the clock, and then also the volume track, can show.
        var buttons = end == null ? 2 : 3;
        // For example, with an end button (3 buttons) and a 40 px clock: 2 + 48 + 24 + 8 + 40 + 2
        // = 124 px before the clock shows, and 154 px before the volume track shows too.
        this.roomTime = 2 + buttons * 16 + 24 + 2 * (buttons + 1) + timeWidth + 2;
        this.roomVolume = roomTime + VOLUME + 2;
        tick();
    }

    static Button button(String cls, Supplier<String> tip, Runnable action) {
        var button = new Button().noText();
        button.addClass("eq_icon_btn").addClass("eq_media_btn").addClass(cls);
        button.setOnClick(e -> action.run());
        button.addEventListener("hoverTooltips", e -> e.hoverTooltips = new HoverTooltips(
            List.of(Component.translatable(tip.get())), null, null, null, null));
        return button;
    }

    private static void track(UIElement host, UIElement fill) {
        var line = new UIElement().addClass("eq_media_track");
        line.setAllowHitTest(false);
        fill.setAllowHitTest(false);
        fill.layout(l -> l.heightPercent(100).widthPercent(0));
        line.addChild(fill);
        host.addChild(line);
    }

    void toggle() {
        if (playing()) {
            player.pause();
        } else {
            player.play();
        }
    }

    /**
     * Handles a transport key: space toggles play, M toggles mute, the arrows skip. Returns whether
     * the key was used.
     */
    boolean key(int code) {
        switch (code) {
            case InputConstants.KEY_SPACE -> toggle();
            case InputConstants.KEY_M -> mute();
            case InputConstants.KEY_RIGHT -> player.seek(skip(
                player.position(), SKIP, player.options().start(), player.duration()));
            case InputConstants.KEY_LEFT -> player.seek(skip(
                player.position(), -SKIP, player.options().start(), player.duration()));
            default -> {
                return false;
            }
        }
        return true;
    }

    void tick() {
        SceneView.swap(play, playing(), "eq_sc_pause", "eq_sc_play");
        SceneView.swap(mute, silent(), "eq_media_muted", "eq_media_sound");

        var start = player.options().start();
        var end = player.duration();
        // While a drag is in flight the fill follows the pointer, not the stream.
        var at = Double.isNaN(scrub) ? player.position() : scrub;
        seekShown = fill(seekFill, fraction(at, start, end), seekShown);
        volumeShown = fill(volumeFill, player.muted() ? 0 : player.volume(), volumeShown);
        // The clock reads across the span the seek track covers, so both move together.
        var shown = end > start ? clock(at - start, end - start) : time(at - start);
        if (!shown.equals(timeShown)) {
            timeShown = shown;
            time.setText(Component.literal(shown));
        }

        // Nothing to decide until the row has been laid out.
        var bar = this.bar.getSizeWidth();
        if (bar > 0) {
            // The row hides the clock first and the volume track next, as the width falls below
            // each threshold.
            SceneView.show(time, bar >= roomTime);
            SceneView.show(volume, bar >= roomVolume);
        }
    }

    private boolean playing() {
        return player.state() == MediaPlayer.State.PLAYING;
    }

    private boolean silent() {
        return player.muted() || player.volume() <= 0;
    }

    private void mute() {
        if (silent()) {
            player.setMuted(false);
            if (player.volume() <= 0) {
                // Silent at zero volume, so unmuting has to give something to hear.
                player.setVolume(1);
            }
        } else {
            player.setMuted(true);
        }
    }

    private double seekAt(float x) {
        return seekTo(x - seek.getPositionX(), seek.getSizeWidth(), player.options().start(), player.duration());
    }

    private void volumeAt(float x) {
        // The volume is set from where the pointer sits on the track, clamped to 0 through 1.
        player.setVolume((float) fraction(x - volume.getPositionX(), 0, volume.getSizeWidth()));
        // Grabbing the volume track has to produce sound, or turning it up looks broken.
        player.setMuted(false);
    }

    /**
     * Skips the layout change while the fill still reads the same, so the tick does not reflow the
     * row on frames where nothing visible changed.
     */
    private static float fill(UIElement fill, double fraction, float shown) {
        var next = (float) (fraction * 100);
        // Changes under 0.1 percent are skipped as invisible.
        if (Math.abs(next - shown) < 0.1f) {
            return shown;
        }
        fill.layout(l -> l.widthPercent(next));
        return next;
    }

    /** Adopts the player for a source, or null if the source is not a valid id. */
    @Nullable
    static MediaPlayer adopt(String source, MediaOptions options) {
        var id = Identifier.tryParse(source);
        return id == null ? null : MediaSession.adopt(id, options);
    }

    /** Reads the captions named by the spec, in either shape it is written in. */
    static List<Cue> cues(Optional<Either<String, List<Cue>>> track) {
        // A string names an SRT resource to read. A list is inline cues, used as they are. No
        // track at all gives no captions.
        return track.map(e -> e.map(MediaControls::srt, cues -> cues)).orElse(List.of());
    }

    private static List<Cue> srt(String source) {
        var id = Identifier.tryParse(source);
        var resource = id == null ? Optional.<Resource>empty()
            : Minecraft.getInstance().getResourceManager().getResource(id);
        // A missing or unparsable captions id logs a warning and gives no captions instead of
        // failing the view.
        if (resource.isEmpty()) {
            Constants.LOGGER.warn("Missing captions {}", source);
            return List.of();
        }
        try (var stream = resource.get().open()) {
            return Cue.srt(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            Constants.LOGGER.warn("Could not read captions {}: {}", source, e.getMessage());
            return List.of();
        }
    }

    /** Whether a media player view sits under the cursor and so takes the transport keys. */
    public static boolean listening(UIElement focused) {
        return (focused instanceof VideoPlayerView || focused instanceof AudioPlayerView)
            && focused.isSelfOrChildHover();
    }

    /**
     * Whether a view can show anything, meaning it has a size and overlaps every enclosing
     * scroller's viewport and the root.
     */
    static boolean visible(UIElement view) {
        var x = view.getPositionX();
        var y = view.getPositionY();
        var wide = view.getSizeWidth();
        var high = view.getSizeHeight();
        if (wide <= 0 || high <= 0) {
            return false;
        }
        var root = view;
        for (UIElement e = view.getParent(); e != null; e = e.getParent()) {
            root = e;
            if (e instanceof ScrollerView scroller) {
                // Each scroller clips by its viewport, so a view outside any of them is hidden
                // even when it lies inside the root.
                var port = scroller.viewPort;
                if (!overlaps(x, y, wide, high, port.getPositionX(), port.getPositionY(),
                    port.getSizeWidth(), port.getSizeHeight())) {
                    return false;
                }
            }
        }
        // Clipped to the root too.
        var rx = root.getPositionX();
        var ry = root.getPositionY();
        var rw = root.getSizeWidth();
        var rh = root.getSizeHeight();
        return overlaps(x, y, wide, high, rx, ry, rw, rh);
    }

    static boolean overlaps(float x, float y, float w, float h, float ox, float oy, float ow, float oh) {
        // Edges that only touch don't count: the ranges must truly overlap.
        return x < ox + ow && ox < x + w && y < oy + oh && oy < y + h;
    }

    /** A position as a clock. The hour only joins once there is one. */
    static String time(double seconds) {
        // Negative input clamps to 0:00. For example, 3725 seconds gives 1:02:05 and 125 seconds
        // gives 2:05.
        long whole = (long) Math.max(0, Math.floor(seconds));
        long s = whole % 60;
        long m = whole / 60 % 60;
        long h = whole / 3600;
        return h >= 1
            ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
            : String.format(Locale.ROOT, "%d:%02d", m, s);
    }

    /** The position over the span the seek track covers, so the two readings reconcile. */
    static String clock(double at, double span) {
        return time(at) + " / " + time(span);
    }

    /** A position's place along the track, where an unplayable range reads as the start. */
    static double fraction(double position, double start, double end) {
        return end <= start ? 0 : Math.max(0, Math.min(1, (position - start) / (end - start)));
    }

    /** The position under a pointer {@code local} pixels into a track {@code width} wide. */
    static double seekTo(float local, float width, double start, double end) {
        if (width <= 0 || end <= start) {
            return start;
        }
        // For example, 50 px into a 200 px track over 10 to 30 seconds gives 10 + 0.25 * 20 = 15.
        return start + Math.max(0f, Math.min(1f, local / width)) * (end - start);
    }

    /**
     * The position one step along, clamped to the playable range. When the length is unknown only
     * the start bounds it.
     */
    static double skip(double position, double by, double start, double end) {
        var to = Math.max(start, position + by);
        // With no known end, only the start bounds the step.
        return end > start ? Math.min(to, end) : to;
    }

    /**
     * The frame's ratio: the authored size, then the video, then the poster, then 16:9.
     */
    static float aspect(VideoContent content, int width, int height, int posterWidth, int posterHeight) {
        if (content.width() > 0 && content.height() > 0) {
            return (float) content.width() / content.height();
        }
        if (width > 0 && height > 0) {
            return (float) width / height;
        }
        if (posterWidth > 0 && posterHeight > 0) {
            return (float) posterWidth / posterHeight;
        }
        return 16f / 9f;
    }

    /**
     * An image fit entirely inside the space, centred. Returned as {@code {x, y, width, height}}.
     */
    static float[] contain(int imageW, int imageH, float spaceW, float spaceH) {
        // For example, a 1600x900 image in a 400x400 space takes the smaller scale, 0.25, giving
        // 400x225 at y 87.5.
        var scale = Math.min(spaceW / imageW, spaceH / imageH);
        var width = imageW * scale;
        var height = imageH * scale;
        return new float[]{(spaceW - width) / 2, (spaceH - height) / 2, width, height};
    }

    /**
     * The part of an image that fills a space with nothing left over, as {@code {x, y, width,
     * height}}.
     */
    static int[] cover(int imageW, int imageH, float spaceW, float spaceH) {
        // The larger scale fills the space, and the centred crop is measured in image pixels. For
        // example, 1600x900 into 400x400 takes scale 0.444, giving a 900x900 crop at x 350.
        var scale = Math.max(spaceW / imageW, spaceH / imageH);
        int width = Math.max(1, Math.min(imageW, Math.round(spaceW / scale)));
        int height = Math.max(1, Math.min(imageH, Math.round(spaceH / scale)));
        return new int[]{(imageW - width) / 2, (imageH - height) / 2, width, height};
    }
}
