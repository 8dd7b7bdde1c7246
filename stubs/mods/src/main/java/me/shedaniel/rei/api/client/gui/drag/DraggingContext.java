// Stand-in for REI's DraggingContext: where a drag is now on the given screen.
package me.shedaniel.rei.api.client.gui.drag;

import me.shedaniel.math.Point;

import net.minecraft.client.gui.screens.Screen;

public interface DraggingContext<S extends Screen> {
    Point getCurrentPosition();
}
