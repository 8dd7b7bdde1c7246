// Stand-in for Fabric API's LevelRenderEvents: AFTER_TRANSLUCENT_TERRAIN in each level render.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;

public final class LevelRenderEvents {
    private LevelRenderEvents() {}

    public static final Event<AfterTranslucentTerrain> AFTER_TRANSLUCENT_TERRAIN = new Event<>(listeners -> context -> {
        for (AfterTranslucentTerrain listener : listeners) listener.afterTranslucentTerrain(context);
    });

    @FunctionalInterface
    public interface AfterTranslucentTerrain {
        void afterTranslucentTerrain(LevelRenderContext context);
    }
}
