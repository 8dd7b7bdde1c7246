package dev.pellatec.embersquesting.client.content;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import dev.pellatec.embersquesting.client.media.MediaDecoder;
import dev.pellatec.embersquesting.client.media.MediaOptions;
import dev.pellatec.embersquesting.client.media.MediaPlayer;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Placeholder for a media view: it waits for the source to load, then swaps itself for the player
 * view, or for a message when the source is missing or cannot be played.
 */
final class MediaSlot extends UIElement {
    private final String source;
    private final MediaOptions options;
    private final Function<MediaPlayer, UIElement> view;
    private final Identifier id;
    private final CompletableFuture<MediaDecoder> load;
    /**
     * Set once the slot has resolved or been removed, so the decoder is handed off or closed
     * exactly once.
     */
    private boolean done;

    MediaSlot(String source, MediaOptions options, Function<MediaPlayer, UIElement> view) {
        this.source = source;
        this.options = options;
        this.view = view;
        this.id = Identifier.tryParse(source);
        // The decoder loads asynchronously; tick() picks it up once it is done.
        this.load = id == null ? CompletableFuture.completedFuture(null) : MediaPlayer.load(id);
        addEventListener("tick", e -> tick());
        addEventListener("removed", e -> {
            if (done) {
                return;
            }
            done = true;
            // Removed before the view was shown: release the decoder once the load finishes.
            load.thenAccept(d -> {
                if (d != null) {
                    MediaPlayer.close(id, d);
                }
            });
        });
    }

    private void tick() {
        // Waits without blocking until the load finishes, since join only runs once the load is
        // done.
        if (done || !load.isDone()) {
            return;
        }
        done = true;
        UIElement shown;
        try {
            var decoder = load.join();
            shown = decoder == null
                ? ContentViews.missing(Component.translatable("embersquesting.content.missing_media", source))
                : view.apply(MediaPlayer.open(id, decoder, options));
        } catch (CompletionException e) {
            // The decode names its own cause, so the slot says why instead of a bare error.
            shown = ContentViews.missing(e.getCause() instanceof MediaPlayer.Unplayable unplayable
                ? unplayable.reason
                : Component.translatable("embersquesting.media.error.broken", source, String.valueOf(e.getCause())));
        }
        swap(this, shown);
    }

    /**
     * A new slot for a closed player's source that resumes at its position and, if it was playing,
     * plays on.
     */
    static MediaSlot resume(MediaPlayer closed, Function<MediaPlayer, UIElement> view) {
        var at = closed.position();
        // Position and state are read before the new slot is built, because the player here is
        // already closed.
        var playing = closed.state() == MediaPlayer.State.PLAYING;
        return new MediaSlot(closed.source().toString(), closed.options(), opened -> {
            // The seek and play happen on the newly opened player, before its view is built.
            opened.seek(at);
            if (playing) {
                opened.play();
            }
            return view.apply(opened);
        });
    }

    static void swap(UIElement old, UIElement next) {
        var parent = old.getParent();
        // The replacement is put back at the old index, so the order of siblings stays the same.
        var index = parent.getChildren().indexOf(old);
        old.removeSelf();
        parent.addChildAt(next, index);
    }
}
