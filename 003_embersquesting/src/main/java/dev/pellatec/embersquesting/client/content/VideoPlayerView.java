/*
 * Plays a video quest element: a screen child shows either a poster or the player's video texture
 * fitted into it, with a play badge, a buffering label, a caption line and an optional controls
 * bar on top. Views come from build, which adopts a running player or defers to a MediaSlot that
 * constructs the view once a player opens, and from zoomed, which makes a full-size copy sharing
 * the same player. An "owner" view releases its player when removed and reopens it if it closes,
 * while zoomed copies do neither. Each tick re-derives layout height, autoplay,
 * poster-versus-video, badge, buffering and caption state from the player.
 */
package dev.pellatec.embersquesting.client.content;

import com.lowdragmc.lowdraglib2.gui.texture.SpriteTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;

import dev.pellatec.embersquesting.client.ClientSettings;
import dev.pellatec.embersquesting.client.editor.EditorLayers;
import dev.pellatec.embersquesting.client.image.Animated;
import dev.pellatec.embersquesting.client.image.Images;
import dev.pellatec.embersquesting.client.media.MediaPlayer;
import dev.pellatec.embersquesting.client.media.MediaSession;
import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.quest.content.Autoplay;
import dev.pellatec.embersquesting.quest.content.Cue;
import dev.pellatec.embersquesting.quest.content.VideoContent;
import dev.vfyjxf.taffy.style.AlignContent;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.TaffyPosition;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

public final class VideoPlayerView extends UIElement {
    // Height of the controls bar; captions are lifted above it when controls are shown.
    private static final int BAND = 16;

    private final VideoContent content;
    private final MediaPlayer player;
    private final List<Cue> cues;
    private final UIElement screen = new UIElement().addClass("eq_media_screen");
    private final UIElement picture = new UIElement().addClass("eq_media_picture");
    private final UIElement badge = new UIElement().addClass("eq_media_badge");
    private final Label wait = new Label();
    private final Label caption = new Label();

    @Nullable
    private final MediaControls controls;

    @Nullable
    private final SpriteTexture video;

    @Nullable
    private final SpriteTexture poster;

    private final int posterWidth;
    private final int posterHeight;
    private final boolean fill;
    /**
     * False for zoomed copies, which borrow a player owned by another view.
     */
    private final boolean owner;
    /**
     * Width divided by height, taken from the content or the player's or poster's dimensions;
     * every height derivation below divides by it.
     */
    private final float aspect;

    @Nullable
    private final String key;

    @Nullable
    private SpriteTexture shown;

    /**
     * Screen size at the last fit; together with shown it lets fit skip redundant relayouts.
     */
    private float fitWidth;
    private float fitHeight;
    private boolean autoplayed;
    /**
     * Latches true once playback has begun, after which the poster is never shown again.
     */
    private boolean started;
    /**
     * Index of the caption cue currently displayed, or -1 for none.
     */
    private int cue = -1;

