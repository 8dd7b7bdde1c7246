// Stand-in for REI's Display: one recipe as REI shows it.
package me.shedaniel.rei.api.common.display;

import java.util.List;
import java.util.Optional;

import me.shedaniel.rei.api.common.category.CategoryIdentifier;
import me.shedaniel.rei.api.common.entry.EntryStack;
import me.shedaniel.rei.impl.display.DisplaySpec;

import net.minecraft.resources.Identifier;

public interface Display extends DisplaySpec {
    CategoryIdentifier<?> getCategoryIdentifier();

    /** Each slot's alternatives. */
    List<List<EntryStack<?>>> getInputEntries();

    List<List<EntryStack<?>>> getOutputEntries();

    default Optional<Identifier> getDisplayLocation() {
        return Optional.empty();
    }

    @Override
    default Display provideInternalDisplay() {
        return this;
    }
}
