// Stand-in for REI's DisplaySpec: a search result that stands for a display.
package me.shedaniel.rei.impl.display;

import me.shedaniel.rei.api.common.display.Display;

public interface DisplaySpec {
    Display provideInternalDisplay();
}
