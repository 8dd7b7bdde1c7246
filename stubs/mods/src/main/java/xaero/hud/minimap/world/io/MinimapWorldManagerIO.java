// Stand-in for Xaero's MinimapWorldManagerIO: saves a minimap world's waypoints.
package xaero.hud.minimap.world.io;

import java.io.IOException;

import xaero.hud.minimap.world.MinimapWorld;

public class MinimapWorldManagerIO {
    // The waypoints stay in memory; the minimap's save files are not written here.
    public void saveWorld(MinimapWorld world) throws IOException {
    }
}