    private VideoPlayerView(
            VideoContent content,
            MediaPlayer player,
            List<Cue> cues,
            boolean fill,
            boolean owner,
            @Nullable Runnable close,
            @Nullable String key) {
        this.content = content;
        this.player = player;
        this.cues = cues;
        this.key = key;

        addClass("eq_media").addClass("eq_media_video");

        // Audio-only players give no texture, so fit will keep the picture hidden.
        video = player.hasVideo() ? SpriteTexture.of(player.texture()) : null;
        Animated still = content.poster()
                .map(Identifier::tryParse)
                .map(Images::get)
                .orElse(null);
        poster = still == null ? null : SpriteTexture.of(still.texture(0));
        posterWidth = still == null ? 0 : still.width();
        posterHeight = still == null ? 0 : still.height();
        // A player that is already playing or has moved past the content start counts as started,
        // so a resumed or shared player skips the poster.
        started = player.state() != MediaPlayer.State.PAUSED || player.position() > content.start();
        this.fill = fill;
        this.owner = owner;
        aspect = MediaControls.aspect(content, player.width(), player.height(), posterWidth, posterHeight);
        // Falls back to height times aspect, e.g. height 90 with aspect 16/9 gives width 160. If
        // both are zero, the percent-width branch is used.
        float width = content.width() > 0 ? content.width() : content.height() * aspect;
        layout(l -> {
            if (fill) {
                l.widthPercent(100).heightPercent(100);
            } else if (width > 0) {
                // The max-width cap can shrink the width below the given value; tick then corrects
                // the height to keep the aspect.
                l.width(width).height(width / aspect).maxWidthPercent(100);
            } else {
                l.widthPercent(100).aspectRatio(aspect);
            }
            l.flexShrink(0);
        });

        screen.layout(l -> l.positionType(TaffyPosition.ABSOLUTE)
                .left(0)
                .top(0)
                .widthPercent(100)
                .heightPercent(100)
                .justifyContent(AlignContent.CENTER)
                .alignItems(AlignItems.CENTER));

        picture.layout(l -> l.positionType(TaffyPosition.ABSOLUTE));
        picture.setAllowHitTest(false);
        // Hidden until fit has a texture and a nonzero size to place.
        picture.setDisplay(false);

        UIElement icon = new UIElement().addClass("eq_media_badge_icon");
        icon.setAllowHitTest(false);
        badge.addChild(icon);
        badge.setAllowHitTest(false);

        wait.addClass("eq_media_wait");
        wait.setText(Component.translatable("embersquesting.media.buffering"));
        wait.textStyle(s -> s.adaptiveWidth(true));
        wait.setAllowHitTest(false);
        wait.setDisplay(false);

        screen.addChildren(picture, badge, wait);

        caption.addClass("eq_media_caption");
        caption.textStyle(s -> s.textWrap(TextWrap.WRAP).adaptiveHeight(true));
        caption.setAllowHitTest(false);
        caption.layout(l -> l.positionType(TaffyPosition.ABSOLUTE)
                .left(0)
                .bottom(content.controls() ? BAND : 0)
                .widthPercent(100));
        caption.setDisplay(false);

        addChildren(screen, caption);

        if (content.controls()) {
            MediaControls bar = new MediaControls(
                    player,
                    close != null
                            ? MediaControls.button("eq_media_shrink", () -> "embersquesting.media.close", close)
                            : fill
                                    ? null
                                    : MediaControls.button("eq_sc_enlarge", () -> "embersquesting.media.expand", this::expand));
            bar.bar.layout(l -> l.positionType(TaffyPosition.ABSOLUTE).left(0).bottom(0).widthPercent(100));
            addChild(bar.bar);
            controls = bar;
            // A left click on the picture toggles the controls, and stopping propagation keeps the
            // click from reaching elements behind.
            screen.addEventListener("mouseDown", e -> {
                if (e.button == 0) {
                    e.stopPropagation();
                    bar.toggle();
                }
            });
            setFocusable(true);
            addEventListener("keyDown", e -> {
                // Keys are taken only while the pointer is over this view, so several players on
                // one page don't all react.
                if (isSelfOrChildHover() && bar.key(e.keyCode)) {
                    e.stopPropagation();
                }
            });
        } else {
            controls = null;
            badge.setDisplay(false);
        }

        if (owner) {
            // Only the owner releases the player, so closing a zoomed copy leaves the inline
            // view's playback running.
            addEventListener("removed", e -> MediaSession.release(player));
        }
        addEventListener("tick", e -> tick());
    }

    /**
     * An adopted player is marked autoplayed so autoplay cannot start it a second time. Views
     * created later by the MediaSlot keep autoplayed false and so still apply autoplay.
     */
    static UIElement build(VideoContent content, boolean fill, @Nullable String key) {
        MediaPlayer player = MediaControls.adopt(content.source(), content.options());
        if (player == null) {
            return new MediaSlot(
                    content.source(),
                    content.options(),
                    opened -> new VideoPlayerView(content, opened, MediaControls.cues(content.captions()), fill, true, null, key));
        }
        VideoPlayerView view = new VideoPlayerView(content, player, MediaControls.cues(content.captions()), fill, true, null, key);
        view.autoplayed = true;
        return view;
    }

    /**
     * Once the player is closed nothing is drawn until tick swaps this view out.
     */
    protected boolean shouldDrawChildren() {
        return !player.closed();
    }

