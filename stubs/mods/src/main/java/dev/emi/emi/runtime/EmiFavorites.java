// Stand-in for EMI's EmiFavorites: the player's favorites list.
package dev.emi.emi.runtime;

import java.util.ArrayList;
import java.util.List;

public final class EmiFavorites {
    public static final List<EmiFavorite> favorites = new ArrayList<>();

    private EmiFavorites() {
    }
}
