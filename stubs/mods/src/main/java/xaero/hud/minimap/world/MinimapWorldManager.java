// Stand-in for Xaero's MinimapWorldManager: the minimap world the client is in.
package xaero.hud.minimap.world;

import org.jetbrains.annotations.Nullable;

public class MinimapWorldManager {
    // Set by the minimap when the client enters a world.
    @Nullable
    private MinimapWorld currentWorld;

    @Nullable
    public MinimapWorld getCurrentWorld() {
        return currentWorld;
    }

    public void setCurrentWorld(@Nullable MinimapWorld world) {
        currentWorld = world;
    }
}
