// Stand-in for EMI's EmiHistory: the screens "back" returns to from EMI's recipe screens.
package dev.emi.emi.runtime;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;

public final class EmiHistory {
    // A null entry means "back" closes to the game.
    private static final List<Screen> HISTORY = new ArrayList<>();

    private EmiHistory() {
    }

    public static void clear() {
        HISTORY.clear();
    }

    public static void push(Screen screen) {
        HISTORY.add(screen);
    }
}
