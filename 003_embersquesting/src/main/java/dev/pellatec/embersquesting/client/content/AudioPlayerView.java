/*
 * Builds the on-page view of one audio clip: an optional title, the shared media control bar, a
 * buffering notice and, when the clip has cues, a scrolling transcript whose rows seek the player.
 * `build` either reuses a player that `MediaControls.adopt` hands back, marking it as already
 * autoplayed, or returns a `MediaSlot` that constructs the view once a player is opened. Every
 * tick the view checks the player: a closed one is swapped for a resume slot, a visible one is
 * reported to `MediaSession` and may autoplay once, and the controls, buffering notice and active
 * transcript row are refreshed. Removing the element releases the player's session.
 */
package dev.pellatec.embersquesting.client.content;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;

import dev.pellatec.embersquesting.client.ClientSettings;
import dev.pellatec.embersquesting.client.media.MediaPlayer;
import dev.pellatec.embersquesting.client.media.MediaSession;
import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.client.ui.Scrollers;
import dev.pellatec.embersquesting.quest.content.AudioContent;
import dev.pellatec.embersquesting.quest.content.Autoplay;
import dev.pellatec.embersquesting.quest.content.Cue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * An audio clip: the same media controls the video player uses, without a screen, plus an optional
 * transcript whose lines seek the clip when clicked.
 */
public final class AudioPlayerView extends UIElement {
    /** Maximum transcript height; longer transcripts scroll rather than stretching the page. */
    private static final int TRANSCRIPT = 72;

    private final AudioContent content;
    private final MediaPlayer player;
    private final List<Cue> cues;
    private final MediaControls controls;
    private final Label wait = new Label();
    /**
     * Filled by `row` in the same order as `cues`, so an index from `Cue.active` addresses the
     * matching row directly.
     */
    private final List<UIElement> rows = new ArrayList<>();
    @Nullable
    private final ScrollerView transcript;
    @Nullable
    private final String key;

    /**
     * Set once the autoplay decision has been made, or preset by `build` and `tick` for adopted or
     * resumed players so they are not started again.
     */
    private boolean autoplayed;
    /**
     * Index of the highlighted transcript row, or -1 when none is highlighted.
     */
    private int cue = -1;

    private AudioPlayerView(AudioContent content, MediaPlayer player, List<Cue> cues,
                            @Nullable String key) {
        this.content = content;
        this.player = player;
        this.cues = cues;
        this.key = key;

        addClass("eq_media").addClass("eq_media_audio");
        layout(l -> l.widthPercent(100).flexShrink(0));

        var registries = Minecraft.getInstance().level.registryAccess();
        if (!content.title().isEmpty()) {
            var title = new Label();
            title.addClass("eq_media_title");
            title.textStyle(s -> s.textWrap(TextWrap.WRAP).adaptiveHeight(true));
            title.setText(Description.line(content.title(), registries));
            title.layout(l -> l.widthPercent(100));
            addChild(title);
        }

        // The bar is added before the notice and transcript, so it comes first in child order.
        controls = new MediaControls(player, null);
        addChild(controls.bar);

        wait.addClass("eq_media_wait");
        wait.setText(Component.translatable("embersquesting.media.buffering"));
        wait.textStyle(s -> s.adaptiveWidth(true));
        wait.setAllowHitTest(false);
        // Starts hidden; `tick` shows it only while the player reports buffering.
        wait.setDisplay(false);
        addChild(wait);

        // Without cues there is no transcript element, and `tick` skips scrolling because
        // `transcript` stays null.
        if (cues.isEmpty()) {
            transcript = null;
        } else {
            var list = new UIElement().addClass("eq_media_cues");
            list.layout(l -> l.widthPercent(100));
            for (var line : cues) list.addChild(row(line, registries));
            transcript = Scrollers.contain(new ScrollerView());
            transcript.addClass("eq_media_transcript");
            transcript.scrollerStyle(st -> st.adaptiveHeight(true));
            transcript.layout(l -> l.widthPercent(100).maxHeight(TRANSCRIPT));
            transcript.addScrollViewChild(list);
            addChild(transcript);
        }

        setFocusable(true);
        addEventListener("keyDown", e -> {
            // Keys reach the controls only while the pointer is over this view or a child, and
            // propagation stops only when the controls used the key.
            if (isSelfOrChildHover() && controls.key(e.keyCode)) e.stopPropagation();
        });
        addEventListener("removed", e -> MediaSession.release(player));
        addEventListener("tick", e -> tick());
    }

    /** An adopted session is reused without autoplaying again; otherwise a slot opens the player. */
    static UIElement build(AudioContent content, @Nullable String key) {
        // A null result means there is no session to reuse, so a slot defers building until a
        // player is opened, and that view keeps `autoplayed` false.
        var player = MediaControls.adopt(content.source(), content.options());
        if (player == null) {
            return new MediaSlot(content.source(), content.options(), opened ->
                    new AudioPlayerView(content, opened, MediaControls.cues(content.transcript()), key));
        }
        var view = new AudioPlayerView(content, player, MediaControls.cues(content.transcript()), key);
        view.autoplayed = true;
        return view;
    }

    private UIElement row(Cue line, HolderLookup.Provider registries) {
        var row = new UIElement().addClass("eq_media_cue");

        var at = new Label();
        at.addClass("eq_media_cue_time");
        at.setText(Component.literal(MediaControls.time(line.t())));

        var text = new Label();
        text.addClass("eq_media_cue_text");
        text.textStyle(s -> s.textWrap(TextWrap.WRAP).adaptiveHeight(true));
        text.setText(Description.line(line.text(), registries));

        // The row owns the click; the labels are read-only and must never swallow it.
        at.setAllowHitTest(false);
        text.setAllowHitTest(false);
        row.addChildren(at, text);

        row.addEventListener("mouseDown", e -> {
            // Only the primary button seeks; other buttons fall through untouched.
            if (e.button != 0) return;
            e.stopPropagation();
            // Seeking before playing starts playback at the cue's time, not at the old position.
            player.seek(line.t());
            player.play();
        });
        rows.add(row);
        return row;
    }

    private void tick() {
        // A closed player is replaced by a resume slot whose new view is preset as autoplayed, so
        // resuming does not trigger autoplay.
        if (player.closed()) {
            MediaSlot.swap(this, MediaSlot.resume(player, opened -> {
                var view = new AudioPlayerView(content, opened, cues, key);
                view.autoplayed = true;
                return view;
            }));
            return;
        }
        if (MediaControls.visible(this)) {
            MediaSession.seen(player);
            // Autoplay once when first visible; a first-play setting only plays on the first view of its key.
            if (content.autoplay() != Autoplay.OFF && !autoplayed) {
                autoplayed = true;
                // `ON` always plays; any other non-`OFF` mode plays when there is no key, or when
                // `ClientSettings.firstPlay` accepts the key.
                if (content.autoplay() == Autoplay.ON || key == null
                        || ClientSettings.firstPlay(key)) player.play();
            }
        }
        controls.tick();
        SceneView.show(wait, player.buffering());

        // Going from cue 2 to cue 3 removes the active class from row 2, adds it to row 3 and
        // scrolls the transcript to row 3; a negative index leaves no row highlighted.
        int at = Cue.active(cues, player.position());
        // An unchanged index returns early, so restyling and `scrollToChild` do not repeat on
        // every tick.
        if (at == cue) return;
        if (cue >= 0) rows.get(cue).removeClass("eq_media_cue_active");
        cue = at;
        if (at >= 0) {
            rows.get(at).addClass("eq_media_cue_active");
            if (transcript != null) transcript.scrollToChild(rows.get(at));
        }
    }
}
