// Stand-in for REI's DisplayCategory: a kind of display, with its title and size.
package me.shedaniel.rei.api.client.registry.display;

import me.shedaniel.rei.api.common.display.Display;

import net.minecraft.network.chat.Component;

public interface DisplayCategory<T extends Display> extends DisplayCategoryView<T> {
    Component getTitle();

    default int getDisplayWidth(T display) {
        return 150;
    }

    default int getDisplayHeight() {
        return 66;
    }
}
