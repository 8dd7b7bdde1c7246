// Stand-in for REI's FocusedStackProvider: the entry under the mouse on a screen.
package me.shedaniel.rei.api.client.registry.screen;

import dev.architectury.event.CompoundEventResult;

import me.shedaniel.math.Point;
import me.shedaniel.rei.api.common.entry.EntryStack;

import net.minecraft.client.gui.screens.Screen;

@FunctionalInterface
public interface FocusedStackProvider {
    CompoundEventResult<EntryStack<?>> provide(Screen screen, Point mouse);
}
