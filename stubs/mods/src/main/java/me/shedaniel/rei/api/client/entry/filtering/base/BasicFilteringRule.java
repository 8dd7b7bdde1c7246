// Stand-in for REI's BasicFilteringRule: keeps the entries plugins hide from REI's list.
package me.shedaniel.rei.api.client.entry.filtering.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import me.shedaniel.rei.api.common.entry.EntryStack;

public class BasicFilteringRule<C> {
    private final List<Supplier<Collection<EntryStack<?>>>> hidden = new ArrayList<>();

    /**
     * Only stored; REI hides them.
     */
    public void hide(Supplier<Collection<EntryStack<?>>> entries) {
        hidden.add(entries);
    }
}
