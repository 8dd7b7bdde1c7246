// Stand-in for REI's DisplayCategoryView: lays a display out as widgets.
package me.shedaniel.rei.api.client.registry.display;

import java.util.List;

import me.shedaniel.math.Rectangle;
import me.shedaniel.rei.api.client.gui.widgets.Widget;
import me.shedaniel.rei.api.common.display.Display;

public interface DisplayCategoryView<T extends Display> {
    List<Widget> setupDisplay(T display, Rectangle bounds);
}
