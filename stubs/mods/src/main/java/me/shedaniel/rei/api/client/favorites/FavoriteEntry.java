// Stand-in for REI's FavoriteEntry: one favorite, as an entry stack.
package me.shedaniel.rei.api.client.favorites;

import me.shedaniel.rei.api.common.entry.EntryStack;

public interface FavoriteEntry {
    EntryStack<?> toStack();
}
