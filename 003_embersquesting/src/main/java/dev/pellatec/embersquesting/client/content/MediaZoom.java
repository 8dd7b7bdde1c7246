package dev.pellatec.embersquesting.client.content;

import dev.pellatec.embersquesting.client.editor.Layer;

import net.minecraft.network.chat.Component;

/**
 * A larger layer showing a video player; going back closes it.
 */
final class MediaZoom extends Layer {
    MediaZoom(VideoPlayerView view) {
        super("eq_media_zoom", Component.translatable("embersquesting.content.type.video"));
        noFooter();
        // Covers most of the screen, leaving a margin around it.
        overlay.layout(l -> l.widthPercent(85).heightPercent(85).gapAll(0));
        // The content, the body and the video take the full width and the remaining height.
        contentContainer.layout(l -> l.widthPercent(100).flex(1).minHeight(0));
        body.layout(l -> l.widthPercent(100).flex(1).minHeight(0));
        // The zoomed view's own back action closes this layer.
        body.addChild(view.zoomed(this::back).layout(l -> l.widthPercent(100).flex(1).minHeight(0)));
    }

    @Override
    public void back() {
        // The layer is popped first and closed after.
        pop();
        close();
    }
}
