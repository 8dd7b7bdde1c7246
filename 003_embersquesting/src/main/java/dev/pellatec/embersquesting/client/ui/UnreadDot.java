package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.SDFRectTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.IGUIContext;

import org.joml.Vector4f;

/**
 * The small round marker on a quest node or chapter row that has news the player has not opened
 * yet. Themes place and colour it through {@code .eq_unread_dot}.
 */
public final class UnreadDot extends UIElement {
    /** Side of the dot in pixels when no sheet sizes it. */
    private static final float SIDE = 5;

    /** The fallback look: an ember-red disc, a radius of half the side makes it round. */
    private static final SDFRectTexture DISC = new SDFRectTexture()
            .setColor(0xFFE0452F)
            .setRadius(new Vector4f(SIDE / 2));

    public UnreadDot() {
        addClass("eq_unread_dot");
        // Fixed size, so a flex row never squeezes the dot away.
        layout(l -> l.width(SIDE).height(SIDE).flexShrink(0));
    }

    @Override
    public void drawBackgroundAdditional(IGUIContext context) {
        // A sheet that gives the dot its own background draws that instead of the disc.
        if (getStyle().backgroundTexture() != IGuiTexture.EMPTY || !(context instanceof GUIContext g)) return;
        DISC.draw(g, getPositionX(), getPositionY(), getSizeWidth(), getSizeHeight());
    }
}