    /**
     * Inside the editor the zoom is pushed as a layer; elsewhere it opens over this view's modular
     * UI.
     */
    private void expand() {
        MediaZoom zoom = new MediaZoom(this);
        EditorLayers layers = QuestScreen.layers();
        if (layers != null) {
            layers.push(zoom);
        } else {
            zoom.show(getModularUI());
        }
    }

    VideoPlayerView zoomed(Runnable close) {
        VideoPlayerView view = new VideoPlayerView(content, player, cues, true, false, close, key);
        view.autoplayed = true;
        return view;
    }

    private void tick() {
        // A closed owned player is replaced by a resume slot whose new view counts as autoplayed.
        // The early return stops the tick from touching the closed player.
        if (owner && player.closed()) {
            MediaSlot.swap(this, MediaSlot.resume(
                    player, opened -> {
                        VideoPlayerView view = new VideoPlayerView(content, opened, cues, fill, true, null, key);
                        view.autoplayed = true;
                        return view;
                    }));
            return;
        }
        float width = getSizeWidth();
        // Keeps height equal to width over aspect within half a pixel, e.g. width 200 at aspect 2
        // forces a height of 100. Fill views are skipped because they size by percent.
        if (!fill && width > 0 && Math.abs(getSizeHeight() - width / aspect) > 0.5f) {
            layout(l -> l.height(width / aspect));
        }
        if (MediaControls.visible(this)) {
            MediaSession.seen(player);
            // A pending disarm for this source starts playback regardless of autoplay settings.
            // Otherwise autoplay runs at most once per view: ON always plays, and any other
            // non-OFF mode plays only when there is no key or firstPlay(key) allows it.
            if (owner && MediaSession.disarm(player.source())) {
                autoplayed = true;
                player.play();
            } else if (content.autoplay() != Autoplay.OFF && !autoplayed) {
                autoplayed = true;
                if (content.autoplay() == Autoplay.ON || key == null || ClientSettings.firstPlay(key)) {
                    player.play();
                }
            }
        }
        boolean playing = player.state() == MediaPlayer.State.PLAYING;
        started |= playing;
        // The poster stays up until playback first starts, then the video texture is fitted even
        // while paused.
        if (!started && poster != null) {
            fit(poster, posterWidth, posterHeight);
        } else {
            fit(video, player.width(), player.height());
        }
        if (controls != null) {
            SceneView.show(badge, !playing);
            controls.tick();
        }
        SceneView.show(wait, player.buffering());
        // Caption text is rebuilt only when the active cue index changes; a negative index hides
        // the caption.
        int at = Cue.active(cues, player.position());
        if (at != cue) {
            cue = at;
            if (at >= 0) {
                caption.setText(Description.line(cues.get(at).text(), Minecraft.getInstance().level.registryAccess()));
            }
            SceneView.show(caption, at >= 0);
        }
    }

    private void fit(@Nullable SpriteTexture texture, int width, int height) {
        float w = screen.getSizeWidth();
        float h = screen.getSizeHeight();
        // A missing texture or any zero dimension hides the picture and clears the cache, so the
        // next valid fit always relayouts.
        if (texture == null || width <= 0 || height <= 0 || w <= 0 || h <= 0) {
            SceneView.show(picture, false);
            shown = null;
            return;
        }
        if (texture == shown && w == fitWidth && h == fitHeight) {
            return;
        }
        shown = texture;
        fitWidth = w;
        fitHeight = h;
        if (content.fit() == VideoContent.Fit.COVER) {
            // COVER crops the texture's sprite so it fills the whole screen. The other mode
            // letterboxes: box holds left, top, width and height inside the screen.
            int[] crop = MediaControls.cover(width, height, w, h);
            texture.setSprite(crop[0], crop[1], crop[2], crop[3]);
            picture.layout(l -> l.left(0).top(0).width(w).height(h));
        } else {
            float[] box = MediaControls.contain(width, height, w, h);
            picture.layout(l -> l.left(box[0]).top(box[1]).width(box[2]).height(box[3]));
        }
        picture.style(s -> s.backgroundTexture(texture));
        SceneView.show(picture, true);
    }
}
