// Stand-in for REI's ExclusionZones: keeps the per-screen areas REI's overlay stays out of.
package me.shedaniel.rei.api.client.registry.screen;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import me.shedaniel.math.Rectangle;

public class ExclusionZones {
    private final List<Zone> zones = new ArrayList<>();

    /**
     * Zones are only stored and never read, while REI keeps its overlay out of them.
     */
    public <T> void register(Class<? extends T> screenClass, ExclusionZonesProvider<? extends T> provider) {
        zones.add(new Zone(screenClass, provider));
    }

    private record Zone(Class<?> screenClass, ExclusionZonesProvider<?> provider) {
    }

    @FunctionalInterface
    public interface ExclusionZonesProvider<T> {
        Collection<Rectangle> provide(T screen);
    }
}
