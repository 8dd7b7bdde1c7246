// Stand-in for Fabric API's Screens: a screen's live widget list.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.List;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

public final class Screens {
    private Screens() {}

    /** The screen's children list is its live widget list; adding to it adds widgets. */
    @SuppressWarnings("unchecked")
    public static List<GuiEventListener> getWidgets(Screen screen) {
        return (List<GuiEventListener>) screen.children();
    }
}
