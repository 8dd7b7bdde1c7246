// Stand-in for REI's ConfigObject: only the player's favorites.
package me.shedaniel.rei.api.client.config;

import java.util.ArrayList;
import java.util.List;

import me.shedaniel.rei.api.client.favorites.FavoriteEntry;

public final class ConfigObject {
    private static final ConfigObject INSTANCE = new ConfigObject();

    private final List<FavoriteEntry> favorites = new ArrayList<>();

    public static ConfigObject getInstance() {
        return INSTANCE;
    }

    public List<FavoriteEntry> getFavoriteEntries() {
        return favorites;
    }
}
