/*
 * Opens a layer at 85 percent of the window holding a single scene view, with each container
 * between the overlay and the view stretched to fill the remaining height.
 */
package dev.pellatec.embersquesting.client.content;

import dev.pellatec.embersquesting.client.editor.Layer;
import dev.pellatec.embersquesting.quest.content.SceneContent;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Near-fullscreen view of one scene content, without a footer.
 */
public final class SceneZoom extends Layer {
    SceneZoom(SceneContent content, @Nullable String quest) {
        super("eq_scene_zoom", Component.translatable("embersquesting.content.type.scene"));
        noFooter();
        // Near-fullscreen: sizes are percentages of the window.
        overlay.layout(l -> l.widthPercent(85).heightPercent(85).gapAll(0));
        // minHeight(0) lets these flex children shrink below their content, so the view stays
        // inside the overlay.
        contentContainer.layout(l -> l.widthPercent(100).flex(1).minHeight(0));
        body.layout(l -> l.widthPercent(100).flex(1).minHeight(0));
        body.addChild(new SceneView(content, quest, true, true)
                .layout(l -> l.widthPercent(100).flex(1).minHeight(0)));
    }

    @Override
    public void back() {
        pop();
        close();
    }
}
